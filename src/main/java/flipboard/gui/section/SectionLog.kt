package flipboard.gui.section

import flipboard.util.Logger

val sectionLog: Logger = Logger.create("section")
