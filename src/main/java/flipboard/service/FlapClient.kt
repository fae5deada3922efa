/*
 * Wraps a Retrofit service interface (FlapNetwork) and exposes Rx calls to the API server that
 * post-process each response. The wrapped client is built on a copy of the shared OkHttp client
 * with two interceptors, and the first one stamps app, device and locale parameters onto every
 * request. Most methods apply a scheduler transformer, turn an unsuccessful response body into an
 * error, or filter the results. Several methods also change local state as a side effect: sections
 * and root topics in getAllBoards and getBoardInfo, like flags and usage events in likeItem,
 * Bundle extras in shortenURL, and commentary in fetchCommentary.
 */
package flipboard.service

import usage.UsageEventFactory
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.collection.ArrayMap
import ads.nativead.logNonFatal
import common.ImageToUpload
import ads.nativead.isAcceptButtonVisible
import dialogs.FLDialog
import retrofit2.Call
import retrofit2.Retrofit
import app.experiments2.NglExperiment
import flipboard.activities.FlipboardActivity
import flipboard.json.JsonUtils
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsResponse
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import flipboard.util.ViewUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import localization.LocaleUtil
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import resources.StringRes
import rx.IterableFlattener
import upload.ReservedUrl
import utils.DimensionUtils
import toolbox.FileUtils
import utils.StringUtils
import toolbox.applyIoSchedulers
import extensions.applySchedulers
import toolbox.hasElements
import toolbox.observeOnComputation
import toolbox.observeOnIo
import extensions.observeOnMain
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import io.reactivex.Single

class FlapClient {

