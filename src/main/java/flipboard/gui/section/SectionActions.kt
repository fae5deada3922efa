package flipboard.gui.section

/** The section actions of the feed screens, as the flip presenter names them. */
typealias SectionActions = app.feed.ui.SectionActions
