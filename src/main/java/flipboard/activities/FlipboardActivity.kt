package flipboard.activities

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.feedui.BaseViewModel
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.search.SearchPhoneActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import hh.ActivityLifecycleEvent
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * Base of the app's screens. It wraps the content in a [BottomSheetLayout], keeps an optional
 * [FLToolbar], routes back presses through registered listeners, hands out activity-result
 * callbacks, and publishes its lifecycle as an Rx stream.
 */
open class FlipboardActivity : AppCompatActivity() {

    /** Functional back-press listener; returning true consumes the press. */
    fun interface OnBackPressedListener {
        fun onBackPressed(): Boolean
    }

    /** Asked first on a back press; returns true when it cleared a search query. */
    fun interface ClearSearchListener {
        fun onClearSearch(): Boolean
    }

    /** Options a hosted section presenter asks of its activity (see [applyHostOptions]). */
    data class HostOptions(
        val mode: Int = MODE_DEFAULT,
        val hideStatusBar: Boolean = false,
        val transparentBackground: Boolean = false,
        val swipeBackEnabled: Boolean = true,
    )

    /** Switches how the window frames the hosted content, see [MODE_DEFAULT] and friends. */
    class HostController internal constructor(private val activity: FlipboardActivity) {
        var mode: Int = MODE_DEFAULT
            private set

        fun setMode(mode: Int) {
            this.mode = mode
            val window = activity.window
            when (mode) {
                MODE_IMMERSIVE -> {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
                MODE_EDGE_TO_EDGE -> {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                }
                else -> {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    activity.applyStatusBarVisibility()
                }
            }
        }
    }

    /** Short messages for this screen; all entry points end in a [Toast]. */
    class Toaster internal constructor(private val activity: FlipboardActivity) {
        fun show(message: CharSequence) {
            if (activity.isAlive) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }

        fun show(@StringRes message: Int) = show(activity.getText(message))

        fun showError(message: CharSequence) {
            if (activity.isAlive) Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }

    /** A modal spinner with a message, shared by the whole screen. */
    class ProgressIndicator internal constructor(private val activity: FlipboardActivity) {
        private var dialog: AlertDialog? = null
        private var message: CharSequence? = null
        private var cancelable = true

        val isShowing: Boolean
            get() = dialog?.isShowing == true

        fun setMessage(@StringRes message: Int): ProgressIndicator = setMessage(activity.getText(message))

        fun setMessage(message: CharSequence?): ProgressIndicator {
            this.message = message
            dialog?.findViewById<TextView>(MESSAGE_VIEW_ID)?.text = message
            return this
        }

        fun setCancelable(cancelable: Boolean): ProgressIndicator {
            this.cancelable = cancelable
            dialog?.setCancelable(cancelable)
            return this
        }

        fun show(): ProgressIndicator {
            if (!activity.isAlive) return this
            val shown = dialog ?: AlertDialog.Builder(activity).setView(createContent()).create().also { dialog = it }
            shown.setCancelable(cancelable)
            shown.setCanceledOnTouchOutside(false)
            shown.findViewById<TextView>(MESSAGE_VIEW_ID)?.text = message
            if (!shown.isShowing) shown.show()
            return this
        }

        fun dismiss() {
            dialog?.takeIf { it.isShowing }?.dismiss()
            dialog = null
        }

        private fun createContent(): View {
            val padding = (24 * activity.resources.displayMetrics.density).toInt()
            return LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padding, padding, padding, padding)
                addView(ProgressBar(activity))
                addView(TextView(activity).apply {
                    id = MESSAGE_VIEW_ID
                    setPadding(padding, 0, 0, 0)
                    text = message
                })
            }
        }
    }

    /** The sliding drawer of this screen is its bottom sheet. */
    inner class Drawer internal constructor() {
        val isOpen: Boolean
            get() = bottomSheetCreated && bottomSheet.isSheetShowing

        fun close() {
            if (isOpen) bottomSheet.dismissSheet()
        }
    }