    /**
     * Both lazy clients read commonInterceptor and userInterceptor, which are declared further
     * down. This only works because a lazy body runs on first access, after the constructor has
     * assigned those fields. Interceptors run in the order they are added, so the common
     * parameters are added before userInterceptor sees the request. newBuilder works on a copy, so
     * the shared client gets no extra interceptors.
     */
    val client: FlapNetwork by lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        builder.interceptors().add(commonInterceptor)
        builder.interceptors().add(userInterceptor)
        configureBuilder(builder.build()).build().create(FlapNetwork::class.java)
    }

    /**
     * Joins the values with dashes in this order: device type, manufacturer, model, SDK level. For
     * example, a device type t, maker M, model X and SDK 33 give "t-M-X-33".
     */
    val device: String by lazy {
        StringUtils.format("%s-%s-%s-%s",
                FlipboardManager.instance.deviceType,
                Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.SDK_INT)
    }

    val model: String by lazy {
        StringUtils.format("%s-%s",
                Build.MANUFACTURER, Build.MODEL)
    }

    /**
     * Keeps the version name up to its first space and appends the version code. For example,
     * "4.3.2 beta" with code 5123 gives "4.3.2.5123". A name with no space (idx -1) is kept whole,
     * and so is one that starts with a space (idx 0).
     */
    val appVersion: String by lazy {
        var name = FlipboardManager.instance.versionName
        val idx = name.indexOf(' ')
        if (idx > 0) {
            name = name.substring(0, idx)
        }
        name + "." + FlipboardManager.instance.versionCode
    }

    private val userInterceptor = ApiRequestInterceptor()

    /**
     * Has the same two interceptors as client but no Retrofit layer, so raw OkHttp calls get the
     * same query parameters and User-Agent. It is a separate OkHttpClient instance from the one
     * inside client.
     */
    val httpClient: OkHttpClient by lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        builder.interceptors().add(commonInterceptor)
        builder.interceptors().add(userInterceptor)
        builder.build()
    }

    private val commonInterceptor: Interceptor = object: Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            // addQueryParameter appends and does not replace, so ver, device, locale_cg,
            // screensize and app are added even if the URL already has them. Only locale and lang
            // are skipped when a caller has already set them.
            val origUrl = chain.request().url
            val app = if (FlipboardManager.instance.isBoxer) "briefingplus" else "flipboard"
            val urlBuilder = origUrl.newBuilder()
            urlBuilder.addQueryParameter("ver", appVersion)
            urlBuilder.addQueryParameter("device", device)
            if (origUrl.queryParameter("locale") == null) {
                urlBuilder.addQueryParameter("locale", LocaleUtil.getLocale())
            }
            if (origUrl.queryParameter("lang") == null) {
                urlBuilder.addQueryParameter("lang", Locale.getDefault().language)
            }
            urlBuilder.addQueryParameter("locale_cg", CountryUtil.getCountry())
            // The screen density is sent with one decimal place.
            urlBuilder.addQueryParameter("screensize", StringUtils.format("%.1f", FlipboardManager.instance.density))
            urlBuilder.addQueryParameter("app", app)
            if (NglExperiment.isNglEnabled()) {
                urlBuilder.addQueryParameter("variant", "ngl")
            }
            val newUrl = urlBuilder.build()
            val requestBuilder = chain.request().newBuilder().url(newUrl)
            // The header is only replaced when a default user agent is available. Otherwise the
            // request keeps whatever User-Agent it already had.
            val defaultUserAgentString = DimensionUtils.userAgent(FlipboardManager.instance.appContext).first
            if (defaultUserAgentString != null) {
                val formattedUserAgent = ViewUtil.formatFlipboardAndroidUserAgent(defaultUserAgentString)
                requestBuilder.header("User-Agent", formattedUserAgent)
            }
            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * The base URL is read once, when the lazy client is first created. Later changes through
     * FlapHosts do not reach a client that already exists.
     */
    private fun configureBuilder(client: OkHttpClient): Retrofit.Builder {
        val builder = Retrofit.Builder()
        builder.addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
        builder.client(client)

        val flapUrl = FlapHosts.getBaseUrl()
        val baseUrl: String
        baseUrl = if (flapUrl.endsWith("/")) flapUrl else "$flapUrl/"
        builder.baseUrl(baseUrl)

        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(JsonUtils.mapper))
        return builder
    }

    /**
     * If no matching item is found, the error is logged and still passed on to the subscriber.
     */
    fun getUserCommsById(userCommsId: String): Observable<UserCommsItem> {
        return client.getUserCommsById(userCommsId)
                .applySchedulers()
                .map { userCommsGroups -> getUserCommsItem(userCommsId, userCommsGroups) }
                .doOnError { logNonFatal(it) }
    }

    private fun getUserCommsItem(userCommsId: String,
                                 userCommsGroups: UserCommsResponse): UserCommsItem {
        // Only cards that require a user action are considered.
        val items = userCommsGroups.results.filter { it.isAcceptButtonVisible() }

        // first throws NoSuchElementException when no action card has this id, so an id belonging
        // to a card without an accept button ends as an error.
        return items.first { it.id == userCommsId }
    }

    fun fetchUserCommunityGroups(): Observable<List<Magazine>> {
        val user = FlipboardManager.instance.user

        return when {
            // Anonymous users get an empty list without any request. A null communities field also
            // maps to an empty list.
            user.isAnonymous -> Observable.just(emptyList())
            else -> FlipboardManager.instance.flapClient.client.getUserCommunityGroups(user.uid)
                    .applySchedulers()
                    .map { result -> result.communities ?: emptyList() }
        }
    }

    fun fetchStaticFile(fileName: String, source: String?, section: String?): Observable<retrofit2.Response<ResponseBody>> {
        // The Call is created once, right here, and executed synchronously inside map. A Retrofit
        // Call can run only once, so each returned Observable supports a single subscription.
        return Observable.just(client.fetchStaticFile(fileName, source, section, null, null))
                .applySchedulers()
                .map(Call<ResponseBody>::execute)
                .doOnNext { response ->
                    val responseHasFlipboardHeader = response.headers().names().contains("X-Flipboard-Server") ||
                            response.headers().names().contains("x-amz-meta-flipboard")

                    // This check turns a response without either server header into an error, even
                    // if it has a success status.
                    if (!responseHasFlipboardHeader) {
                        throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
                    }
                }
    }

    /**
     * The steps run in a fixed order. First the bitmap is fetched, bounded to size x size. Then a
     * URL is reserved on the IO scheduler, the bitmap is JPEG-encoded on computation, and the
     * bytes are uploaded on IO. The final pair holds the uploaded URL and the bitmap.
     */
    fun loadAndUploadImage(context: Context, imageUri: Uri, size: Int): Observable<Pair<String, Bitmap>> {
        return ImageManager.with(context).load(imageUri.toString()).fetchBitmap(size, size)
                .observeOnIo()
                .flatMap { bitmap ->
                    client.reserveUrl().map { result ->
                        if (!result.success) {
                            // An unsuccessful reservation stops the chain, and the server's
                            // errormessage becomes the error.
                            throw RuntimeException(result.errormessage)
                        }
                        Pair(result.result, bitmap)
                    }
                }
                .observeOnComputation()
                .map { (reservedUrl, bitmap) ->
                    val stream = ByteArrayOutputStream()
                    // Quality 100 is the highest JPEG quality. The encoded bytes are kept beside
                    // the bitmap so the upload can also send its width and height.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    Triple(reservedUrl, bitmap, stream.toByteArray())
                }
                .observeOnIo()
                .flatMap { (reservedUrl, bitmap, bitmapByteArray) ->
                    val requestBody = bitmapByteArray.toRequestBody("image/jpeg".toMediaType())
                    client.uploadImage(bitmap.width, bitmap.height, reservedUrl, requestBody).map { result ->
                        val uploadedUrl = result.result ?: throw RuntimeException(result.errormessage)
                        Pair(uploadedUrl, bitmap)
                    }
                }
    }

    fun uploadImage(imageToUpload: ImageToUpload): Observable<FlapObjectResult<String>> {
        return Observable.just(imageToUpload)
                .applySchedulers()
                .flatMap { image ->
                    val file = File(image.filePath)
                    val absolutePath = file.absolutePath
                    // Only read the image bounds, without decoding the pixels.
                    val options = BitmapFactory.Options()
                    // BitmapFactory sets outWidth and outHeight to -1 when the file is missing or
                    // cannot be decoded. The size check below therefore rejects both cases before
                    // any request body is built.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(absolutePath, options)
                    val width = options.outWidth
                    val height = options.outHeight
                    if (!file.exists() || width <= 0 || height <= 0) {
                        throw IllegalArgumentException("Image file was invalid: exists=" + file.exists() + ", size = "
                                + width + " x " + height)
                    }
                    // If the MIME type cannot be determined from the file, the upload is sent as
                    // JPEG.
                    val mimeType = FileUtils.getMimeType(file) ?: "image/jpeg"
                    val requestBody = file.asRequestBody(mimeType.toMediaType())
                    // image.url is the upload target, and the dimensions sent are the bounds read
                    // above.
                    client.uploadImage(width, height, image.url, requestBody)
                }
    }

    /** Uploads the local file of [reservedUrl] to the URL the server reserved for it. */
    fun uploadReserved(reservedUrl: ReservedUrl): Observable<FlapObjectResult<String>> =
            uploadImage(ImageToUpload(Uri.parse(reservedUrl.targetUrl).path ?: "", reservedUrl.url))

    /** Fetches the boards again, which stores the root topics of the sections, and the user state. */
    fun refreshUserState(): Observable<BoardsResponse> =
            getAllBoards().doOnNext { FlipboardManager.instance.user.refreshState() }

    fun flagComment(section: Section, item: FeedItem, commentId: String, commentAuthorId: String,
                    type: String): Observable<FlipboardBaseResponse> {
        // sectionIdToReportWhenFlagged is preferred when it is set, and the section's remoteId is
        // used otherwise.
        val sectionId = item.sectionIdToReportWhenFlagged ?: section.remoteId
        return client.flagComment(item.feedItemSocialId, sectionId, item.sourceURL, type, commentId, commentAuthorId)
                .applySchedulers()
    }

    /**
     * No scheduler transformer is applied here, so the caller picks the threads. The section
     * writes in doOnNext run on whatever thread delivers the response.
     */
    fun getAllBoards(): Observable<BoardsResponse> {
        return client.allBoards
                .doOnNext { response ->
                    for (board in response.results) {
                        // A board without a remoteid or boardId is not stored. It is logged as a
                        // non-fatal together with its JSON, and the loop goes on to the next
                        // board.
                        if (board.remoteid.isNotEmpty() && !board.boardId.isNullOrEmpty()) {
                            val boardSection = FlipboardManager.instance.user
                                    .getOrCreateSection(board.remoteid, board.feedType, board.title, board.service, null, false)
                            // A board without a root topic is given the fixed placeholder value,
                            // so every stored board section has a root topic set.
                            boardSection.meta.setRootTopic(board.rootTopic?.remoteid ?: "no_root_topic-bag_board")
                            boardSection.saveChanges()
                        } else {
                            logNonFatal(IllegalStateException("board remoteid or boardId should not be null or empty"),
                                    JsonUtils.toJson(board))
                        }
                    }
                }
    }

    fun getBoardInfo(section: Section): Observable<BoardsResponse> {
        return client.getBoardInfo(section.boardId)
                .doOnNext { response ->
                    section.meta.setRootTopic(response.results.first().rootTopic?.remoteid ?: "no_root_topic-bag_board")
                    section.saveChanges()
                }
    }

    /**
     * The raw body is parsed as a stream of items and flattened. Only items with a non-blank
     * categoryList and a non-blank categoryTitle are kept. If none match, the Single emits an
     * empty list.
     */
    fun sectionFullSearch(searchQuery: String): Single<List<SearchResultItem>> =
            client.sectionFullSearch(searchQuery)
                    .applySchedulers()
                    .map { response ->
                        JsonUtils.fromJsonStreaming(response.bytes(), SearchResultItem::class.java).toList()
                    }
                    .flatMap(IterableFlattener<SearchResultItem>())
                    .filter { !it?.categoryList.isNullOrBlank() && !it?.categoryTitle.isNullOrBlank() }
                    .toList()

    /**
     * Categories whose searchResultItems has no elements are dropped.
     */
    fun sectionSearch(searchQuery: String): Observable<List<SearchResultCategory>> =
            client.sectionSearch(searchQuery)
                    .applySchedulers()
                    .map { stream ->
                        stream.stream?.filter { it.searchResultItems.hasElements() }
                    }

    /**
     * Emits one SectionSearchResponse for each parsed element that has items. If none qualify, the
     * stream completes without emitting.
     */
    fun sectionSearchByType(searchQuery: String, searchType: String): Observable<SectionSearchResponse> =
            client.sectionSearchByType(searchQuery, searchType)
                    .applySchedulers()
                    .map { response ->
                        JsonUtils.fromJsonStreaming(response.bytes(), SectionSearchResponse::class.java).toList()
                    }
                    .flatMap(IterableFlattener<SectionSearchResponse>())
                    .filter { it?.searchResultItems?.isNotEmpty() == true }

    fun searchSectionSeeMore(searchQuery: String, searchType: String): Observable<List<SearchResultCategory>> =
            client.sectionSearchSeeMore(searchQuery, searchType)
                    .applySchedulers()
                    .map { stream ->
                        stream.stream?.filter { it.searchResultItems?.isNotEmpty() == true }
                    }

    fun shortenSection(activity: FlipboardActivity, sectionId: String, title: String?, description: String?, isVisible: Boolean, rootTopicId: String?): Observable<Pair<String, String>> {
        // The inviteToContribute permission is only requested when isVisible is true.
        val permissions = if (isVisible) "inviteToContribute" else null

        return client.shortenSection(sectionId, title, description, permissions, rootTopicId)
                .applySchedulers()
                .map { response ->
                    if (!response.success) {
                        throw RuntimeException(response.errormessage)
                    }

                    Pair(response.result, response.permalink)
                }
                .observeOnMain()
                .doOnError {
                    val dialog = FLDialog()
                    dialog.setTitleResource(StringRes.error_dialog_title)
                    dialog.setMessageResource(StringRes.error_dialog_message)
                    dialog.show(activity.supportFragmentManager, "error")
                }
                .compose(activity.lifecycleProvider.bindToLifecycle<Pair<String, String>>())
    }

    /**
     * Requests that take longer than 10 seconds fail with a TimeoutException. Only timeouts are
     * logged here.
     */
    fun shortenURL(activity: FlipboardActivity, extras: Bundle?, url: String, itemId: String?): Observable<ShortenURLResponse> {
        return client.shortenURL(url, itemId)
                .applySchedulers()
                .timeout(10, TimeUnit.SECONDS)
                .doOnError {
                    if (it is TimeoutException) {
                        logNonFatal(it)
                    }
                }
                .doOnNext { response ->
                    if (response.success && extras != null) {
                        // The short link is written into extras only when the response reports
                        // success and extras is not null.
                        extras.putString("flipboard.extra.reference.link", response.result)
                    }
                }
                .observeOnMain()
                .compose(activity.lifecycleProvider.bindToLifecycle<ShortenURLResponse>())
    }

    /**
     * Makes two shorten requests for the same URL, one without an item id (rtwitter) and one with
     * it (rsectshare). Both write the same extras key, so the value left there comes from
     * whichever response arrives last. zip fails as soon as either request fails or times out.
     */
    fun shortenURLPair(activity: FlipboardActivity, extras: Bundle?, url: String, itemId: String?): Observable<ShortenURLMultipleLinkResponse> =
            Observable.zip(
                    shortenURL(activity, extras, url, null),
                    shortenURL(activity, extras, url, itemId),
                    { rtwitter: ShortenURLResponse, rsectshare: ShortenURLResponse ->
                        ShortenURLMultipleLinkResponse(rtwitter.result, rsectshare.result)
                    }
            )

    fun likeItem(contentItem: FeedItem, itemForLikes: FeedItem, section: Section, flipboardSocialId: String,
                 shouldLike: Boolean, navFrom: String, viaSectionPromotion: Boolean, filter: UsageEvent.Filter?):
            Observable<FlapObjectResult<Any>> {
        // The like state is set before the request is sent. doOnError restores the opposite value
        // if the request fails or the result is rejected.
        itemForLikes.isLiked = shouldLike

        val request = if (shouldLike)
            client.likeItem(flipboardSocialId)
        else
            client.unlikeItem(flipboardSocialId)

        return request
                .applySchedulers()
                .doOnNext { result ->
                    if (result.success && result.code == 200) {
                        val usageEvent = UsageEventFactory.create(UsageEvent.EventCategory.item,
                                if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                                section, contentItem, itemForLikes.service)
                        if (contentItem.isSection) {
                            usageEvent.set(UsageEvent.CommonEventData.method, contentItem.section?.remoteid)
                        }
                        // The promoted flag is only recorded for likes, not unlikes, that came
                        // through a section promotion.
                        if (shouldLike && viaSectionPromotion) {
                            usageEvent.set(UsageEvent.CommonEventData.promoted, true)
                        }
                        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                        filter?.let { usageEvent.set(UsageEvent.CommonEventData.filter, filter) }
                        usageEvent.submit(true)

                        val values = contentItem.adMetricValues
                        // An ad metric is tracked only for likes on items that have
                        // adMetricValues.
                        if (shouldLike && values != null) {
                            AdTracker.trackMetric(values.like, contentItem.flintAd, true, false)
                        }

                        FlipboardManager.instance.user.setLikeState(shouldLike)
                    } else {
                        throw IOException(result.errormessage)
                    }
                }
                .doOnError { itemForLikes.isLiked = !shouldLike }
    }

    fun lengthenURL(url: String): Observable<LengthenURLResponse> {
        return client.lengthenURL(url)
                .applySchedulers()
                .timeout(10, TimeUnit.SECONDS)
                .doOnError {
                    if (it is TimeoutException) {
                        logNonFatal(it)
                    }
                }
    }

    /**
     * The new state is sent on IO schedulers. The server replies with a UserState.
     */
    fun updateUserState(newState: UserState): Observable<UserState> {
        return Observable.just<UserState>(newState)
                .applyIoSchedulers()
                .flatMap(::putUserStateRequest)
    }

    private fun putUserStateRequest(state: UserState): Observable<UserState> {
        val jsonHeaders = "application/x-www-form-urlencoded;charset=UTF-8".toMediaType()
        // The body is form-encoded with a single data field, whose value is the encoded JSON of
        // the state data. The userid and revision travel as separate request arguments.
        val jsonBody: String = "data=" + FileUtils.encode(JsonUtils.toJson(state.state.data))
        val requestBody = jsonBody.toByteArray().toRequestBody(jsonHeaders)

        val updateMe = ProgressRequestBody(requestBody)

        return client.putUserState(state.userid, state.revision, updateMe)
                .subscribeOn(Schedulers.io())
    }

    fun getRelatedStories(item: FeedItem, delayer: Observable<*>): Observable<FeedItem> {
        // An item without a more-stories link gives an empty Observable and makes no request.
        val moreStoriesLink = item.moreStoriesSectionLink ?: return Observable.empty()
        return client.getRelatedStories(moreStoriesLink.remoteid)
                .applySchedulers()
                .flatMap { response ->
                    Observable.fromIterable(
                            JsonUtils.fromJsonStreaming(response.bytes(), FeedItem::class.java).toList()
                    )
                }
                .filter { it.isGroup && it.items.hasElements() }
                .flatMap { relatedStoriesItem ->
                    delayer.map<FeedItem> { relatedStoriesItem }
                }
    }

    fun fetchCommentary(vararg items: FeedItem): Single<List<CommentaryResult.Item>> {
        // No request is made for an empty argument list.
        if (items.isEmpty()) {
            return Single.just<List<CommentaryResult.Item>>(emptyList())
        }

        val socialIdMap = ArrayMap<String, FeedItem>()
        val socialIds = mutableListOf<String>()

        // Both each item's activity id and those of its cross posts are collected, and items
        // without an id are skipped. If the same id appears twice, the map keeps the last item
        // while the list sends the id twice.
        items.forEach { item ->

            val socialId = item.itemActivityId

            if (socialId != null) {
                socialIdMap[socialId] = item
                socialIds += socialId
            }

            item.crossPosts?.forEach { crossPost ->
                val crossPostActivityId = crossPost.itemActivityId ?: return@forEach
                socialIdMap[crossPostActivityId] = crossPost
                socialIds.add(crossPostActivityId)
            }
        }

        // A null or empty result gives an empty list. Each returned commentary entry updates the
        // item whose id matches, and entries with unknown ids are ignored.
        return client.commentary(socialIds, true)
                .applySchedulers()
                .filter { result -> result?.items != null && result.items.isNotEmpty() }
                .flatMap { result -> Observable.fromIterable(result.items) }
                .doOnNext { socialIdMap[it.id]?.setNewCommentary(it, true) }
                .toList()
    }
}
