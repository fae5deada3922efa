package flipboard.gui.section

/** A page of a horizontal carousel that is told when it becomes the selected page. */
interface CarouselPage {
    fun setCarouselPageActive(active: Boolean)
}
