/*
 * Holds the process-wide state of the app: the signed-in user, device identifiers, fonts, screen
 * facts, remote config files, the marked-read queue and a shared database, reached through the
 * companion's instance. The Application builds it once and calls initialize(), which subscribes to
 * activity foreground and background events. Those events pause and resume the network, submit
 * usage events and refresh magazines. setUser is the single switch point for the user; it updates
 * analytics ids, push registration and the saved uid, udid and tuuid, and logout, relaunch and
 * flap resets all reach it through resetToGuestUser. Background work goes through the
 * runInBackground helpers, and UI-thread work through the handler passed in.
 */
package flipboard.service

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.StatFs
import android.os.SystemClock
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Toast
import androidx.collection.ArrayMap
import androidx.core.content.res.ResourcesCompat
import androidx.webkit.WebViewCompat
import cache.AppCache
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.usebutton.sdk.Button
import common.AnalyticsIds
import ads.nativead.logNonFatal
import common.ForegroundWork
import common.HomeShortcuts
import common.Layouts
import common.TouchInfo
import events.AppEvents
import events.LogoutEvent
import experiments.ExperimentStore
import experiments.WholeDocumentDraw
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipUtil
import flipboard.gui.ViewState
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.SectionTemplates
import flipboard.home.TabletTocActivity
import flipboard.io.NetworkConnected
import flipboard.io.NetworkManager
import flipboard.io.UserDataStore
import flipboard.json.JsonUtils
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.ConfigSetting
import flipboard.model.CrashInfo
import flipboard.model.FeedItem
import flipboard.model.FirstRunSection
import flipboard.model.SectionPageTemplate
import flipboard.model.UserInfo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AppBackgroundHook
import flipboard.util.LaunchIntent
import flipboard.util.Logger
import flipboard.util.TrackingState
import images.ImageCache
import io.reactivex.disposables.Disposable
import layout.LayoutPreferences
import okhttp3.OkHttpClient
import push.PushManager
import reactive.EventSubject
import reactive.IgnoreObserver
import res.Bools
import res.Fonts
import toolbox.ActivityTracker
import toolbox.AndroidUtil
import toolbox.Format
import toolbox.Observer
import toolbox.Utils
import extensions.subscribeOnIo
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.Locale
import java.util.StringTokenizer
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The handler and uiThread given here are what post, postDelayed, runOnUiThread and isUiThread
 * use, so they must belong to the main looper for those helpers to mean the UI thread.
 */
