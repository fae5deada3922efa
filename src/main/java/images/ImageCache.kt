package images

/** A memory cache of decoded bitmaps; nothing is kept in it. */
class ImageCache
