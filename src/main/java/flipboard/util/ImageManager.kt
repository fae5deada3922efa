/*
 * Loads remote images into image views, media views and bitmaps through one Picasso instance,
 * backed by an OkHttp client with its own disk cache and a shared LRU memory cache. Callers get an
 * ImageRequestBuilder from with or createRequestBuilder and chain setters that only record fields.
 * A terminal call such as into, intoMediaView, bitmap or one of the fetch calls then resolves a
 * URL and picks a path. For media views the disk cache is checked off the main thread first:
 * uncached images are handed back for on-demand loading, and other loads go to Picasso once the
 * view has a size, or to a GIF decoder that produces animated drawables. Decoded movies are held
 * weakly in movieCache and in-flight GIF downloads are shared through observableCache, and both
 * maps are guarded by the movieCache lock.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import utils.DimensionUtils
import toolbox.FileUtils
import androidx.collection.ArrayMap
import com.jakewharton.rxbinding3.view.layoutChangeEvents
import com.jakewharton.rxbinding3.view.layoutChanges
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import flipboard.R
import flipboard.app.flipping.FlipHelper
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.preference.CacheSettingsFragment
import flipboard.service.FlipboardManager
import io.reactivex.Emitter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import okhttp3.MediaType
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import events.EditionChangedEvent
import rxsupport.ResultSubscriber
import reactive.ResultWrapper
import rxsupport.ViewLifecycle
import ads.nativead.logNonFatal
import toolbox.FocusCropTransformation
import ads.nativead.HttpCache
import ads.nativead.ImageAsset
import ads.nativead.LayoutSpec as LayoutSpecSource
import toolbox.ResizeTransformation
import ads.nativead.ValidImageSource
import extensions.bindTo

/**
 * Holds process-wide image state; the init block runs once on first access to any member, so the
 * first with() call also installs the Picasso singleton.
 */
object ImageManager {

    /**
     * Decoded GIF movies keyed by URL and held weakly, so a Movie stays reusable only while
     * something still references it; ArrayMap is not thread-safe, so every access to it
     * synchronizes on this map.
     */
    val movieCache = ArrayMap<String, WeakReference<Movie>>(16)
    /**
     * In-flight shared GIF download-and-decode streams keyed by URL, also guarded by the
     * movieCache lock; an entry lives from the first request until the stream terminates or loses
     * its last subscriber.
     */
    val observableCache: MutableMap<String, Observable<out Drawable>> = ArrayMap()
    var logger: Logger = Logger.create("gif_loading")

    /**
     * Built lazily on first use of okHttpClient, with a 32 MB floor: a setting of 16 MB becomes
     * 33,554,432 bytes, while 100 MB gives 104,857,600 bytes.
     */
    private val diskCache: Cache by lazy {
        val context = FlipboardManager.instance.appContext
        val cacheDir = HttpCache.getCacheDir(context, "image-download-cache", true)
        val sizeMb = Math.max(32, CacheSettingsFragment.getCacheSize().sizeMegabytes)
        Cache(cacheDir, (sizeMb * 1024 * 1024).toLong())
    }

