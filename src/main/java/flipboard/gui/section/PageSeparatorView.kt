package flipboard.gui.section

/** The lines drawn between the items of a flip page. */
typealias PageSeparatorView = SectionDividerView