    /** Rx view of the lifecycle: [lifecycle] ends at destroy; [bindToLifecycle] cuts streams there. */
    inner class LifecycleProvider internal constructor() {
        fun lifecycle(): Observable<ActivityLifecycleEvent> =
            lifecycleSubject.filter { it == ActivityLifecycleEvent.DESTROY }.take(1)

        fun <T> bindToLifecycle(): ObservableTransformer<T, T> =
            ObservableTransformer { upstream -> upstream.takeUntil(lifecycle()) }
    }

    private class PendingResult(val callback: (Int, Int, Intent?) -> Unit)

    lateinit var flipboardManager: FlipboardManager

    /** The name screen-level usage is reported under; null when the screen has none. */
    open val pageName: String?
        get() = null

    /** The section this screen shows, if any. */
    open val section: Section?
        get() = null

    /** The items currently on screen, if any. */
    open val feedItems: List<FeedItem?>?
        get() = null

    /**
     * The screen's ViewModel. It is requested right after creation so that a model created lazily
     * by the subclass is bound to this activity's ViewModelStore before any view restores state.
     */
    protected open fun createViewModel(): BaseViewModel? = null

    private val lifecycleSubject = BehaviorSubject.create<ActivityLifecycleEvent>()
    private val permissionResults = mutableMapOf<Int, PublishSubject<Boolean>>()
    private val pendingResults = mutableMapOf<Int, PendingResult>()
    private val backPressedListeners = mutableListOf<OnBackPressedListener>()
    private val clearSearchListeners = mutableListOf<ClearSearchListener>()
    private var backPressedHandler: (() -> Boolean)? = null
    private val shownDialogs = mutableListOf<Dialog>()
    private var toolbarView: FLToolbar? = null
    private var defaultToolbar: FLToolbar? = null
    internal var screenContent: View? = null
        private set
    private var bottomSheetCreated = false
    private var readyDispatched = false
    private var refreshPending = false
    private var destroyed = false
    private var swipeBackView: View? = null
    private var activeFlipView: FlipView? = null
    private var swipeTracking = false

    val bottomSheet: BottomSheetLayout by lazy {
        bottomSheetCreated = true
        BottomSheetLayout(this)
    }

    val progressIndicator: ProgressIndicator by lazy { ProgressIndicator(this) }

    val toaster: Toaster by lazy { Toaster(this) }

    val toastBar: Toaster?
        get() = toaster

    val errorHelper: Toaster
        get() = toaster

    val drawer: Drawer by lazy { Drawer() }

    val lifecycleProvider: LifecycleProvider by lazy { LifecycleProvider() }

    private val hostController by lazy { HostController(this) }

    /** When false, the splash background shows until the screen's first frame is drawn. */
    var skipSplash = true
        set(value) {
            field = value
            if (!value) showSplash()
        }

    /** Whether the default open/close animation of the theme is used. */
    var shouldApplyDefaultTransition = true

    /** A screen that is not ready gets no [onActivityReady] call. */
    var isReady = true
        set(value) {
            field = value
            if (value && isActive) dispatchReady()
        }

    /** Lets a rightward swipe from the left edge close the screen. */
    var swipeBackEnabled = true

    var enableSwipeBack: Boolean
        get() = swipeBackEnabled
        set(value) {
            swipeBackEnabled = value
        }

    /** Pads the content below the status bar when the window draws under it. */
    var syncTopViewPaddingWithStatusBar = false
        set(value) {
            field = value
            findViewById<View>(android.R.id.content)?.let { ViewCompat.requestApplyInsets(it) }
        }

    var hideStatusBar = false
        set(value) {
            field = value
            applyStatusBarVisibility()
        }

    var actionBarVisible = true
        set(value) {
            field = value
            toolbarView?.visibility = if (value && !toolbarHidden) View.VISIBLE else View.GONE
            supportActionBar?.let { if (value) it.show() else it.hide() }
        }

    var isHostingSection = false
        private set

    private var cardShownState: Pair<Boolean, Boolean>? = null

    /**
     * A full-page card with gestures of its own is on screen: swipe-back and the action bar stay
     * as given until [onCardHidden] puts back what was there before.
     */
    fun onCardShown(swipeBackEnabled: Boolean, actionBarVisible: Boolean) {
        if (cardShownState == null) cardShownState = this.swipeBackEnabled to this.actionBarVisible
        this.swipeBackEnabled = swipeBackEnabled
        this.actionBarVisible = actionBarVisible
    }