    val okHttpClient: OkHttpClient by lazy {
        // Starts from the network manager's client so its existing settings and interceptors are
        // kept, then adds the image disk cache and two application interceptors that run in the
        // order added, ImageInterceptor first.
        val builder = FlipboardManager.instance.networkManager.client().newBuilder().apply {
            cache(diskCache)
            interceptors().add(ImageInterceptor())
            // Rebuilds every request from its own URL string.
            addInterceptor(object: Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request()
                    val httpUrl = request.url.toString()
                    val newRequest = request.newBuilder().url(httpUrl).build()
                    return chain.proceed(newRequest)
                }
            })
        }
        builder.build()
    }

    /**
     * Assigned in init before Picasso is built, so clearMemoryCache empties the same LruCache that
     * Picasso reads and writes.
     */
    private lateinit var memoryCache: LruCache
    // Keeps bitmap targets strongly referenced until their load finishes.
    private val pendingTargets: MutableSet<Target> = mutableSetOf()

    private var diskCacheName = "image_manager_disk_cache"
    private var clearedOldCacheKey = "has_cleared_old_glide_cache"

    init {
        val context = FlipboardManager.instance.appContext
        memoryCache = LruCache(context)
        // Picasso accepts a singleton only once, and only before Picasso.get() has created a
        // default, so every Picasso.get() in the builder below uses this memory cache and the
        // image OkHttp client with its disk cache.
        Picasso.setSingletonInstance(
                Picasso.Builder(context)
                        .memoryCache(memoryCache)
                        .downloader(OkHttp3Downloader(okHttpClient)).build())

        // One-time removal of an older cache directory, deferred by 1000 ms; the flag is saved
        // only after deletion, so if the process dies before the delayed block runs, it is tried
        // again on the next launch.
        if (!FlipboardManager.instance.prefs.getBoolean(clearedOldCacheKey, false)) {
            FlipboardManager.instance.postDelayed(1000) {
                context.cacheDir?.let {
                    FileUtils.deleteDirectory(File(it, diskCacheName))
                }
                FlipboardManager.instance.prefs.edit().putBoolean(clearedOldCacheKey, true).apply()
            }
        }
    }

    @JvmStatic
    fun clearDiskCache() {
        // Failures are only logged to the common logger and never rethrown, so callers get no
        // signal that eviction failed.
        try {
            diskCache.evictAll()
        } catch (e: IOException) {
            val commonLogger = Logger.common
            if (commonLogger.isEnabled) {
                // The tag is the bare Logger.tag for the main logger and "tag: name" for any other
                // logger; every log call in this object builds it the same way.
                Log.d(if (commonLogger === Logger.main) Logger.tag else Logger.tag + ": " + commonLogger.name,
                        "And exception occurred when clearing image disk cache", e)
            }
        } catch (e: InterruptedException) {
            val commonLogger = Logger.common
            if (commonLogger.isEnabled) {
                Log.d(if (commonLogger === Logger.main) Logger.tag else Logger.tag + ": " + commonLogger.name,
                        "And exception occurred when clearing image disk cache", e)
            }
        }
    }

    @JvmStatic
    fun clearMemoryCache() {
        // Drops every bitmap Picasso holds in memory; disk cache entries are untouched.
        memoryCache.clear()
    }

    @JvmStatic
    fun createRequestBuilder(application: Context): RequestBuilder {
        // Each call returns a new builder with default options, so options set on one builder are
        // never seen by another.
        return ImageRequestBuilder(application)
    }

    @JvmStatic
    fun with(context: Context): RequestBuilder = createRequestBuilder(context)

    /**
     * Narrows the setters' return types so a chain keeps access to the terminal calls; each
     * default method here is an alias that forwards to another member.
     */
    interface BitmapRequestBuilder : RequestBuilder {
        override fun placeholder(drawable: Drawable): BitmapRequestBuilder
        override fun placeholderRes(resId: Int): BitmapRequestBuilder
        fun bypassCache(): BitmapRequestBuilder
        fun bitmap(width: Int, height: Int): Observable<Bitmap>
        fun maxSize(): Observable<Bitmap>

        fun fetchSource(): Observable<ResponseBody>
        fun fetchBytes(): Pair<ByteArray, MediaType>?
        fun fetchBytesWithType(): Observable<ResultWrapper<Pair<ByteArray, String>>>?


        fun intoMediaView(mediaView: FLMediaView): Observable<View>
        fun intoMedia(mediaView: FLMediaView)

        override fun resize(width: Int, height: Int): BitmapRequestBuilder
        override fun originalSize(): BitmapRequestBuilder
        fun centerCrop(): BitmapRequestBuilder
        override fun fitCenter(): BitmapRequestBuilder

        fun memoryCacheOn(): BitmapRequestBuilder
        fun isGif(): Boolean
        fun isCached(width: Int, height: Int): Boolean
        fun into(imageView: ImageView)
        fun into(mediaView: FLMediaView) = intoMedia(mediaView)
        fun intoImageView(imageView: ImageView) = into(imageView)
        fun intoObservable(mediaView: FLMediaView): Observable<View> = intoMediaView(mediaView)
        fun fetchBitmap(width: Int, height: Int): Observable<Bitmap> = bitmap(width, height)
        fun fit(): BitmapRequestBuilder = fitCenter()
        fun prepare(): BitmapRequestBuilder = centerCrop()
        fun forLogo(): BitmapRequestBuilder = fitCenter()
    }

    /**
     * Entry point of a chain: image, validImage and fallbackUrl choose the source and switch to
     * BitmapRequestBuilder, the load, loadUrl and loadImage overloads forward to them, and the
     * other setters only record options.
     */
    interface RequestBuilder {
        fun image(image: Image?): BitmapRequestBuilder
        fun validImage(image: ValidImage?): BitmapRequestBuilder
        fun fallbackUrl(url: String?): BitmapRequestBuilder

        fun placeholder(drawable: Drawable): RequestBuilder
        fun placeholderRes(resId: Int): RequestBuilder
        fun noFade(): RequestBuilder
        
        fun resize(width: Int, height: Int): RequestBuilder
        fun originalSize(): RequestBuilder
        fun fitCenter(): RequestBuilder

        fun noMemoryCache(): RequestBuilder
        
        fun argb8888(): RequestBuilder

        fun request(): RequestBuilder = this
        fun load(url: String?): BitmapRequestBuilder = fallbackUrl(url)
        fun load(image: Image?): BitmapRequestBuilder = image(image)
        fun load(image: ValidImage?): BitmapRequestBuilder = validImage(image)
        fun loadUrl(url: String?): BitmapRequestBuilder = fallbackUrl(url)
        fun loadUrl(image: Image?): BitmapRequestBuilder = image(image)
        fun loadImage(image: Image?): BitmapRequestBuilder = image(image)
        fun loadImage(image: ValidImage?): BitmapRequestBuilder = validImage(image)
        fun placeholder(resId: Int): RequestBuilder = placeholderRes(resId)
        fun forAvatar(): RequestBuilder = originalSize()
        fun circleCrop(): BitmapRequestBuilder
        fun asCircle(): BitmapRequestBuilder = circleCrop()
        /** Loads a still bitmap even for a GIF. */
        fun asBitmap(): BitmapRequestBuilder
        /** Loads at once instead of waiting until the view has a size. */
        fun disableSizeCheck(): BitmapRequestBuilder
    }

    /**
     * Forwards GIF download progress from any thread to a media view by posting itself to the UI
     * thread; it tags the image view with itself, so a later updater for the same view makes this
     * one stale.
     */
    class ProgressUpdater(private var mMediaView: FLMediaView?, private var mImageView: ImageView?) : Runnable {
        private var mProgress: Float = 0.toFloat()

        init {
            mImageView?.setTag(R.id.glide_temp_drawable_tag, this)
        }

        /**
         * If the view's tag no longer points to this updater, another updater has claimed the
         * view, so both references are dropped and every later call does nothing; only the last
         * value stored before run executes is shown.
         */
        fun updateProgress(progress: Float) {
            val mediaView = mMediaView
            if (mediaView != null) {
                val mImageView = mImageView
                if (mImageView?.getTag(R.id.glide_temp_drawable_tag) === this) {
                    mProgress = progress
                    FlipboardManager.instance.runOnUiThread(this)
                } else {
                    mMediaView = null
                    this.mImageView = null
                }
            }
        }

        override fun run() {
            // Runs on the UI thread; mMediaView may have been cleared since the post, and then
            // nothing is shown.
            val mediaView = mMediaView
            mediaView?.setDownloadProgress(mProgress)
        }
    }

    /**
     * Subscriber for the fire-and-forget loads started by into; errors are printed, not passed on.
     */
    class ErrorLoggingSubscriber : EditionChangedEvent<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Collects options in plain fields and loads nothing until a terminal call reads them; the URL
     * comes from imageSource, or from fallbackUrl when there is no source or it yields none.
     */
    private class ImageRequestBuilder(context: Context) : BitmapRequestBuilder {
        var mediaView: FLMediaView? = null

        /**
         * 0 means no placeholder resource; only values above 0 are applied.
         */
        var placeholderResId: Int = 0
        var placeholder: Drawable? = null
        var memoryCache: Boolean = false
        var scaleType: ImageView.ScaleType? = null
        var resize: Boolean = false
        var resizeWidth: Int = 0
        /**
         * These defaults matter only once resize is true; originalSize stores width 0 and height
         * MATCH_PARENT, which is -1.
         */
        var resizeHeight = -1
        var memoryOnly = false
        var bypassCache = false
        var argb8888: Boolean = false
        var imageSource: LayoutSpecSource? = null
        var fallbackUrl: String? = null
        var fadeEnabled = true
        var circle = false
        var skipSizeCheck = false

        override fun circleCrop(): BitmapRequestBuilder = apply { circle = true }
        /**
         * asBitmap and noMemoryCache both set memoryOnly, and in the code shown that flag only
         * switches off the GIF path in into and isGifEnabled.
         */
        override fun asBitmap(): BitmapRequestBuilder = apply { memoryOnly = true }
        override fun disableSizeCheck(): BitmapRequestBuilder = apply { skipSizeCheck = true }

        /**
         * When set, into and loadWithMediaView skip the disk-cache check and load directly.
         */
        override fun bypassCache(): BitmapRequestBuilder {
            this.bypassCache = true
            return this
        }

        override fun noMemoryCache(): BitmapRequestBuilder {
            this.memoryOnly = true
            return this
        }

        override fun noFade(): BitmapRequestBuilder {
            this.fadeEnabled = false
            return this
        }

        override fun argb8888(): BitmapRequestBuilder {
            this.argb8888 = true
            return this
        }

        override fun placeholder(drawable: Drawable): BitmapRequestBuilder {
            this.placeholder = drawable
            return this
        }

        override fun placeholderRes(resId: Int): BitmapRequestBuilder {
            placeholderResId = resId
            return this
        }

        override fun memoryCacheOn(): BitmapRequestBuilder {
            memoryCache = true
            return this
        }

        override fun centerCrop(): BitmapRequestBuilder {
            scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        override fun fitCenter(): BitmapRequestBuilder {
            scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        override fun originalSize(): BitmapRequestBuilder {
            return resize(0, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        override fun resize(width: Int, height: Int): BitmapRequestBuilder {
            resize = true
            resizeWidth = width
            resizeHeight = height
            return this
        }

        /**
         * Sizes of 0 or less throw synchronously instead of returning an error Observable. A
         * missing URL is reported as a non-fatal and returned as an error. The URL is resolved at
         * screen size, and width and height only drive Picasso's resizing.
         */
        override fun bitmap(width: Int, height: Int): Observable<Bitmap> {
            if (width > 0 && height > 0) {
                val url = resolveImageUrl() ?: run {
                    val error = RuntimeException("No valid image to load")
                    error.printStackTrace()
                    logNonFatal(error, null)
                    return Observable.error<Bitmap>(error)
                }
                // The create block runs on the main thread, and the bitmap arrives later through
                // the Target callbacks.
                return Observable.create<Bitmap> { emitter -> loadBitmap(url, width, height, emitter) }.subscribeOn(AndroidSchedulers.mainThread())
            } else {
                if (Logger.main.isEnabled) {
                    Log.e(Logger.tag, "Width and height are " + width + "x" + height)
                }
                throw IllegalArgumentException("Width and height must be > 0")
            }
        }

        /**
         * Raw download through the image client and its disk cache; a response without a body
         * becomes an IOException, and a missing URL becomes a NullPointerException error.
         */
        override fun fetchSource(): Observable<ResponseBody> {
            val url = resolveImageUrl()

            if (url != null) {
                return HttpCache.fetchResponseAsync(url, okHttpClient).map { body -> body ?: throw IOException("No body for $url") }
            } else {
                return Observable.error<ResponseBody>(NullPointerException("url is null"))
            }
        }

        /**
         * Returns null instead of an Observable when no URL resolves, so callers must check before
         * subscribing.
         */
        override fun fetchBytesWithType(): Observable<ResultWrapper<Pair<ByteArray, String>>>? {
            val url = resolveImageUrl() ?: run {
                RuntimeException("No valid image to load")
                return null
            }
            return HttpCache.fetchBytesWithClient(url, okHttpClient)
        }

        /**
         * Runs synchronously on the caller's thread; it returns null when there is no URL,
         * otherwise whatever the cache lookup returns.
         */
        override fun fetchBytes(): Pair<ByteArray, MediaType>? {
            val url = resolveImageUrl()
            return if (url != null) HttpCache.getFromCacheWith(url, okHttpClient) else null
        }

        /**
         * Checks the URL built for the given size, which can differ from the screen-size URL used
         * by into, so true holds only for a load at exactly that size.
         */
        override fun isCached(width: Int, height: Int): Boolean {
            val url = resolveUrl(width, height) ?: return false
            return HttpCache.hasInCache(url, okHttpClient)
        }

        /**
         * Follows the same option order as loadPicasso but without placeholders or fade: size
         * handling, then ResizeTransformation, then CircleTransformation, then the config. RGB_565
         * uses 2 bytes per pixel with no alpha and is the default; ARGB_8888 uses 4 bytes and is
         * used only when requested.
         */
        private fun loadBitmap(url: String, width: Int, height: Int, emitter: ObservableEmitter<Bitmap>) {
            val requestCreator = Picasso.get().load(url).priority(priority)
            applyResize(width, height, requestCreator)

            if (resize) {
                requestCreator.transform(ResizeTransformation(resizeWidth, resizeHeight))
            }
            if (circle) {
                requestCreator.transform(CircleTransformation())
            }

            requestCreator.config(if (argb8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            // Picasso keeps only a weak reference to a Target, so this object is added to
            // pendingTargets and removed again on success, on failure or on cancel.
            val target = object : Target {
                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                    emitter.onError(e)

                    pendingTargets.remove(this)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }

                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    emitter.onNext(bitmap)
                    emitter.onComplete()

                    pendingTargets.remove(this)
                }

            }

            pendingTargets.add(target)
            // Disposing the subscription cancels the Picasso request and releases the target, both
            // on the UI thread.
            emitter.setCancellable { cancelBitmapRequest(target) }
            // Picasso's into must be called on the main thread.
            FlipboardManager.instance.runOnUiThread {
                requestCreator.into(target)
            }
        }

        private fun cancelBitmapRequest(target: Target) {
            FlipboardManager.instance.runOnUiThread {
                Picasso.get().cancelRequest(target)
                pendingTargets.remove(target)
            }
        }

        /**
         * Recording the media view raises or lowers priority and enables the cache-check and GIF
         * paths; the returned Observable emits the image view when the chosen path finishes.
         */
        override fun intoMediaView(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            val imageView = mediaView.getOrCreateImageView()
            return loadWithMediaView(imageView)
        }

        override fun intoMedia(mediaView: FLMediaView) {
            // Same setup as intoMediaView, but the load is fire-and-forget through into.
            this.mediaView = mediaView
            val imageView = mediaView.getOrCreateImageView()
            into(imageView)
        }

        override fun isGif(): Boolean {
            var isGif = false
            // A GIF is detected only when there is no enabled image source; the extension lookup
            // ignores the query string, so a path ending in .gif matches even with parameters
            // appended.
            if (imageSource?.isEnabled != true) {
                val url = resolveGifUrl()
                if (MimeTypeMap.getFileExtensionFromUrl(url) == "gif") {
                    isGif = true
                }
            }

            return isGif
        }

        /**
         * FIT_CENTER together with onlyScaleDown in applyResize means Integer.MAX_VALUE never
         * enlarges anything, so a 1200x800 image decodes at 1200x800. Setting a scale type also
         * skips the focus-crop branch, which would otherwise run with these sizes.
         */
        override fun maxSize(): Observable<Bitmap> = fitCenter().bitmap(Integer.MAX_VALUE, Integer.MAX_VALUE)

        override fun image(image: Image?): BitmapRequestBuilder {
            // Passing null clears any earlier source, leaving fallbackUrl as the only URL.
            this.imageSource = if (image == null) null else ImageAsset(image)
            return this
        }

        override fun validImage(image: ValidImage?): BitmapRequestBuilder {
            this.imageSource = if (image == null) null else ValidImageSource(image)
            return this
        }

        override fun fallbackUrl(url: String?): BitmapRequestBuilder {
            this.fallbackUrl = url
            return this
        }

        override fun into(imageView: ImageView) {
            // Passes the source's height, then its width, to the media view before any load
            // starts; without an image source no size is set.
            imageSource?.let { mediaView?.setImageSize(it.height, it.width) }

            val url = resolveImageUrl()
            val mediaView = mediaView
            // First path: a media view is attached and fetching is allowed, so the disk cache is
            // checked off the main thread before any image is shown.
            if (url != null && mediaView != null && !bypassCache && FlipboardManager.instance.networkManager.isFetchAllowed) {
                loadFromUrlCheck(url, imageView, mediaView).subscribe(ErrorLoggingSubscriber())
            } else if (!memoryOnly && mediaView != null && isGif()) {
                // Second path: the GIF decoder; any error there, including a missing GIF URL or an
                // invalid movie, falls back to the ordinary bitmap load.
                showPlaceholder(imageView).bindTo(imageView).onErrorResumeNext { _: Throwable -> loadImage(imageView) }
                        .subscribe(ErrorLoggingSubscriber())
            } else {
                // Third path: Picasso directly. Without a size it waits for the first layout
                // change that leaves both dimensions positive and then loads once, with the wait
                // tied to the view's lifecycle.
                if (skipSizeCheck || (imageView.width > 0 && imageView.height > 0)) {
                    loadPicasso(imageView)
                } else {
                    imageView.layoutChangeEvents().filter { event -> isLaidOut(imageView, event) }.firstElement()
                            .doOnSuccess { event -> loadOnLayout(imageView, event) }.compose(ViewLifecycle.forView(imageView)).subscribe(ResultSubscriber())
                }
            }
        }

        private fun loadWithMediaView(imageView: ImageView): Observable<View> {
            val mediaView = mediaView
            imageSource?.let { mediaView?.setImageSize(it.height, it.width) }

            val imageUrl = resolveImageUrl()
            // A blank or missing URL shows the placeholder and emits at once, so subscribers still
            // get a value for an empty source.
            if (imageUrl.isNullOrBlank()) {
                showPlaceholderOnly(imageView)
                return Observable.just(imageView)
            }

            if (mediaView != null && !bypassCache && FlipboardManager.instance.networkManager.isFetchAllowed) {
                return loadFromUrlCheck(imageUrl, imageView, mediaView)
            } else {
                return loadWithGifCheck(imageView)
            }
        }

        private fun isGifEnabled(): Boolean {
            return !memoryOnly && mediaView != null && isGif()
        }

        private fun loadWithGifCheck(imageView: ImageView): Observable<View> {
            // The same GIF-first fallback as the second path of into, but the result is returned
            // instead of subscribed here.
            return if (isGifEnabled()) {
                showPlaceholder(imageView).bindTo(imageView).onErrorResumeNext { _: Throwable -> loadImage(imageView) }
            } else {
                loadImage(imageView)
            }
        }

        private fun loadFromUrlCheck(url: String, imageView: ImageView, mediaView: FLMediaView): Observable<View> {
            // The cache lookup runs on an io thread, and the result switches back to the main
            // thread before any view is touched.
            return Observable.just(url)
                    .subscribeOn(Schedulers.io())
                    .map { _url -> isCachedUrl(_url) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { fromCache -> onCacheChecked(imageView, mediaView, fromCache) }
        }

        private fun isCachedUrl(_url: String): Boolean {
            return HttpCache.hasInCache(_url, okHttpClient)
        }

        private fun loadOnLayout(imageView: ImageView, event: com.jakewharton.rxbinding3.view.ViewLayoutChangeEvent) {
            loadPicasso(imageView)
        }

        private fun isLaidOut(imageView: ImageView, event: com.jakewharton.rxbinding3.view.ViewLayoutChangeEvent): Boolean {
            return imageView.width > 0 && imageView.height > 0
        }

        private fun onCacheChecked(imageView: ImageView, mediaView: FLMediaView, fromCache: Boolean): Observable<View> {
            // A URL already on disk loads at once, trying the GIF path first.
            if (fromCache) {
                return loadWithGifCheck(imageView)
            } else {
                // Not cached: show the placeholder and hand the request to the media view for on-demand loading.
                showPlaceholderOnly(imageView)
                mediaView.setOnDemandImageUrl(this)
                return Observable.just<View>(imageView)
            }
        }

        /**
         * Sets the static placeholder and zero progress before the GIF request, so the view has
         * content while downloading; a null GIF URL becomes an error that callers turn into a
         * bitmap load.
         */
        private fun showPlaceholder(imageView: ImageView): Observable<View> {
            val placeholder = placeholder
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else if (placeholderResId > 0) {
                imageView.setImageResource(placeholderResId)
            }
            mediaView?.setDownloadProgress(0f)
            val progressUpdater = mediaView?.let { ProgressUpdater(it, imageView) }

            val gifUrl = resolveGifUrl() ?: return Observable.error(NullPointerException("gifUrl is null"))

            // A Movie still alive in the weak cache gets a new MovieDrawable wrapper for this
            // request, while the decoded Movie itself is shared.
            val drawable: Drawable? = synchronized(movieCache) {
                val ref = movieCache.get(gifUrl)
                val movie = ref?.get()
                if (movie != null) MovieDrawable(movie) else null
            }
            val observable: Observable<out Drawable> = if (drawable != null) {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                            "Already had drawable for url: " + gifUrl)
                }
                Observable.just(drawable)
            } else {
                // Under the same lock, an in-flight stream for this URL is reused or a new one is
                // built. share() lets concurrent requests for one URL use a single download and
                // decode, and progress reaches only the updater of the request that built the
                // stream.
                synchronized(movieCache) {
                    var cachedObservable: Observable<out Drawable>? = observableCache.get(gifUrl)
                    if (cachedObservable == null) {
                        cachedObservable = HttpCache.fetchResponseAsync(gifUrl, okHttpClient)
                                .observeOn(Schedulers.computation())
                                .map { responseBody -> decodeGif(progressUpdater, gifUrl, responseBody ?: throw IOException("No body for $gifUrl")) }
                                .doFinally {
                                    // Runs when the shared stream ends or its last subscriber
                                    // disposes, so a request made after an error starts a new
                                    // download instead of reusing the failed stream.
                                    removeObservable(gifUrl)
                                }
                                .observeOn(AndroidSchedulers.mainThread())
                                .share()
                    }
                    if (logger.isEnabled) {
                        Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                                "Caching observable for url: $gifUrl, ${observableCache.size} cached")
                    }
                    // Stores the stream whether it is new or reused; storing an existing one again
                    // leaves the map unchanged.
                    observableCache.put(gifUrl, cachedObservable!!)
                    cachedObservable
                }
            }
            // Each subscriber sets the drawable on its own image view and then emits that view.
            return observable
                    .doOnNext { drawable -> onGifLoaded(imageView, gifUrl, drawable) }
                    .map<View> {
                        imageView
                    }
        }

        /**
         * Runs on a computation thread. The body is wrapped so that each read reports the bytes so
         * far divided by the content length: 300,000 of 1,200,000 bytes gives 0.25. With an
         * unknown length of -1, no progress is reported.
         */
        private fun decodeGif(progressUpdater: ProgressUpdater?, gifUrl: String, body: ResponseBody): MovieDrawable {
            val source = body.source()
            class ProgressSource(source: BufferedSource): ForwardingSource(source) {

                private var bytesReads: Long = 0
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    // The end of the stream returns -1, which must not lower the count.
                    bytesReads += if (read != -1L) read else 0
                    val contentLength = body.contentLength()
                    if (contentLength > 0) {
                        progressUpdater?.updateProgress(bytesReads.toFloat() / contentLength)
                    }
                    return read
                }
            }

            val movie = Movie.decodeStream(ProgressSource(source).buffer().inputStream())
            FileUtils.closeQuietly(body)

            // A null result or a duration of 0 or less is treated as undecodable; the exception
            // reaches the callers' onErrorResumeNext, which loads a still image instead.
            if (movie == null || movie.duration() <= 0) {
                throw RuntimeException("Invalid movie")
            }

            synchronized(movieCache) {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                            "Saving Movie to weak cache for url: $gifUrl")
                }
                // Only a weak reference is stored, so the Movie can be collected once nothing uses
                // it, and a later request then decodes it again.
                movieCache.put(gifUrl, WeakReference(movie))
            }

            return MovieDrawable(movie)
        }

        private fun removeObservable(gifUrl: String) {
            synchronized(movieCache) {
                observableCache.remove(gifUrl)
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                            "Unsubscribed, removing observable, for url: $gifUrl, ${observableCache.size} left")
                }
            }
        }

        /**
         * Animation starts only for an Animatable drawable whose view is on screen and whose media
         * view, if any, is primary; a FlipHelper ancestor is refreshed and progress is set to 1 so
         * the indicator completes.
         */
        private fun onGifLoaded(imageView: ImageView, gifUrl: String, drawable: Drawable) {
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                        "Got result for url: " + gifUrl)
            }
            imageView.setImageDrawable(drawable)
            if (drawable is Animatable) {
                var shouldPlay = true
                val mediaView = this.mediaView
                if (mediaView != null) {
                    shouldPlay = mediaView.isPrimary()
                    val flipHelper = DimensionUtils.findAncestor(mediaView, FlipHelper::class.java)
                    flipHelper?.refresh()
                    mediaView.setDownloadProgress(1f)
                }
                if (shouldPlay && DimensionUtils.isOnScreen(imageView)) {
                    drawable.start()
                }
            }
        }

        private fun showPlaceholderOnly(imageView: ImageView) {
            // Fallback order: placeholder drawable, resource id, the image source's first color,
            // and otherwise the view is cleared so a reused view shows no previous image.
            val is_ = imageSource
            val placeholder = placeholder
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else if (placeholderResId > 0) {
                imageView.setImageResource(placeholderResId)
            } else if (is_ != null && !is_.colors.isEmpty()) {
                imageView.setImageDrawable(ColorDrawable(is_.colors[0]))
            } else {
                imageView.setImageDrawable(null)
            }
        }

        private fun applyResize(width: Int, height: Int, requestCreator: RequestCreator) {
            val offset = imageSource?.offset
            // Focus crop applies only when the source gives an offset and no scale type was
            // chosen, and it needs positive sizes. Otherwise Picasso resizes without enlarging:
            // for a 400x300 target, FIT_CENTER fits a 2000x1000 image to 400x200 through
            // centerInside, while CENTER_CROP or no scale type scales it to 600x300 and crops to
            // 400x300.
            if (offset != null && scaleType == null) {
                if (width > 0 && height > 0) {
                    requestCreator.transform(FocusCropTransformation(width, height, offset))
                } else {
                    throw IllegalArgumentException("Invalid width or height $width x $height")
                }
            }
            else {
                requestCreator.resize(width, height).onlyScaleDown()
                when (scaleType) {
                    null, ImageView.ScaleType.CENTER_CROP -> requestCreator.centerCrop()
                    ImageView.ScaleType.FIT_CENTER -> requestCreator.centerInside()
                    else -> {}
                }
            }
        }

        /**
         * Builds the request for the view's current size, so the URL and the decoded size both
         * follow the view; with an emitter, the outcome is reported through a Callback, otherwise
         * the load is fire-and-forget.
         */
        private fun loadPicasso(imageView: ImageView, emitter: ObservableEmitter<View>? = null) {
            val is_ = imageSource
            val requestCreator = Picasso.get().load(resolveUrl(imageView.width, imageView.height)).priority(priority)
            applyResize(imageView.width, imageView.height, requestCreator)

            // Same fallback order as showPlaceholderOnly, except that when none applies no
            // placeholder is set on the request.
            val placeholder = placeholder
            if (placeholder != null) {
                requestCreator.placeholder(placeholder)
            } else if (placeholderResId > 0) {
                requestCreator.placeholder(placeholderResId)
            } else if (is_ != null) {
                val colors = is_.colors
                if (colors.isNotEmpty()) {
                    requestCreator.placeholder(ColorDrawable(colors[0]))
                }
            }

            if (!fadeEnabled) {
                requestCreator.noFade()
            }

            if (resize) {
                requestCreator.transform(ResizeTransformation(resizeWidth, resizeHeight))
            }
            if (circle) {
                requestCreator.transform(CircleTransformation())
            }

            requestCreator.config(if (argb8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)

            if (emitter != null) {
                requestCreator.into(imageView, object: Callback {
                    override fun onSuccess() {
                        emitter.onNext(imageView)
                        emitter.onComplete()
                    }

                    override fun onError(e: Exception) {
                        emitter.onError(e)
                    }
                })
            }
            else {
                requestCreator.into(imageView)
            }
        }

        /**
         * Ends any earlier load still tied to this view, then waits until the view has a size,
         * either now or after a layout change. It loads once and emits the view on success.
         */
        private fun loadImage(imageView: ImageView): Observable<View> {
            val url = resolveImageUrl() ?: run {
                val error = RuntimeException("No valid image to load")
                return Observable.error(error)
            }

            // Completing the earlier emitter finishes that Observable normally, so its subscribers
            // see completion instead of a result.
            val existing = imageView.getTag(R.id.image_load_emitter_tag) as Emitter<*>?
            existing?.onComplete()

            var emitter: ObservableEmitter<View>? = null
            val observable = Observable.just(imageView)
                    .mergeWith(imageView.layoutChanges().map { imageView })
                    .filter { hasSize(it) }
                    .take(1L)
                    .flatMap { imageView2 ->
                        Observable.create<View> { _emitter ->
                            emitter = _emitter
                            imageView.setTag(R.id.image_load_emitter_tag, emitter)
                            loadPicasso(imageView2, emitter)
                        }
                    }
                    .doFinally {
                        // Clears the tag only if it still holds this load's emitter, because a
                        // newer loadImage on the same view may already have replaced it and must
                        // keep its tag.
                        val e = emitter
                        if (e === imageView.getTag(R.id.image_load_emitter_tag)) {
                            imageView.setTag(R.id.image_load_emitter_tag, null)
                        }
                    }

            return observable.bindTo(imageView)
        }

        private fun hasSize(imageView2: ImageView): Boolean {
            return imageView2.width > 0 && imageView2.height > 0
        }

        /**
         * NORMAL without a media view, HIGH for a primary media view and LOW otherwise, so primary
         * media views move ahead of the others in Picasso's queue.
         */
        private val priority: Picasso.Priority
            get() {
                val mediaView = mediaView
                return if (mediaView == null)
                    Picasso.Priority.NORMAL
                else if (mediaView.isPrimary()) Picasso.Priority.HIGH else Picasso.Priority.LOW
            }

        /**
         * The image source's formatted URL for these dimensions, or fallbackUrl when there is no
         * source or it returns null.
         */
        private fun resolveUrl(width: Int, height: Int): String? {
            return imageSource?.formatLabel(width, height) ?: fallbackUrl
        }

        /**
         * GIF loads use the source's title value instead of a sized URL, falling back to
         * fallbackUrl.
         */
        private fun resolveGifUrl(): String? {
            return imageSource?.title ?: fallbackUrl
        }

        /**
         * Screen-sized URL used by the cache checks, the fetch calls, bitmap and loadImage's null
         * check, while loadPicasso requests the view-sized URL instead.
         */
        private fun resolveImageUrl(): String? {
            return imageSource?.formatLabel(DimensionUtils.screenWidth, DimensionUtils.screenHeight) ?: fallbackUrl
        }
    }
}
