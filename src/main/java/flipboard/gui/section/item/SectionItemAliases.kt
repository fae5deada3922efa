package flipboard.gui.section.item

/** An item view held by a flip page. */
typealias SectionViewHolder = ItemView

/** The article card of flip pages, which lines up the images of image-right posts. */
typealias PostItemView = TabletItemView