    fun onCardHidden() {
        val (swipeBack, actionBar) = cardShownState ?: return
        cardShownState = null
        swipeBackEnabled = swipeBack
        actionBarVisible = actionBar
    }

    private var useCustomToolbar = false
    private var toolbarHidden = false

    /** True between onResume and onPause. */
    var isActive = false
        private set

    /** True between onStart and onStop. */
    var isRunning = false
        private set

    /** False once the screen is finishing or destroyed. */
    val isAlive: Boolean
        get() = !destroyed && !isFinishing

    /** Whether another screen of the app opened this one. */
    val launchedByFlipboard: Boolean
        get() = intent?.getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, false) ?: false

    /** Whether this screen was opened from outside the app (a link, a notification, a widget). */
    val openedExternally: Boolean
        get() = !launchedByFlipboard

    /** Whether going back leads to another screen of this task. */
    val hasBackStack: Boolean
        get() = !isTaskRoot

    /**
     * True when the process was recreated straight into this screen before the app core exists;
     * such a screen is not built, and the app is started over from its launcher entry instead.
     */
    val shouldSkipCreate: Boolean
        get() = runCatching { FlipboardManager.instance }.isFailure

    override fun onCreate(savedInstanceState: Bundle?) {
        val skip = shouldSkipCreate
        super.onCreate(if (skip) null else savedInstanceState)
        synchronized(instances) { instances.add(WeakReference(this)) }
        if (skip) {
            packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
            finish()
            return
        }
        flipboardManager = FlipboardManager.instance
        hideStatusBar = hideStatusBar || getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean(PREF_FULLSCREEN, false)
        createViewModel()
        lifecycleSubject.onNext(ActivityLifecycleEvent.CREATE)
    }

    override fun onStart() {
        super.onStart()
        isRunning = true
        if (this::flipboardManager.isInitialized) flipboardManager.onActivityStarted(this)
        lifecycleSubject.onNext(ActivityLifecycleEvent.START)
    }

    override fun onResume() {
        super.onResume()
        isActive = true
        if (this::flipboardManager.isInitialized) {
            flipboardManager.onActivityResumed(this)
            pageName?.let { flipboardManager.crashInfo.breadcrumbs.add(it) }
        }
        lifecycleSubject.onNext(ActivityLifecycleEvent.RESUME)
    }

    override fun onPostResume() {
        super.onPostResume()
        dispatchReady()
    }

    override fun onPause() {
        isActive = false
        lifecycleSubject.onNext(ActivityLifecycleEvent.PAUSE)
        super.onPause()
    }

    override fun onStop() {
        isRunning = false
        lifecycleSubject.onNext(ActivityLifecycleEvent.STOP)
        if (this::flipboardManager.isInitialized) flipboardManager.onActivityStopped(this)
        super.onStop()
    }

    override fun onDestroy() {
        destroyed = true
        lifecycleSubject.onNext(ActivityLifecycleEvent.DESTROY)
        lifecycleSubject.onComplete()
        progressIndicator.dismiss()
        shownDialogs.toList().forEach { if (it.isShowing) it.dismiss() }
        shownDialogs.clear()
        permissionResults.values.forEach { it.onComplete() }
        permissionResults.clear()
        synchronized(instances) { instances.removeAll { it.get() == null || it.get() === this } }
        super.onDestroy()
    }

    /** Called once the screen is resumed and [isReady], and again after [refreshAfterUpdate]. */
    protected open fun onActivityReady() {
    }

    /** Runs pending navigation to Explore; subclasses that host Explore act on it. */
    protected open fun applyPendingExplore() {
    }

    private fun dispatchReady() {
        if (!isReady || !isActive || !this::flipboardManager.isInitialized) return
        if (!readyDispatched || refreshPending) {
            readyDispatched = true
            refreshPending = false
            onActivityReady()
            applyPendingExplore()
        }
    }

    /** Asks every screen to refresh its content the next time it is ready. */
    fun refreshAfterUpdate() {
        forEachInstance(FlipboardActivity::class.java) { it.refreshPending = true }
    }

    /** The Rx stream of this screen's lifecycle; it replays the latest step. */
    fun lifecycle(): Observable<ActivityLifecycleEvent> = lifecycleSubject.hide()

    fun getToastHelper(): Toaster = toaster

    fun loadingIndicator(): ProgressIndicator = progressIndicator

    fun dismissProgressIndicator() = progressIndicator.dismiss()

    fun dismissProgress() = progressIndicator.dismiss()

    // Content and toolbar

    override fun setContentView(layoutResID: Int) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, FrameLayout(this), false))
    }

    override fun setContentView(view: View) {
        val sheet = bottomSheet
        (sheet.parent as? ViewGroup)?.removeView(sheet)
        sheet.removeAllViews()
        sheet.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        super.setContentView(sheet)
        screenContent = view
        defaultToolbar?.let { addDefaultToolbar(it) }
        ViewCompat.setOnApplyWindowInsetsListener(sheet) { v, insets ->
            val top = if (syncTopViewPaddingWithStatusBar) insets.getInsets(WindowInsetsCompat.Type.statusBars()).top else 0
            v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
            insets
        }
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        view.layoutParams = params
        setContentView(view)
    }

    /**
     * Puts a default toolbar above the screen's content, for screens that set no toolbar of their
     * own but ask for one.
     */
    private fun addDefaultToolbar(existing: FLToolbar? = null): FLToolbar? {
        val content = screenContent ?: return null
        val sheet = bottomSheet
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val toolbar = existing ?: LayoutInflater.from(this).inflate(R.layout.flipboard_activity_toolbar, column, false) as FLToolbar
        defaultToolbar = toolbar
        (toolbar.parent as? ViewGroup)?.removeView(toolbar)
        sheet.removeView(content)
        column.addView(toolbar)
        column.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        sheet.addView(column, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setupToolbar(toolbar)
        return toolbar
    }

    /** The content root that the screen's own views were added to. */
    val rootView: View
        get() = findViewById(android.R.id.content)

    /** With true, the layout brings its own toolbar (see [setupToolbar]); no default one is added. */
    fun setUseCustomToolbar(useCustomToolbar: Boolean) {
        this.useCustomToolbar = useCustomToolbar
    }

    fun setToolbarHidden(hidden: Boolean) {
        toolbarHidden = hidden
        toolbarView?.visibility = if (hidden || !actionBarVisible) View.GONE else View.VISIBLE
    }

    fun setupToolbar(toolbar: FLToolbar) {
        toolbarView = toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        setActionBarBackEnabled(toolbar.isShowUp() || !isTaskRoot)
        toolbar.setNavigationOnClickListener { performUpNavigation() }
        toolbar.visibility = if (toolbarHidden || !actionBarVisible) View.GONE else View.VISIBLE
    }

    /**
     * The screen's toolbar. A screen without one of its own (no [setupToolbar], no custom toolbar,
     * no action bar set directly) gets a default toolbar on first request.
     */
    fun getToolbar(): FLToolbar? = toolbarView
        ?: if (!useCustomToolbar && !toolbarHidden && supportActionBar == null) addDefaultToolbar() else null

    fun getToolbarContainer(): ViewGroup? = toolbarView

    fun setActionBarBackEnabled(enabled: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(enabled)
    }

    fun setTransparentBackground(transparent: Boolean) {
        window.setBackgroundDrawable(ColorDrawable(if (transparent) Color.TRANSPARENT else Color.WHITE))
    }

    fun setSplashActive(active: Boolean) {
        skipSplash = !active
    }

    /** The window shows the brand color until the first frame of the content is drawn. */
    private fun showSplash() {
        window.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.flipboard_activity_splash)))
        window.decorView.post { if (isAlive) setTransparentBackground(false) }
    }

    /** A view that scrolls horizontally itself; swipe-back starts only when it is at its start. */
    fun setSwipeBackView(view: View?) {
        swipeBackView = view
    }

    /** The flip view currently shown; swipe-back only starts on its first page. */
    fun setActiveFlipView(flipView: FlipView?) {
        activeFlipView = flipView
    }

    /** A section host gets an opaque window so flip animations never show the screen below. */
    fun setHostingSection(hosting: Boolean) {
        isHostingSection = hosting
        setTransparentBackground(!hosting)
    }

    fun hostController(): HostController = hostController

    fun applyHostOptions(options: HostOptions) {
        hostController.setMode(options.mode)
        hideStatusBar = options.hideStatusBar
        swipeBackEnabled = options.swipeBackEnabled
        setTransparentBackground(options.transparentBackground)
    }

    /** Follows the "fullscreen" setting, which the settings screen flips before calling this. */
    fun toggleFullscreen() {
        hideStatusBar = getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean(PREF_FULLSCREEN, !hideStatusBar)
    }

    internal fun applyStatusBarVisibility() {
        if (hideStatusBar) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    // Dialogs

    fun showDialog(dialog: Dialog): Dialog {
        if (isAlive) {
            shownDialogs.removeAll { !it.isShowing }
            shownDialogs += dialog
            dialog.show()
        }
        return dialog
    }

    fun showDialog(builder: AlertDialog.Builder): AlertDialog = builder.create().also { showDialog(it) }

    fun dismissDialog(dialog: DialogInterface?) {
        if (dialog is Dialog) {
            shownDialogs -= dialog
            if (dialog.isShowing) dialog.dismiss()
        } else {
            dialog?.dismiss()
        }
    }

    // Navigation

    override fun startActivity(intent: Intent) {
        markLaunchedByFlipboard(intent)
        super.startActivity(intent)
    }

    /** Closes with a fade unless the screen animates its own exit ([shouldApplyDefaultTransition]). */
    override fun finish() {
        super.finish()
        if (shouldApplyDefaultTransition) overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun startActivity(intent: Intent, options: Bundle?) {
        markLaunchedByFlipboard(intent)
        super.startActivity(intent, options)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        markLaunchedByFlipboard(intent)
        super.startActivityForResult(intent, requestCode, options)
    }

    /** The callback receives the result instead of [onActivityResult]. */
    fun startActivityForResult(intent: Intent, requestCode: Int, callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        pendingResults[requestCode] = PendingResult(callback)
        startActivityForResult(intent, requestCode, null)
    }

    /** As above, with launch [options]; a result without data arrives as an empty Intent. */
    fun startActivityForResult(intent: Intent, requestCode: Int, callback: (requestCode: Int, resultCode: Int, data: Intent) -> Unit, options: Bundle?) {
        pendingResults[requestCode] = PendingResult { code, result, data -> callback(code, result, data ?: Intent()) }
        startActivityForResult(intent, requestCode, options)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        pendingResults.remove(requestCode)?.callback?.invoke(requestCode, resultCode, data)
    }

    private fun markLaunchedByFlipboard(intent: Intent) {
        if (!intent.hasExtra(EXTRA_LAUNCHED_BY_FLIPBOARD)) {
            intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, true)
        }
    }

    /** The nav source this screen was opened with, for usage events of actions taken here. */
    fun getUsageOrigin(): String =
        intent?.getStringExtra("extra_nav_from") ?: intent?.getStringExtra("flipboard_nav_from") ?: pageName ?: "unknown"

    fun createHomeIntent(navFrom: String): Intent = LaunchActivity.createHomeIntent(this, navFrom)

    /** Opens home over this screen's task and closes this screen. */
    fun openHome(intent: Intent) {
        startActivity(intent)
        finish()
        overridePendingTransition(0, 0)
    }

    /** Up goes back when there is a screen below; otherwise it opens home. */
    fun performUpNavigation() {
        if (hasBackStack) {
            finish()
        } else {
            openHome(createHomeIntent("up_navigation"))
        }
    }

    fun openSearch(query: String?, navFrom: String?) {
        if (query.isNullOrEmpty()) {
            SearchPhoneActivity.start(this, navFrom)
        } else {
            SearchPhoneActivity.startSearch(this, query)
        }
    }

    /** Runs [action] on every live screen of [type]. */
    fun <T : FlipboardActivity> forEachActivity(type: Class<T>, action: (T) -> Unit) = forEachInstance(type, action)

    // Back handling

    fun addOnBackPressedListener(listener: OnBackPressedListener) {
        backPressedListeners += listener
    }

    fun removeOnBackPressedListener(listener: OnBackPressedListener) {
        backPressedListeners -= listener
    }

    /** The screen's own back handling, asked after the listeners; returning true consumes it. */
    fun setBackPressedHandler(handler: (() -> Boolean)?) {
        backPressedHandler = handler
    }

    fun addClearSearchListener(listener: ClearSearchListener) {
        clearSearchListeners += listener
    }

    fun removeClearSearchListener(listener: ClearSearchListener) {
        clearSearchListeners -= listener
    }

    override fun onBackPressed() {
        if (bottomSheetCreated && bottomSheet.isSheetShowing) {
            bottomSheet.dismissSheet()
            return
        }
        if (clearSearchListeners.toList().any { it.onClearSearch() }) return
        // The latest listener goes first, like a stack of overlays.
        if (backPressedListeners.toList().asReversed().any { it.onBackPressed() }) return
        if (backPressedHandler?.invoke() == true) return
        super.onBackPressed()
    }

    // Permissions

    /** Emits once whether [permission] is granted, asking the user when it is not yet. */
    fun requestPermission(permission: String): Observable<Boolean> {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true)
        }
        val requestCode = (PERMISSION_REQUEST_BASE..PERMISSION_REQUEST_BASE + 0xff).firstOrNull { it !in permissionResults } ?: PERMISSION_REQUEST_BASE
        val subject = PublishSubject.create<Boolean>()
        permissionResults[requestCode] = subject
        return subject.doOnSubscribe { ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode) }.take(1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionResults.remove(requestCode)?.let { subject ->
            subject.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            subject.onComplete()
        }
    }

    // Swipe back

    private val swipeDetector by lazy {
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                val start = e1 ?: return false
                val dx = e2.x - start.x
                val dy = e2.y - start.y
                if (swipeTracking && dx > swipeMinDistance && abs(dx) > 2 * abs(dy) && velocityX > swipeMinVelocity) {
                    swipeTracking = false
                    onBackPressed()
                    return true
                }
                return false
            }
        })
    }

    private val isTabletDevice by lazy { runCatching { FlipboardManager.instance.isTablet }.getOrDefault(false) }
    private val swipeEdge by lazy { 24 * resources.displayMetrics.density }
    private val swipeMinDistance by lazy { 80 * resources.displayMetrics.density }
    private val swipeMinVelocity by lazy { 600 * resources.displayMetrics.density }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (swipeBackEnabled && !isTabletDevice) {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                swipeTracking = ev.x <= swipeEdge &&
                    swipeBackView?.canScrollHorizontally(-1) != true &&
                    (activeFlipView?.currentPageIndex ?: 0) == 0
            }
            if (swipeTracking && swipeDetector.onTouchEvent(ev)) {
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        const val MODE_DEFAULT = 0
        const val MODE_IMMERSIVE = 1
        const val MODE_EDGE_TO_EDGE = 2
        const val EXTRA_LAUNCHED_BY_FLIPBOARD = "launched_by_flipboard_activity"
        private const val SETTINGS_PREFS = "flipboard_settings"
        private const val PREF_FULLSCREEN = "fullscreen"
        private const val PERMISSION_REQUEST_BASE = 0x4f00
        private val MESSAGE_VIEW_ID = View.generateViewId()

        private val instances = mutableListOf<WeakReference<FlipboardActivity>>()

        /** Runs [action] on every live (not finishing) screen of [type], on the calling thread. */
        @JvmStatic
        fun <T : FlipboardActivity> forEachInstance(type: Class<T>, action: (T) -> Unit) {
            val live = synchronized(instances) {
                instances.removeAll { it.get() == null }
                instances.mapNotNull { it.get() }
            }
            live.filter { type.isInstance(it) && it.isAlive }.forEach { action(type.cast(it)!!) }
        }
    }
}

/** The view the screen itself set as content, or the window's content root before that. */
val FlipboardActivity.contentView: View
    get() = screenContent ?: findViewById(android.R.id.content)

val FlipboardActivity.toolbar: FLToolbar?
    get() = getToolbar()

typealias BaseActivity = FlipboardActivity