class FlipboardManager(
      val appContext: Context,
      private val handler: Handler,
      private val uiThread: Thread,
      httpClient: OkHttpClient,
) {
    /**
     * Captures the stack at construction so that a later duplicate can attach it as a suppressed
     * exception and show where the first manager was built.
     */
    private val creationSite = RuntimeException("Here is where I was born")

    // Tracing is only switched on by hand while profiling startup
    private var tracingEnabled = false

    /**
     * A second construction does not throw; it reports a non-fatal with the earlier creation site
     * and then replaces the shared instance, so instance always returns the most recently built
     * manager.
     */
    init {
        val previous = sharedInstance
        if (previous != null) {
            val exception = IllegalStateException("Can't make more than one FlipboardManager. The right place to construct one is the Application object")
            exception.addSuppressed(previous.creationSite)
            logNonFatal(exception)
        }
        sharedInstance = this
    }

    val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(appContext) }
    /**
     * Joins version name, version code and the flap client's device string, for example
     * "4.2.86/5189,<device>"; building it forces flapClient to be created.
     */
    val clientInfo: String by lazy { versionName + "/" + versionCode + "," + flapClient.device }

    val networkManager: NetworkManager by lazy { NetworkManager(httpClient, this) }

    val flapClient: FlapClient by lazy { FlapClient() }
    val imageCache: ImageCache by lazy { ImageCache() }

    /**
     * Matched on lowercased manufacturer and model substrings; a match forces isTablet to false
     * whatever the configuration or TV feature says.
     */
    val isSamsungFold = Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("samsung")
            && Build.MODEL.lowercase(Locale.getDefault()).contains("sm-f900")

    /**
     * Starts from isTabletConfiguration (user override, then resource) and also counts a device
     * with the TV system feature as a tablet; a failure from the package manager is ignored and
     * keeps the configuration answer.
     */
    val isTablet: Boolean by lazy {
        var tabletOrTv = isTabletConfiguration()
        try {
            if (appContext.packageManager.hasSystemFeature("com.google.android.tv")) {
                tabletOrTv = true
            }
        } catch (e: Exception) {
        }
        !isSamsungFold && tabletOrTv
    }

    /**
     * Computed once from the display metrics at first use, so later rotations or display changes
     * are not reflected.
     */
    val screenSizeInches: Float by lazy {
        diagonalInches(resources.displayMetrics)
    }

    /**
     * Converts pixels to units of 160 per physical inch, then swaps so width is the shorter side.
     * Example: 1080x2340 px at 440 dpi gives 392 by 850, whatever the orientation at first use.
     */
    val pageTemplates: List<SectionPageTemplate> by lazy {
        val metrics = resources.displayMetrics
        var width = (metrics.widthPixels / metrics.xdpi * 160f).toInt()
        var height = (metrics.heightPixels / metrics.ydpi * 160f).toInt()
        if (metrics.widthPixels > metrics.heightPixels) {
            height = width.also { width = height }
        }
        SectionTemplates.forSize(width, height)
    }

    val isBoxer: Boolean by lazy { appContext.packageName.contains("boxer") }

    /**
     * Set true in the init block and cleared by initialize() when the screen is in the small size
     * class or the heap limit is under 32 MB.
     */
    var isScreenSizeOk = false
        private set

    init {
        if (tracingEnabled) {
            Debug.startMethodTracing("20sec")
        }
        isScreenSizeOk = true
        StartupTask().execute()
    }

    val feedFetcher = FollowSuggestionSource(appContext)
    val logger: Logger = Logger.create("service")

    private val bundleName = "Bundle"
    private val bundleFormat = "%s" + bundleName

    val appCache: AppCache by lazy { AppCache(appContext) }

    /**
     * True when any launcher activity belongs to a package whose name contains
     * "flipboard.internal"; any exception during the query yields false.
     */
    val isInternalBuildInstalled: Boolean by lazy {
        try {
            val queryIntent = Intent(Intent.ACTION_MAIN, null)
            queryIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            appContext.packageManager
                    .queryIntentActivities(queryIntent, PackageManager.GET_META_DATA)
                    .map { it.activityInfo.applicationInfo }.filter { it.packageName.contains("flipboard.internal") }.any()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Each face is loaded once on first use; a missing font resource falls back to a platform
     * face, with the bold variants falling back to DEFAULT_BOLD and normalSerif to SERIF.
     */
    val normal: Typeface by lazy { ResourcesCompat.getFont(appContext, Fonts.normal) ?: Typeface.DEFAULT }
    val medium: Typeface by lazy { ResourcesCompat.getFont(appContext, Fonts.medium) ?: Typeface.DEFAULT }
    val mediumCondensed: Typeface by lazy { ResourcesCompat.getFont(appContext, Fonts.mediumCondensed) ?: Typeface.DEFAULT }
    val light: Typeface by lazy { ResourcesCompat.getFont(appContext, Fonts.light) ?: Typeface.DEFAULT }
    val bold: Typeface by lazy { ResourcesCompat.getFont(appContext, Fonts.bold) ?: Typeface.DEFAULT_BOLD }
    val normalSerif: Typeface by lazy { ResourcesCompat.getFont(appContext, Fonts.normalSerif) ?: Typeface.SERIF }
    val boldSerif: Typeface by lazy { ResourcesCompat.getFont(appContext, Fonts.boldSerif) ?: Typeface.DEFAULT_BOLD }
    val black: Typeface by lazy { ResourcesCompat.getFont(appContext, Fonts.black) ?: Typeface.DEFAULT_BOLD }
    val normalBold: Typeface by lazy { ResourcesCompat.getFont(appContext, Fonts.normalBold) ?: Typeface.DEFAULT_BOLD }

    val timer: Timer = Timer()
    val app: Context by lazy { appContext }

    /**
     * Maps a remote file name to its single RemoteFile; every read and write of this map in this
     * class synchronizes on the map itself.
     */
    val remoteConfigs: MutableMap<String, RemoteFile> = LinkedHashMap()
    /**
     * Opens the magazines table schema with version 10 on first use; database() is the only reader
     * of it.
     */
    private val sqLiteHelper: SQLiteOpenHelper by lazy {
        MagazineDatabaseHelper("magazines(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)", 10, app)
    }

    /**
     * Volatile because it is replaced from background savers and cleared by onLocaleChanged while
     * UI code reads it through getDynamicString.
     */
    @Volatile
    private var stringOverrides: Map<String, Any>? = null

    var trendingSearches: List<String> = emptyList()
    val crashInfo = CrashInfo()
    val firstRunSections: MutableSet<FirstRunSection> = HashSet()
    val commentaryFetcher: CommentaryFetcher by lazy { CommentaryFetcher() }
    val sharedDirectory: File by lazy { File(app.applicationContext.filesDir, "shared").also { if (!it.exists()) it.mkdirs() } }
    val eventBus: EventSubject<Any> = EventSubject()
    private val viewState: ViewState by lazy { ViewState(app as android.app.Application) }
    /**
     * Guards the mark-read upload so that only one batch is sent at a time; markItemRead sets it
     * with compareAndSet.
     */
    val markingRead = AtomicBoolean(false)
    /**
     * Items waiting to be reported as read, keyed by item id, so marking the same item twice keeps
     * one entry.
     */
    val pendingReadItems: MutableMap<String, FeedItem> = ConcurrentHashMap()

    /**
     * Backing field of user; read and written only inside synchronized user getter and setUser.
     */
    private var currentUser: AppSettings? = null
    var udid: String? = null
        private set
    var tuuid: String? = null
        private set
    /**
     * Elapsed-realtime stamp set on each foreground and subtracted on background to report the
     * time spent.
     */
    private var sessionStartTime: Long = 0
    /**
     * Zero until the first fetch, so the first foreground fetches once elapsed time since boot
     * exceeds the configured interval.
     */
    private var lastMagazineFetchTime: Long = 0
    var readyFlag = false
    private var adsTrackingUnavailable = false
    private var layoutCount = 0
    private var cachedInstalledVersion: String? = null
    private var touch: TouchInfo? = null
    var currentActivity: Activity? = null
        private set
    /**
     * Setting a non-null value also stores it in lastMethod, which outlives the clearing of
     * navFrom on foreground and is sent once with the next exit event.
     */
    var navFrom: String? = null
        set(value) {
            field = value
            if (value != null) {
                lastMethod = value
            }
        }
    private var lastMethod: String? = null
    var currentUrl: String? = null

    var screenWidth = 0
        private set
    var screenHeight = 0
        private set
    var wholeDocumentDrawEnabled = false
        private set

    val context: Context
        get() = appContext

    val resources: Resources
        get() = appContext.resources

    val assets: AssetManager
        get() = appContext.assets

    val prefs: SharedPreferences
        get() = Prefs.main()

    val versionName: String
        get() = "4.2.86"

    val versionCode: Int
        get() = 5189

    val deviceType: String
        get() = if (isTablet) "apad" else "aphone"

    val osVersion: String
        get() = Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT

    val deviceModel: String
        get() = Build.MANUFACTURER + "," + Build.MODEL

    /**
     * Defaults to 1 when the counter was never stored.
     */
    val launchCount: Int
        get() = Prefs.main().getInt("launchCount", 1)

    val density: Float
        get() = resources.displayMetrics.density

    val isRtl: Boolean
        get() = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /** The briefing build (the boxer package) is the Briefing app. */
    fun isBriefing(): Boolean = isBoxer

    fun isBriefingPlus(): Boolean = isBoxer

    fun isBriefingMode(): Boolean = isBoxer

    /** Posting to magazines needs an account, and the Briefing app has no compose screen. */
    val isComposeEnabled: Boolean
        get() = user.isLoggedIn && !isBoxer

    val hidesTextSizeOption: Boolean
        get() = isBoxer

    /** Feeds are shown at a fixed width, centred, on tablets. */
    fun isFixedWidthLayout(): Boolean = isTablet

    val titleTypeface: Typeface
        get() = bold

    /** The face of titles drawn over a video. */
    val blendTitleTypeface: Typeface
        get() = black

    val prefetcher: Prefetcher by lazy { Prefetcher(appContext) }
    val sectionService: AppSettings
        get() = user
    val configService: ConfigSetting
        get() = ConfigManager.getSetting()
    val jiraClient: JiraClient by lazy { JiraClient(this) }
    val fleaClient: FleaClient by lazy { FleaClient(this) }

    /** Tells the screens that listen on [eventBus] to load their content again. */
    fun postRefreshEvent() {
        eventBus.post(Any())
    }

    /** Back is ignored while the user is touching the screen. */
    fun shouldIgnoreBackPress(): Boolean = isTouching()

    /** The localised title of a push setting, from the dynamic strings. */
    fun getPushSettingTitle(setting: String): String = getDynamicString(setting) ?: setting

    /**
     * Built lazily under the manager's lock: the uid saved in uid-prefs is used, or "0" (the guest
     * user) when none is saved, and the result is cached until setUser replaces it.
     */
    val user: AppSettings
        @Synchronized get() {
            var current = currentUser
            if (current == null) {
                val uid = uidPrefs().getString("uid", null)
                println("Uid is " + uid + ", udid is " + uidPrefs().getString("udid", null))
                current = AppSettings(uid ?: "0")
                currentUser = current
            }
            return current
        }

    /**
     * Network pausing is deferred by a config delay in seconds, with a separate value on Wi-Fi;
     * pauseNetworkIfBackground checks again at that time, so returning to the foreground before
     * the delay keeps the network running.
     */
    private fun onAppBackground(from: String) {
        val networkPause = if (networkManager.isWifi()) ConfigManager.getSetting().pauseNetworkAfterBackgroundedDelayWifi else ConfigManager.getSetting().pauseNetworkAfterBackgroundedDelay
        io.reactivex.Observable.timer(networkPause.toLong(), TimeUnit.SECONDS).subscribe { pauseNetworkIfBackground() }
        AppBackgroundHook.run()

        if (logger.isEnabled()) {
            Log.d(if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name(), "appBackground")
        }
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.app)
        val timeSpent = SystemClock.elapsedRealtime() - sessionStartTime
        // Only report a time spent between zero and twelve hours
        if (timeSpent < 43200000L && timeSpent >= 0L) {
            event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        } else {
            if (Logger.main.isEnabled()) {
                Log.w(Logger.tag(), "time_spent on exit event is too high/low to be accurate")
            }
            logNonFatal(IllegalStateException("Invalid time spent on app exit"))
        }
        event.set(UsageEvent.CommonEventData.nav_from, from)
        // lastMethod is sent with this exit event and then cleared, so each navFrom value reaches
        // at most one exit event.
        event.set(UsageEvent.CommonEventData.method, lastMethod)
        lastMethod = null
        event.submit()
        UsageSession.end()
    }

    /**
     * Resumes the network first so the work below can reach the server.
     */
    private fun onAppForeground(nameForUsage: String) {
        networkManager.resume()
        // Once the advertising id has been found unavailable, this whole block is skipped on later
        // foregrounds: no enter event is built and navFrom and currentUrl are left as they are.
        if (!adsTrackingUnavailable) {
            // navFrom and currentUrl are read and cleared here on the calling thread so the
            // background task sends this visit's values and the next foreground does not repeat
            // them.
            val from = navFrom
            navFrom = null
            val url = currentUrl
            currentUrl = null
            // The advertising id lookup blocks and Google Play services does not allow it on the
            // main thread, hence the background task.
            runInBackground(Runnable {
                val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
                event.set(UsageEvent.CommonEventData.target_id, nameForUsage)
                try {
                    val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
                    if (advertisingIdInfo == null) {
                        adsTrackingUnavailable = true
                    } else {
                        event.set("ads_tracking_id", advertisingIdInfo.id)
                        event.set("limit_ads_tracking", advertisingIdInfo.isLimitAdTrackingEnabled)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    adsTrackingUnavailable = true
                } catch (e: GooglePlayServicesRepairableException) {
                    adsTrackingUnavailable = true
                }
                if (from != null) {
                    event.set(UsageEvent.CommonEventData.nav_from, from)
                }
                event.set(UsageEvent.CommonEventData.url, url)
                event.submit()
            })
        }
        // Stamped after the enter event is queued; onAppBackground measures the session from this
        // point.
        sessionStartTime = SystemClock.elapsedRealtime()
        ForegroundWork.run()
        user.onForeground()
        fetchMagazinesIfNeeded()
        UserDataStore.sync().subscribe(IgnoreObserver())
    }

    private fun recordInstalledVersion(preferences: SharedPreferences) {
        if (!preferences.contains("installed_version") && "store" != "internal" && "store" != "store" && "store" != "play-beta") {
            val version = Format.format(bundleFormat, "store")
            preferences.edit().putString("installed_version", version).apply()
            clearInstalledVersion()
        }
    }

    /**
     * Skipped while the network manager is paused; otherwise every known remote file is asked to
     * refresh, iterating a copy of the map.
     */
    private fun refreshRemoteConfigs() {
        if (networkManager.isPaused()) {
            return
        }
        synchronized(remoteConfigs) {
            for ((_, remoteConfig) in remoteConfigs.toMap()) {
                remoteConfig.refresh()
            }
        }
    }

    private fun updateUdid(uuid: String?) {
        if (uuid != null) {
            AnalyticsIds.setDeviceId(uuid)
        }
        udid = uuid
    }

    /**
     * Gathers the activity ids of items that allow commentary, plus those of their cross-posts,
     * into a list and an id-to-item map the callback uses to match results back. Cross-posts are
     * only looked at when their parent item allows commentary, and a null or empty list sends
     * nothing.
     */
    private fun requestCommentary(items: List<FeedItem>?, isTocRefresh: Boolean, contentId: String?, callback: FollowSuggestionSource.CommentaryObserver?) {
        if (items != null && !items.isEmpty()) {
            val itemMap = HashMap<String, FeedItem>()
            val itemActivityIds = ArrayList<String>()
            for (info in items) {
                if (info.canFetchCommentary) {
                    val activityId = info.itemActivityId
                    if (activityId != null) {
                        itemMap[activityId] = info
                        itemActivityIds.add(activityId)
                    }

                    // A null crossPosts moves on to the next item; the parent's own id was already
                    // added above.
                    val crossPosts = info.crossPosts ?: continue
                    for (sourceInfo in crossPosts) {
                        if (sourceInfo.canFetchCommentary) {
                            val sourceActivityId = sourceInfo.itemActivityId ?: continue
                            itemMap[sourceActivityId] = sourceInfo
                            itemActivityIds.add(sourceActivityId)
                        }
                    }
                }
            }

            val fetchCommentaryCallback = FetchCommentaryCallback(itemMap, this, callback, itemActivityIds)
            // TOC refreshes send the content id along; the plain path sends only the ids.
            if (isTocRefresh) {
                feedFetcher.fetchTocCommentary(user, itemActivityIds, contentId, fetchCommentaryCallback)
            } else {
                feedFetcher.fetchCommentary(user, itemActivityIds, fetchCommentaryCallback)
            }
        }
    }

    /**
     * Divides pixels by the dots per inch on each axis and takes the hypotenuse. Example:
     * 1080x2340 px at 440 dpi gives 2.45 by 5.32 inches, about 5.86 inches diagonally.
     */
    private fun diagonalInches(metrics: DisplayMetrics): Float {
        val width = metrics.widthPixels / metrics.xdpi
        val height = metrics.heightPixels / metrics.ydpi
        return Math.sqrt((width * width + height * height).toDouble()).toFloat()
    }

    private fun fetchMagazinesIfNeeded() {
        val now = SystemClock.elapsedRealtime()
        // The config interval is in seconds and converted to milliseconds to compare with
        // elapsedRealtime.
        val interval = ConfigManager.getSetting().magazineFetchInterval * 1000
        if (now - lastMagazineFetchTime > interval) {
            // This gets called every time a user brings the app back from background
            user.refreshMagazines()
            lastMagazineFetchTime = now
        }
    }

    /**
     * Builds a one-line text such as
     * "size=normal,5.86,1080x2340,density=440,440.0x440.0,densityDpi=440,density=2.75,scaledDensity=2.75";
     * size classes and density buckets not in the tables are printed as their raw numbers.
     */
    private fun describeDisplay(metrics: DisplayMetrics): String {
        val inches = diagonalInches(metrics)
        // The low four bits of screenLayout are the platform's screen size class.
        val size = when (resources.configuration.screenLayout and 0xf) {
            1 -> "small"
            2 -> "normal"
            3 -> "large"
            4 -> "xlarge"
            else -> (resources.configuration.screenLayout and 0xf).toString()
        }
        val density = when (val densityDpi = metrics.densityDpi) {
            120 -> "low"
            160 -> "medium"
            213 -> "tv"
            240 -> "high"
            320 -> "xhigh"
            else -> densityDpi.toString()
        }
        return "size=" + size + "," + inches + "," + metrics.widthPixels + "x" + metrics.heightPixels + ",density=" + density + "," +
                metrics.xdpi + "x" + metrics.ydpi + ",densityDpi=" + metrics.densityDpi + ",density=" +
                metrics.density + ",scaledDensity=" + metrics.scaledDensity
    }

    /**
     * Two keys are compared separately: the version name alone, and name plus code such as
     * "4.2.86.5189", so a new build of the same version name only triggers the minor change.
     */
    private fun checkVersionChange() {
        val lastVersion = versionName
        if (lastVersion != Prefs.main().getString("lastLaunchedVersion", null)) {
            onVersionChanged(lastVersion)
        }
        val lastMinorVersion = versionName + "." + versionCode
        if (lastMinorVersion != Prefs.main().getString("lastLaunchedMinorVersion", null)) {
            onMinorVersionChanged(lastMinorVersion)
        }
    }

    /**
     * Resets the update alert counter so alerts can be shown again for the new build.
     */
    private fun onMinorVersionChanged(lastMinorVersion: String) {
        prefs.edit().putInt("update_alert_count", 0).putString("lastLaunchedMinorVersion", lastMinorVersion).apply()
    }

    /**
     * Restarts the per-version launch counter at 1 and, when config asks, re-registers the push
     * token.
     */
    private fun onVersionChanged(lastVersion: String) {
        prefs.edit().putString("lastLaunchedVersion", lastVersion).putInt("currentVersionLaunchCount", 1).apply()
        if (ConfigManager.getSetting().reregisterFcmTokenOnNewAppVersion) {
            PushManager.reregister(false)
        }
    }

    private fun uidPrefs(): SharedPreferences {
        return app.getSharedPreferences("uid-prefs", Context.MODE_PRIVATE)
    }

    /**
     * Synchronized so that concurrent transactions share one open helper call; when the writable
     * database cannot be opened, a read-only one is returned.
     */
    @Synchronized
    private fun database(): SQLiteDatabase {
        return try {
            sqLiteHelper.writableDatabase
        } catch (e: Exception) {
            sqLiteHelper.readableDatabase
        }
    }

    /**
     * Used for the cpufreq files in getSystemInfo; any failure to open or read, including an empty
     * file, returns "unknown".
     */
    private fun readFirstLine(path: String): String {
        val reader: FileReader
        val br: BufferedReader
        val line: String
        try {
            reader = FileReader(path)
            br = BufferedReader(reader)
            // An empty file makes readLine return null, which fails the non-null check, closes
            // the reader and yields "unknown".
            line = try { br.readLine()!! } catch (e: Exception) { br.close(); throw e }
        } catch (e: Exception) {
            return "unknown"
        }
        // Close failures are ignored once a line was read; the line is still returned.
        return try {
            br.close()
            reader.close()
            line
        } catch (e: Exception) {
            line
        }
    }

    private fun registerReceiver(action: String, receiver: BroadcastReceiver) {
        val filter = IntentFilter()
        filter.addAction(action)
        app.registerReceiver(receiver, filter)
    }

    /**
     * Unlike refreshRemoteConfigs this runs even while the network is paused, and asks each file
     * to reload rather than refresh.
     */
    private fun reloadRemoteConfigs() {
        synchronized(remoteConfigs) {
            for ((_, remoteConfig) in remoteConfigs.toMap()) {
                remoteConfig.reload()
            }
        }
    }

    /**
     * Must run after currentUser is set, since it reads user.uid. resetToGuestUser clears tuuid
     * before calling setUser so that a new one is generated here.
     */
    private fun saveIdentifiers() {
        val globalPrefs = uidPrefs()
        // A new TUUID is needed when none exists yet or when a logged-in user switches back to the guest user
        if (tuuid == null || ("0" == user.uid && "0" != globalPrefs.getString("uid", null))) {
            tuuid = UUID.randomUUID().toString()
            if (Logger.main.isEnabled()) {
                Log.d(Logger.tag(), "generating a new TUUID: " + tuuid)
            }
        }

        val lastSavedUid = globalPrefs.getString("uid", null)
        val lastSavedUdid = globalPrefs.getString("udid", null)
        val lastSavedTuuid = globalPrefs.getString("tuuid", null)
        // Writes only when any of the three saved values is missing or differs, avoiding a
        // preferences write on every user refresh.
        if (lastSavedUid == null || lastSavedUid != user.uid || lastSavedUdid == null || lastSavedUdid != udid
                || lastSavedTuuid == null || lastSavedTuuid != tuuid) {
            globalPrefs.edit().putString("uid", user.uid).putString("udid", udid).putString("tuuid", tuuid).apply()
        }
        if (logger.isEnabled()) {
            Log.d(if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name(),
                    "saved uid=" + globalPrefs.getString("uid", null) + " udid=" + globalPrefs.getString("udid", null) + " tuuid=" + globalPrefs.getString("tuuid", null))
        }
    }

    /**
     * Runs from the timer set in onAppBackground; pausing only happens if no activity is in the
     * foreground by then.
     */
    @Synchronized
    private fun pauseNetworkIfBackground() {
        if (!ActivityTracker.isAppInForeground()) {
            if (logger.isEnabled()) {
                Log.d(if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name(), "last")
            }
            networkManager.pause()
        }
    }

    private fun loadDynamicStrings() {
        // Registers the observer and starts a refresh; a loaded file is saved on a background task
        // by DynamicStringsSaver with this manager, so parsing stays off the delivering thread.
        loadRemoteConfig("dynamicStrings.json", object : RemoteFile.Observer {
            override fun onFailure(msg: String) {
                val log = logger
                if (log.isEnabled()) {
                    Log.w(if (log === Logger.main) Logger.tag() else Logger.tag() + ": " + log.name(), "fail loading dynamicStrings: $msg")
                }
            }

            override fun onFileLoaded(name: String, data: ByteArray, isUpdate: Boolean) {
                runInBackground(DynamicStringsSaver(this@FlipboardManager, name, isUpdate, data))
            }
        })
    }

    private fun loadTrendingSearches() {
        loadRemoteConfig("trendingSearches.json", object : RemoteFile.Observer {
            override fun onFailure(msg: String) {
                val log = logger
                if (log.isEnabled()) {
                    Log.w(if (log === Logger.main) Logger.tag() else Logger.tag() + ": " + log.name(), "fail loading trendingSearches: $msg")
                }
            }

            // A file that parses to null clears the list to empty rather than keeping the old
            // searches.
            override fun onFileLoaded(name: String, data: ByteArray, isUpdate: Boolean) {
                val searches: List<String>? = JsonUtils.parseList(data, TrendingSearchParser())
                trendingSearches = searches ?: emptyList()
            }
        })
    }

    fun onActivityStarted(activity: Activity) {
        ActivityTracker.activityStarted(activity)
    }

    /**
     * A null key gives null. Before any overrides are loaded, or after onLocaleChanged clears
     * them, the key itself is returned; with overrides present, the lookup passes null as its
     * default.
     */
    fun getDynamicString(key: String?): String? {
        if (key == null) {
            return null
        }
        val map = stringOverrides ?: return key
        return Utils.getString(map, key, null)
    }

    /**
     * Only clears currentActivity when it is the stopping activity, so a stop arriving after
     * another activity resumed leaves the newer one in place.
     */
    fun onActivityStopped(activity: Activity) {
        if (activity == currentActivity) {
            currentActivity = null
        }
        ActivityTracker.activityStopped(activity)
    }

    /**
     * After setUser, user is the new AppSettings, so the refresh, sync and observer all apply to
     * it. The caller's observer hears SUCCEEDED on either sync success or sync failure.
     */
    fun onUserLoggedIn(userInfo: UserInfo, observer: Observer<FlipboardManager, NetworkResult, Any?>) {
        val newUser = AppSettings(userInfo.userid)
        newUser.setServices(userInfo.myServices)
        setUser(newUser)

        user.refreshMagazines()
        UserDataStore.sync().subscribe(IgnoreObserver())
        user.addObserver(object : Observer<AppSettings, AppSettings.Message, Any?> {
            override fun onEvent(sender: AppSettings, message: AppSettings.Message, data: Any?) {
                if (message == AppSettings.Message.SYNC_FAILED || message == AppSettings.Message.SYNC_SUCCEEDED) {
                    observer.onEvent(this@FlipboardManager, NetworkResult.SUCCEEDED, null)
                }
            }
        })
    }

    fun setCurrentTouch(currentTouch: TouchInfo) {
        touch = currentTouch
    }

    /**
     * The server session is invalidated only for a logged-in user when the feature setting asks
     * for it; this runs before the reset to the guest, while uid still reflects the account.
     */
    fun logout(activity: Activity?) {
        if (FeatureSettings.get().invalidateSessionWhenUserLogsOut && user.uid != "0") {
            flapClient.client.logout().subscribeOnIo().subscribe(IgnoreObserver())
        }
        setFirstLaunchPending()
        activity?.finish()
        // The quit broadcast is sent before the reset so that listening screens close while the
        // old user is still current.
        sendQuitBroadcast()
        resetToGuestUser()
        AppEvents.bus().post(LogoutEvent(false))
    }

    fun updateDynamicStrings(map: Map<String, Any>?) {
        stringOverrides = map
    }

    /**
     * Same steps as logout, but the first-launch flag is set after the reset, and a fresh launch
     * intent is started except in the boxer build. The finished activity, when given, still serves
     * as the context for the intent.
     */
    fun logoutAndRelaunch(activity: Activity?) {
        if (FeatureSettings.get().invalidateSessionWhenUserLogsOut && user.uid != "0") {
            flapClient.client.logout().subscribeOnIo().subscribe(IgnoreObserver())
        }
        activity?.finish()
        sendQuitBroadcast()
        resetToGuestUser()
        setFirstLaunchPending()
        if (!isBoxer) {
            val intent = LaunchIntent.create(activity ?: app)
            app.startActivity(intent)
        }
        AppEvents.bus().post(LogoutEvent(true))
    }

    /**
     * Marks each unread item locally and queues it, then makes one flush call for the section if
     * anything was newly marked.
     */
    fun markItemsRead(section: Section, items: List<FeedItem>) {
        var dirty = false
        for (feedItem in items.filter { !it.isRead }) {
            markItemRead(section, feedItem)
            dirty = true
        }
        if (dirty) {
            markItemRead(section, null)
        }
    }

    fun isLargeLayout(): Boolean {
        return isTablet || LayoutPreferences.tabletLayout.isEnabled()
    }

    /**
     * Works in two modes. With an item, it marks the item read and queues it by id, sending
     * nothing. With a null item, it sends the whole queue for the section, provided the queue is
     * not empty, the network is connected and not mobile-restricted, and no other batch holds
     * markingRead.
     */
    fun markItemRead(section: Section?, item: FeedItem?) {
        if (item != null) {
            if (item.canRead && !item.isRead) {
                item.isRead = true
                val id = item.id
                if (id != null) {
                    pendingReadItems[id] = item
                }
            }
            return
        }
        if (section == null) {
            return
        }
        if (pendingReadItems.isEmpty()) {
            return
        }
        if (!networkManager.isConnected()) {
            return
        }
        if (networkManager.isMobileRestricted()) {
            return
        }
        if (!markingRead.compareAndSet(false, true)) {
            if (logger.isEnabled()) {
                Log.i(if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name(), "letting somebody else mark as read!")
            }
            return
        }
        // The batch is a snapshot of the queue, so items queued after this point wait for a later
        // flush.
        val items = ArrayList(pendingReadItems.values)
        FlipboardManager.instance.feedFetcher.markRead(user, section.sectionId(), section.remoteId(), items, MarkReadCallback(items, this, section))
    }

    /**
     * Config gives seconds; zero or a negative value falls back to 3600000 ms, one hour. Example:
     * 1800 gives 1800000 ms.
     */
    fun getBackgroundRefetchInterval(): Long {
        val duration = ConfigManager.getSetting().refetchSectionsAndConfigJSONBackgroundDuration
        return if (duration <= 0L) 3600000L else duration * 1000
    }

    fun notifyUserUpdated() {
        AppSettings.events.post(UserStateUpdated(user))
    }

    fun clearInstalledVersion() {
        cachedInstalledVersion = null
    }

    /**
     * Logs and reports the reset, then logs out and relaunches on the UI thread, since that path
     * finishes activities and starts one.
     */
    fun onUserResetByFlap() {
        if (logger.isEnabled()) {
            Log.w(if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name(), "User reset by flap")
        }
        logNonFatal(IllegalStateException("User reset by flap"))
        runOnUiThread(Runnable { logoutAndRelaunch(null) })
    }

    /**
     * Passing the instance already held only re-announces it to push. Passing another user with a
     * different uid releases the old one, or deletes its data 500 ms later on a background task
     * when it needs cleanup, and clears the user data store.
     */
    @Synchronized
    fun setUser(user: AppSettings) {
        if (currentUser === user) {
            if (logger.isEnabled()) {
                Log.i(if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name(), "User uid changed: $user")
            }
            PushManager.onUserChanged(user, null)
        } else {
            if (logger.isEnabled()) {
                Log.i(if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name(), "Switching user from " + currentUser + " to " + user)
            }
            val oldUser = currentUser
            // A null old user counts as matching, so the first user set in a process neither
            // releases nor deletes anything and push gets no previous user.
            val matchUids = oldUser == null || oldUser.uid == user.uid

            if (!matchUids && oldUser != null) {
                if (!oldUser.needsCleanup()) {
                    oldUser.release()
                } else {
                    runDelayedInBackground(500L, Runnable { deleteUserData(oldUser) })
                }
                UserDataStore.clear()
            }

            currentUser = user
            PushManager.onUserChanged(user, if (!matchUids) oldUser else null)
        }
        // Every path ends by pushing the uid to crash reports, the Button SDK and analytics,
        // saving identifiers and refreshing tracking and user state, so those always follow the
        // current user.
        FirebaseCrashlytics.getInstance().setCustomKey("uid", user.uid)
        Button.user().setIdentifier(user.uid)
        AnalyticsIds.setUserId(user.uid)
        saveIdentifiers()
        TrackingState.refresh(true)
        user.refreshState()
        UserScopedState.instance.clear()
    }

    /**
     * Also updates home screen shortcuts, which depend on whether first launch is pending.
     */
    fun setFirstLaunchDone() {
        prefs.edit().putBoolean("do_first_launch", false).apply()
        HomeShortcuts.update()
    }

    /**
     * Orientation value 1 is the platform's portrait constant.
     */
    fun isPhonePortrait(): Boolean {
        return !isTablet && resources.configuration.orientation == 1
    }

    fun getDrawable(id: Int): Drawable? {
        return ResourcesCompat.getDrawable(resources, id, null)
    }

    fun homeActivityClass(): Class<out FlipboardActivity> {
        return if (isTablet) TabletTocActivity::class.java else HomeCarouselActivity::class.java
    }

    /**
     * Expected to be called once after construction, from the Application; it wires activity
     * events, checks the device, loads identifiers and remote config, and starts push for the
     * current user.
     */
    fun initialize() {
        // One manager follows the app's activities: the one made before (a test host makes one
        // per test) stops following them.
        activityEvents?.dispose()
        // Background and foreground events are turned into breadcrumbs for crash info and into the
        // onAppBackground and onAppForeground calls. The usage name is the activity's pageName, or
        // "chrome_custom_tab" when the event's activity is not an app activity.
        activityEvents = ActivityTracker.events().subscribe { event ->
            val usageName = (event.activity() as? FlipboardActivity)?.pageName ?: "chrome_custom_tab"
            if (event is ActivityTracker.Event.Background) {
                crashInfo.breadcrumbs.add("bg")
                onAppBackground(usageName)
                com.mattprecious.telescope.TelescopeLayout.cleanUp(appContext)
            } else if (event is ActivityTracker.Event.Foreground) {
                // The foreground breadcrumb includes the navFrom value before onAppForeground
                // clears it, for example "fg_widget".
                val breadcrumb = navFrom?.let { "fg_$it" } ?: "fg"
                crashInfo.breadcrumbs.add(breadcrumb)
                onAppForeground(usageName)
                TrackingState.refresh(false)
            }
        }
        Logger.initialize()
        recordInstalledVersion(Prefs.main())

        if (tracingEnabled) {
            postDelayed(10000L, Runnable {
                Debug.stopMethodTracing()
                Toast.makeText(appContext, "Trace done!", Toast.LENGTH_LONG).show()
            })
        }

        if ("store" == "play-beta") {
            Prefs.main().edit().putBoolean("was_ever_external_beta", true).apply()
        }

        // Small screen size class; such devices are marked as not fit for the app.
        if (resources.configuration.screenLayout and 0xf == 1) {
            if (Logger.main.isEnabled()) {
                Log.w(Logger.tag(), "screen size too small")
            }
            isScreenSizeOk = false
        }

        // 33554432 bytes is 32 MB; heaps below that are also marked as not fit.
        if (Runtime.getRuntime().maxMemory() < 33554432L) {
            if (Logger.main.isEnabled()) {
                Log.w(Logger.tag(), "heap size too small: " + Runtime.getRuntime().maxMemory() / 1048576 + " MB")
            }
            isScreenSizeOk = false
        }
        // Written only once, on the first launch that finds no stored time.
        if (Prefs.main().getLong("firstLaunchTime", 0L) == 0L) {
            Prefs.main().edit().putLong("firstLaunchTime", System.currentTimeMillis()).apply()
        }

        val metrics = resources.displayMetrics
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels

        checkVersionChange()

        // Whole-document drawing is turned on only when the experiment does not require an account
        // or an active account exists, and the experiment is not disabled. The platform only
        // honours this call before any WebView is created, which is why it sits here at startup.
        val enableWholeDocumentDraw = !WholeDocumentDraw.requiresAccount() || user.accounts.values.any { it.isActive() }
        if (enableWholeDocumentDraw && !WholeDocumentDraw.isDisabled()) {
            try {
                WebView.enableSlowWholeDocumentDraw()
                wholeDocumentDrawEnabled = true
            } catch (e: Exception) {
                val debugLogger = Logger.debugLogger()
                if (debugLogger.isEnabled()) {
                    Log.d(if (debugLogger === Logger.main) Logger.tag() else Logger.tag() + ": " + debugLogger.name(), "WebView.enableSlowWholeDocumentDraw() failed", e)
                }
            }
        }

        com.flipboard.goldengate.c_2.setJsonSerializer(JsonSerializerFactory())
        FlipUtil.handler = FlippingDefault()

        // Every network event is logged, and each connection refreshes user state and remote
        // config files.
        networkManager.events().subscribeOnIo()
                .doOnNext { event ->
                    if (logger.isEnabled()) {
                        Log.i(if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name(), "network $event")
                    }
                }
                .filter { event -> event is NetworkConnected }
                .subscribe {
                    user.onNetworkConnected()
                    refreshRemoteConfigs()
                }

        val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
        val uidPreferences = uidPrefs()
        // updateUdid also hands the id to analytics whenever it is non-null.
        updateUdid(uidPreferences.getString("udid", null))
        // A missing tuuid gets a random one that is kept in memory only, until saveIdentifiers
        // writes it.
        tuuid = uidPreferences.getString("tuuid", UUID.randomUUID().toString())

        val savedUdid = udid
        // A known bad udid that several devices reported; replace it with one derived from the device
        if (savedUdid != null && savedUdid == "41e29575c7361b2924f701502ca6d932b45b9e51") {
            // The replacement is a hash of the device id and is saved at once so later launches
            // load it.
            updateUdid(Utils.hash(AndroidUtil.deviceId(app.applicationContext)))
            uidPreferences.edit().putString("udid", udid).apply()
            if (Logger.main.isEnabled()) {
                Log.w(Logger.tag(), "invalid udid detected, resetting to " + udid)
            }
            firebaseCrashlytics.log("Invalid udid")
        }

        // With no saved udid, one is derived the same way but only saved by saveIdentifiers.
        if (udid == null) {
            updateUdid(Utils.hash(AndroidUtil.deviceId(app.applicationContext)))
        }

        udid?.let { firebaseCrashlytics.setCustomKey("udid", it) }

        val webviewPackageInfo = WebViewCompat.getCurrentWebViewPackage(appContext)
        if (webviewPackageInfo != null) {
            firebaseCrashlytics.setCustomKey("webview_version_name", webviewPackageInfo.versionName)
            // longVersionCode exists from API 28; older releases report the int versionCode.
            if (Build.VERSION.SDK_INT >= 28) {
                firebaseCrashlytics.setCustomKey("webview_version_code", webviewPackageInfo.longVersionCode)
            } else {
                firebaseCrashlytics.setCustomKey("webview_version_code", webviewPackageInfo.versionCode)
            }
        }

        ExperimentStore.load(prefs)

        AndroidUtil.displayMetrics = app.resources.displayMetrics
        loadDynamicStrings()

        // First refresh one minute after start, then every five minutes; each one is skipped while
        // the network is paused.
        io.reactivex.Observable.interval(1L, 5L, TimeUnit.MINUTES).subscribe { refreshRemoteConfigs() }

        // An empty observable completes right away, so this block simply runs once on the
        // background scheduler: it touches ConfigServices, starts the trending searches load and
        // deletes the old cookies file.
        io.reactivex.Observable.empty<Any>().subscribeOnIo().doOnComplete {
            ConfigServices
            loadTrendingSearches()
            try {
                File(appContext.filesDir, "cookies").delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.subscribe()

        // A locale change clears dynamic strings and reloads every remote file in onLocaleChanged.
        registerReceiver("android.intent.action.LOCALE_CHANGED", object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (logger.isEnabled()) {
                    Log.i(if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name(), "Received locale changed notification in FlipboardManager")
                }
                onLocaleChanged()
            }
        })

        val screenFilter = IntentFilter("android.intent.action.SCREEN_ON")
        screenFilter.addAction("android.intent.action.SCREEN_OFF")
        screenFilter.addAction("android.intent.action.USER_PRESENT")

        // Cached once per manager from the template registry.
        if (layoutCount == 0) {
            layoutCount = Layouts.templates.size
        }

        // Each config update re-applies notification defaults for a loaded user, so settings added
        // by config show up in the user's map.
        ConfigManager.getInstance().settingUpdates().doOnNext { setting ->
            if (user.isLoaded()) {
                updateNotificationSettings(user)
            }
            currentActivity
        }.subscribe()

        PushManager.start(user)
    }

    /**
     * Empty names and unknown services return false; otherwise the service's roadblock flag is
     * returned.
     */
    fun showsRoadblockEverywhere(serviceName: String): Boolean {
        if (TextUtils.isEmpty(serviceName)) {
            return false
        }
        val service = ConfigServices.servicesById()[serviceName]
        return service != null && service.meteringShowRoadblockViewsEverywhere
    }

    /**
     * Also updates home screen shortcuts; isFirstLaunch reads this flag and defaults to true when
     * it was never written.
     */
    fun setFirstLaunchPending() {
        prefs.edit().putBoolean("do_first_launch", true).apply()
        HomeShortcuts.update()
    }

    fun homeScreen(): HomeScreen {
        return if (isTablet) HomeScreen.TOC else HomeScreen.HOME_CAROUSEL
    }

    /**
     * isScrolling, isFlinging and isTouching read the last TouchInfo given to setCurrentTouch and
     * are false before any touch was recorded.
     */
    fun isScrolling(): Boolean {
        val currentTouch = touch
        return currentTouch != null && currentTouch.isScrolling()
    }

    fun fetchCommentary(feedItems: List<FeedItem>, callback: FollowSuggestionSource.CommentaryObserver?) {
        requestCommentary(feedItems, false, null, callback)
    }

    fun isFlinging(): Boolean {
        val currentTouch = touch
        return currentTouch != null && currentTouch.isFlinging()
    }

    fun isTouching(): Boolean {
        val currentTouch = touch
        return currentTouch != null && currentTouch.isDown
    }

    /**
     * Placeholders and sections already fetching are skipped; the rest are refreshed when they
     * were never updated or need metadata they do not have. An empty result is still handed to the
     * refresher.
     */
    fun refreshSectionsIfNeeded(potentialSections: List<Section>) {
        val sections = ArrayList<Section>()
        for (section in potentialSections) {
            if (!section.isPlaceholder()) {
                val neverUpdated = section.lastUpdated() == null
                val missingMeta = section.needsMeta() && section.meta() == null
                if (!section.isFetching() && (neverUpdated || missingMeta)) {
                    sections.add(section)
                }
            }
        }
        SectionRefresher.refreshSections(sections, true, false, 0)
    }

    /**
     * Case-insensitive match over all templates, not only those picked for this screen size; null
     * when no name matches.
     */
    fun findPageTemplate(name: String): SectionPageTemplate? {
        return SectionTemplates.all().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }

    fun getDisplayInfo(): String {
        return describeDisplay(resources.displayMetrics)
    }

    /**
     * Blocks the calling thread for up to 20 seconds while config.json is force-updated. The
     * network is resumed for the fetch and paused again only if it had been paused and the app is
     * still in the background; an interrupt ends the wait early and returns whatever config is
     * current.
     */
    fun fetchConfig(): ConfigSetting {
        val wasPaused = networkManager.isPaused()
        networkManager.resume()
        val configFile = getRemoteConfig("config.json")
        configFile.forceUpdate()
        try {
            configFile.waitForLoad(20000L)
        } catch (e: InterruptedException) {
            if (Logger.main.isEnabled()) {
                Log.w(Logger.tag(), "config fetch interrupted", e)
            }
        }
        if (wasPaused && !ActivityTracker.isAppInForeground()) {
            networkManager.pause()
        }
        return ConfigManager.getSetting()
    }

    fun isFirstLaunch(): Boolean {
        return prefs.getBoolean("do_first_launch", true)
    }

    /**
     * Cached after the first read; a debug build with no stored value reports "unknownBundle".
     * clearInstalledVersion drops the cache so the next call reads preferences again.
     */
    fun getInstalledVersion(): String? {
        if (cachedInstalledVersion == null) {
            cachedInstalledVersion = prefs.getString("installed_version", null)
        }
        if (cachedInstalledVersion == null && AndroidUtil.isDebugBuild(appContext)) {
            cachedInstalledVersion = "unknownBundle"
        }
        return cachedInstalledVersion
    }

    /**
     * Adds any push setting named in config that the user does not have yet. New entries take
     * their default, unless the user already has any setting enabled, in which case they are added
     * as off. Example: current {a=true} and config [a, b] with default true gives b=false; current
     * {a=false} gives b=true.
     */
    fun updateNotificationSettings(user: AppSettings?) {
        if (user == null) {
            return
        }
        val settingNames = ConfigManager.getSetting().pushNotificationSettings
        val defaults: Map<String, Boolean> = ConfigManager.getSetting().pushNotificationSettingsDefaults ?: ArrayMap()
        val settings = ArrayList<Pair<String, Boolean>>(settingNames?.size ?: 0)
        if (settingNames != null) {
            for (settingName in settingNames) {
                settings.add(Pair(settingName, Utils.getBoolean(defaults, settingName, true)))
            }
        }
        val current: MutableMap<String, Boolean> = user.notificationSettings() ?: ArrayMap()
        var anyEnabled = false
        for (enabled in current.values) {
            anyEnabled = anyEnabled or enabled
            if (anyEnabled) {
                break
            }
        }
        var changed = false
        for ((settingName, defaultValue) in settings) {
            // Existing entries are never changed here, so a user's own choices survive config
            // updates.
            if (!current.containsKey(settingName)) {
                current[settingName] = !anyEnabled && defaultValue
                changed = true
            }
        }
        if (changed) {
            user.setNotificationSettings(current)
        }
    }

    fun fetchCommentaryForIds(ids: List<String>, onFetchSuccess: (CommentaryResult) -> Unit) {
        commentaryFetcher.fetch(ids, onFetchSuccess)
    }

    fun getSections(): List<Section> {
        return user.sections
    }

    /**
     * An empty or null username is sent as null, with the last argument telling the server that no
     * username change is included. On each response the user's services and magazines are replaced
     * and a state update is posted.
     */
    fun updateUserProfile(profileName: String?, profileDescription: String?, profileImage: String?, username: String?): io.reactivex.Observable<UserInfo> {
        val usernameOrNull = if (TextUtils.isEmpty(username)) null else username
        return flapClient.client.updateUserProfile(profileName, profileDescription, profileImage, usernameOrNull, usernameOrNull == null)
                .subscribeOnIo()
                .doOnNext { info ->
                    user.setServices(info.myServices)
                    user.setMagazines(info.magazines)
                    AppSettings.events.post(UserStateUpdated(user))
                }
    }

    /**
     * Clearing the overrides makes getDynamicString return raw keys until the reloaded strings
     * arrive; the empty event asks listening screens to reload.
     */
    fun onLocaleChanged() {
        stringOverrides = null
        reloadRemoteConfigs()
        eventBus.post(Any())
        user.refreshState()
    }

    /**
     * A LinkedHashSet keeps the user's sections first and drops sections that also appear in the
     * store's list for the service.
     */
    fun refreshServiceSections(service: String) {
        val collectedSections = LinkedHashSet<Section>()
        collectedSections.addAll(getSections().filter { it.service() == service })
        collectedSections.addAll(UserDataStore.sectionsForService(service))
        SectionRefresher.refreshSections(collectedSections, false, false)
    }

    fun runInTransaction(table: String, handler: DatabaseHandler) {
        runInTransaction(table, false, handler)
    }

    /**
     * Memory is used and max for this process, disk is used and total for /data, and the three
     * cpufreq values come from the first CPU's files.
     */
    fun getSystemInfo(): String {
        val fs = StatFs("/data")
        val blockSize = fs.blockSizeLong
        val totalBytes = fs.blockCountLong * blockSize
        val usedBytes = totalBytes - fs.freeBlocksLong * blockSize
        val runtime = Runtime.getRuntime()
        return "cpus=" + runtime.availableProcessors() + ",mem=" +
                Utils.formatBytes(runtime.totalMemory() - runtime.freeMemory()) + "/" + Utils.formatBytes(runtime.maxMemory()) +
                ",disk=" + Utils.formatBytes(usedBytes) + "/" + Utils.formatBytes(totalBytes) + ",cpufreq(min,max,cur)=" +
                readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq") + "," +
                readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq") + "," +
                readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq")
    }

    // Encodes up to four dot-separated parts, each weighted by a power of 1000
    fun versionToLong(verStr: String): Long {
        // Everything from the first character that is neither a digit nor a dot is dropped, and
        // missing parts count as zero. Example: "4.2.86-beta" becomes "4.2.86", giving 4000000000
        // + 2000000 + 86000 = 4002086000. A part of 1000 or more spills into the next position.
        val cleaned = Regex("[^0-9.].*$").replace(verStr, "")
        val tokenizer = StringTokenizer(cleaned, ".")
        var value = 0L
        var exponent = 3
        while (tokenizer.hasMoreTokens() && exponent >= 0) {
            value += tokenizer.nextToken().toInt().toLong() * Math.pow(1000.0, exponent.toDouble()).toLong()
            exponent--
        }
        return value
    }

    /**
     * The main-thread check only logs an error; the transaction still runs. The handler gets the
     * database and table before run(), the transaction commits only if run() returns normally, and
     * done() is called after it ends either way. SQLite exceptions are logged and swallowed; other
     * exceptions reach the caller.
     */
    fun runInTransaction(table: String, allowMainThread: Boolean, handler: DatabaseHandler) {
        if (!allowMainThread && isUiThread()) {
            val message = "Database table $table is being accessed on the main thread when it shouldn't be"
            if (logger.isEnabled()) {
                Log.e(if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name(), message)
            }
        }
        try {
            val db = database()
            handler.db = db
            handler.table = table
            db.beginTransaction()
            try {
                handler.run()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                handler.done()
            }
        } catch (e: SQLiteException) {
            Logger.debugLogger().logException(e)
        }
    }

    /**
     * The runnable runs when the observable is subscribed on subscribeOnIo's scheduler; disposing
     * the returned handle before then skips it.
     */
    fun runInBackground(r: Runnable): io.reactivex.disposables.Disposable {
        return io.reactivex.Observable.just(r).subscribeOnIo().subscribe { it.run() }
    }

    /**
     * Returns the one RemoteFile per name, creating and registering it on first request without
     * starting a load.
     */
    fun getRemoteConfig(remote: String): RemoteFile {
        return synchronized(remoteConfigs) {
            remoteConfigs[remote] ?: RemoteFile(remote).also { remoteConfigs[remote] = it }
        }
    }

    fun runInBackground(function: () -> Unit): io.reactivex.disposables.Disposable {
        return io.reactivex.Observable.just(function).subscribeOnIo().subscribe { it() }
    }

    /**
     * Same get-or-create as getRemoteConfig, then adds the observer and asks for a refresh outside
     * the lock, so each call triggers a refresh even for a known file.
     */
    fun loadRemoteConfig(remote: String, observer: RemoteFile.Observer?): RemoteFile {
        val remoteConfig = synchronized(remoteConfigs) {
            remoteConfigs[remote] ?: RemoteFile(remote).also { remoteConfigs[remote] = it }
        }
        if (observer != null) {
            remoteConfig.addObserver(observer)
        }
        remoteConfig.refresh()
        return remoteConfig
    }

    /**
     * Unknown names fall back to the normal face.
     */
    fun getTypeface(fontName: String): Typeface {
        return when (fontName) {
            "normalBold" -> normalBold
            "medium" -> medium
            "boldSerif" -> boldSerif
            "normalSerif" -> normalSerif
            "bold" -> bold
            "black" -> black
            "mediumCondensed" -> mediumCondensed
            "light" -> light
            else -> normal
        }
    }

    /**
     * The empty observable completes after the delay, so the runnable runs once on a background
     * thread; disposing the handle before then cancels it.
     */
    fun runDelayedInBackground(delay: Long, r: Runnable): io.reactivex.disposables.Disposable {
        return io.reactivex.Observable.empty<Any>().subscribeOnIo().delay(delay, TimeUnit.MILLISECONDS).doOnComplete { r.run() }.subscribe()
    }

    /**
     * The type only matters for medium (condensed), bold (serif) and unknown weights (serif);
     * black and light ignore it.
     */
    fun getTypeface(fontWeight: String, fontType: String): Typeface {
        return when (fontWeight) {
            "medium" -> if (fontType == "condensed") mediumCondensed else medium
            "bold" -> if (fontType == "serif") boldSerif else bold
            "black" -> black
            "light" -> light
            else -> if (fontType == "serif") normalSerif else normal
        }
    }

    fun runDelayedInBackground(delay: Long, function: () -> Unit): io.reactivex.disposables.Disposable {
        return io.reactivex.Observable.empty<Any>().subscribeOnIo().delay(delay, TimeUnit.MILLISECONDS).doOnComplete { function() }.subscribe()
    }

    /**
     * Null passes through as null; anything else is resolved by the follow suggestion source
     * against the current user.
     */
    fun resolveForUser(value: String?): String? {
        return if (value == null) null else feedFetcher.resolve(value, user)
    }

    fun postDelayed(r: Runnable, delay: Long): Boolean {
        return handler.postDelayed(r, delay)
    }

    /**
     * A null id is logged and treated as "flipboard". An unknown id yields a new ConfigService
     * carrying only that id, which is not stored, so each call builds another.
     */
    fun getConfigService(id: String?): ConfigService {
        if (id == null) {
            if (logger.isEnabled()) {
                Log.w(if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name(), "null service provided for getConfigService")
            }
        }
        val serviceId = id ?: "flipboard"
        var service = ConfigServices.servicesById()[serviceId]
        if (service == null) {
            service = ConfigService()
            service.id = serviceId
        }
        return service
    }

    fun post(r: Runnable): Boolean {
        return handler.post(r)
    }

    /**
     * Looks up by exact domain; null and unknown domains give null.
     */
    fun getConfigServiceFromDomain(domain: String?): ConfigService? {
        if (domain == null) {
            if (logger.isEnabled()) {
                Log.w(if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name(), "null service provided for getConfigServiceFromDomain")
            }
            return null
        }
        return ConfigServices.servicesByDomain()[domain]
    }

    fun post(r: () -> Unit): Boolean {
        return handler.post { r() }
    }

    /**
     * Any receiver registered for this action is told that the app is quitting; logout and
     * relaunch send it before the user reset.
     */
    fun sendQuitBroadcast() {
        val intent = Intent()
        intent.action = "flipboard.app.QUIT"
        app.sendBroadcast(intent)
    }

    fun isInstalledVersionMissing(): Boolean {
        return getInstalledVersion() == null
    }

    fun removeCallbacks(r: Runnable) {
        handler.removeCallbacks(r)
    }

    fun isPhone(): Boolean {
        return !isTablet
    }

    /**
     * Does nothing when the user has no account for the service; otherwise it removes the account
     * and service locally, tells the server, and refreshes that service's sections.
     */
    fun logoutOfService(service: String) {
        val account = user.getAccount(service)
        if (account != null) {
            user.removeAccounts(listOf(account))
            user.removeService(service)
            feedFetcher.logoutService(user, service, null)
            refreshServiceSections(service)
        }
    }

    /**
     * The guest user "0" has nothing to delete. Each of the four tables is cleared in its own
     * transaction, so a failure in one does not roll back the others.
     */
    fun deleteUserData(user: AppSettings) {
        if (user.uid == "0") {
            return
        }
        for (table in arrayOf("sections", "accounts", "userstate", "magazines")) {
            runInTransaction(table, DeleteUserTableHandler(user, this, table))
        }
    }

    fun isKnownService(service: String?): Boolean {
        return service != null && ConfigServices.servicesById().containsKey(service)
    }

    /**
     * Clears Button SDK data and the tuuid first so setUser's saveIdentifiers makes a new TUUID.
     * The new guest is stripped of sections and accounts before it becomes current, locales go
     * back to the system default, and the secondary preferences and user-scoped state are wiped.
     */
    fun resetToGuestUser() {
        Button.clearAllData()
        tuuid = null
        val guestUser = AppSettings("0")
        guestUser.clearSections()
        guestUser.removeAccounts(ArrayList(guestUser.accounts.values))
        guestUser.accounts.clear()
        UserDataStore.clear()
        setUser(guestUser)
        LocaleSettings.setContentLocale("use_system_default")
        LocaleSettings.setUiLocale("use_system_default")
        val editor = Prefs.secondary().edit()
        editor.clear()
        editor.apply()
        UserScopedState.instance.clear()
    }

    /**
     * Runs at once when already on the UI thread, so callers there see the work done before this
     * returns; otherwise it is posted to the handler.
     */
    fun runOnUiThread(r: Runnable) {
        if (isUiThread()) {
            r.run()
        } else {
            post(r)
        }
    }

    /**
     * The "pref_app_mode_override" preference wins when it is "Phone" or "Tablet"; any other value
     * falls through to the resource flag.
     */
    fun isTabletConfiguration(): Boolean {
        when (Prefs.main().getString("pref_app_mode_override", null)) {
            "Phone" -> return false
            "Tablet" -> return true
        }
        return resources.getBoolean(Bools.isTablet)
    }

    fun runOnUiThread(function: () -> Unit) {
        if (isUiThread()) {
            function()
        } else {
            post(function)
        }
    }

    /**
     * With no topic lists in config every locale is supported. Otherwise any match counts: full
     * locale text, language or country. Example: en_US matches a language list containing "en".
     */
    fun isTopicLocaleSupported(): Boolean {
        val topicLocales = ConfigManager.getSetting().topicLocales
        val topicLanguageCodes = ConfigManager.getSetting().topicLanguageCodes
        val topicCountryCodes = ConfigManager.getSetting().topicCountryCodes
        return topicLocales == null && topicLanguageCodes == null && topicCountryCodes == null
                || topicLocales != null && topicLocales.contains(Locale.getDefault().toString())
                || topicLanguageCodes != null && topicLanguageCodes.contains(Locale.getDefault().language)
                || topicCountryCodes != null && topicCountryCodes.contains(Locale.getDefault().country)
    }

    fun postDelayed(delay: Long, r: Runnable): Boolean {
        return handler.postDelayed(r, delay)
    }

    fun isUiThread(): Boolean {
        return Thread.currentThread() === uiThread
    }

    fun postDelayed(delay: Long, function: () -> Unit): Boolean {
        return handler.postDelayed({ function() }, delay)
    }

    /**
     * With no pins configured every value counts as pinned. Otherwise the value is hashed, at most
     * once and only when needed, and compared with each configured pin.
     */
    fun isPinned(pin: String): Boolean {
        val pins = ConfigManager.getSetting().pins
        val hashedPin by lazy { Utils.hash(pin) }
        if (pins != null) {
            return pins.any { hashedPin == it.pin }
        }
        return true
    }

    /**
     * Keeps the configured services for which the current user has an account.
     */
    fun getConnectedServices(): List<ConfigService> {
        return ConfigServices.servicesById().values.mapNotNull { service ->
            if (user.getAccount(service.id) == null) null else service
        }
    }

    /**
     * Only I/O errors are caught and turned into null; errors from parsing of other kinds reach
     * the caller.
     */
    fun <C> loadAsset(context: Context, assetFileName: String, objectClass: Class<C>): C? {
        return try {
            val stream = context.assets.open(assetFileName)
            JsonUtils.parse(stream, objectClass)
        } catch (e: IOException) {
            if (logger.isEnabled()) {
                Log.w(if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name(), "parsing asset failed", e)
            }
            null
        }
    }

    /**
     * Always returns null; the new section, if any, goes to the observer. The observer is called
     * only when the login info contains the service, and receives null for the "thanks" service or
     * a service that cannot be read.
     */
    fun onServiceLoggedIn(service: String, userInfo: UserInfo, usageFrom: String, observer: Observer<FlipboardManager, Section?, Any?>): Section? {
        if (logger.isEnabled()) {
            Log.d(if (logger === Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name(), "LOGIN USER INFO: $userInfo")
        }
        val userService = userInfo.myServices?.firstOrNull { it.service != null && it.service == service }

        // The account is added even when no matching service entry was found, with that entry
        // null.
        user.addAccount(Account(user, userService))
        if (userService != null) {
            var section: Section? = null
            if (service != "thanks") {
                val configService = getConfigService(userService.service)
                if (configService != null && configService.canRead) {
                    val newSection = Section(userService)
                    SectionRefresher.refreshSection(newSection, true, false)
                    section = user.addSection(newSection, usageFrom)
                }
            }
            observer.onEvent(this, section, null)
        }
        return null
    }

    /**
     * Paired with onActivityStopped, which clears currentActivity only for the same activity.
     */
    fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    fun saveState(bundle: Bundle?) {}

    enum class NetworkResult {
        SUCCEEDED,
        FAILED,
        MAINTENANCE,
        ACCOUNT_DISABLED,
        WRONG_CREDENTIALS,
        OFFLINE
    }

    enum class HomeScreen {
        TOC,
        HOME_CAROUSEL
    }

    companion object {

        /**
         * Set by each construction and read through instance.
         */
        private var sharedInstance: FlipboardManager? = null

        /** The current manager's subscription to [ActivityTracker.events]. */
        private var activityEvents: Disposable? = null

        @JvmField
        var debugFlag = false

        /** Set by internal tools while tracing startup; experiments stay off meanwhile. */
        @JvmField
        var traceEnabled = false

        /** Set to skip Smart Lock credential prompts (internal tools and tests). */
        @JvmField
        var skipSmartLock = false

        @JvmField
        val isBarnes: Boolean

        @JvmField
        val isKindle: Boolean

        @JvmField
        val isOtherDevice: Boolean

        /**
         * Device family flags from manufacturer and model prefixes; isOtherDevice is true when
         * neither family matches.
         */
        init {
            val manufacturer = Build.MANUFACTURER
            isBarnes = manufacturer.startsWith("Barnes")
            isKindle = Build.MODEL.startsWith("Kindle") || manufacturer.startsWith("Amazon")
            isOtherDevice = !isKindle && !isBarnes
        }

        val startupFlag: Boolean by lazy { false }

        /**
         * Throws NullPointerException when read before any manager has been constructed, so code
         * running before the Application builds one must not use it.
         */
        @JvmStatic
        val instance: FlipboardManager
            get() = sharedInstance!!
    }
}
