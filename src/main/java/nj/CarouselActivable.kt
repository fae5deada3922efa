package nj

/**
 * A carousel that passes activation on to the page it shows. Returns whether the carousel is
 * active now.
 */
interface CarouselActivable {
    fun setCarouselActive(enabled: Boolean): Boolean
}
