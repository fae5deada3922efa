package flipboard.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.util.AttributeSet
import android.util.Size
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * Shows an MRAID ad: its script runs in a WebView together with a small MRAID 2 bridge
 * (window.mraid). Calls the ad makes on the bridge (open, expand, close, and the native features
 * tel/sms/video) come back here as `mraid://` navigations and reach the handlers set by the host;
 * state, position and screen size go the other way through [MraidScriptDispatcher].
 */
class MraidView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * The value strings are MRAID's own names for the ad states.
     */
    enum class State(val value: String) { LOADING("loading"), DEFAULT("default"), EXPANDED("expanded"), HIDDEN("hidden") }

    enum class PlacementType(val value: String) { INLINE("inline"), INTERSTITIAL("interstitial") }

    /** Device features an ad may use, as named by MRAID's supports(). */
    enum class NativeFeature(val value: String) {
        /**
         * This class checks only SMS and TEL, in openUrl, before a tel or sms link reaches its
         * handler.
         */
        SMS("sms"), TEL("tel"), CALENDAR("calendar"), STORE_PICTURE("storePicture"), INLINE_VIDEO("inlineVideo")
    }

    /**
     * Init adds the WebView with MATCH_PARENT in both directions, so the ad's page spans this
     * view's bounds.
     */
    val webView: WebView = WebView(context)

    /**
     * Starts as LOADING, and each loadScript resets it to that. Only onPageReady or stop move it
     * out of LOADING.
     */
    var state: State = State.LOADING
        internal set
    var lastState: State? = null
        internal set
    /**
     * Empty until setSupportedFeatures is called. While it is empty, openUrl drops every tel and
     * sms link.
     */
    var supportedFeatures: Set<NativeFeature> = emptySet()
        private set

    /** Where the ad sits in its default (collapsed) size, in window pixels. */
    val defaultPosition = Rect()

    /** Where the ad sits now, in window pixels. */
    val currentPosition = Rect()

    /**
     * The whole display in pixels, taken from the display metrics, not the size of this view.
     */
    val screenSize: Size
        get() = resources.displayMetrics.let { Size(it.widthPixels, it.heightPixels) }

    /**
     * The dispatcher is handed this view, and every message this class sends into the page goes
     * through it.
     */
    private val dispatcher = MraidScriptDispatcher(this)
    private var userAgentFormatter: ((String) -> String)? = null
    /**
     * Each handler is null until the host sets it. Call sites use ?.invoke, so a request whose
     * handler is unset is dropped without notice.
     */
    private var onOpenBrowser: ((String) -> Unit)? = null
    private var onCallTel: ((String) -> Unit)? = null
    private var onSendSms: ((String) -> Unit)? = null
    private var onPlayVideo: ((String) -> Unit)? = null
    private var onLoaded: (() -> Unit)? = null
    private var onExpanded: (() -> Unit)? = null
    private var onClosed: (() -> Unit)? = null
    /**
     * Width and height saved by expand so close can restore them. Null when the view had no layout
     * params at expand time.
     */
    private var defaultLayoutParams: ViewGroup.LayoutParams? = null
    /**
     * Makes onPageReady run once per loadScript, and keeps size and visibility updates from
     * reaching the page before it is ready.
     */
    private var loaded = false

    init {
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // The WebView settings are applied only outside the layout editor's preview.
        if (!isInEditMode) {
            // JavaScript must be on for the ad and the bridge to run. DOM storage and playback
            // without a tap let the ad use local storage and start media on its own.
            @SuppressLint("SetJavaScriptEnabled")
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.mediaPlaybackRequiresUserGesture = false
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleUrl(request.url)

            // Older WebViews call only this String overload, so both overloads route to handleUrl.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleUrl(Uri.parse(url))

            override fun onPageFinished(view: WebView, url: String?) {
                // The state check also skips the about:blank page started by stop, because that
                // page finishes while the state is HIDDEN.
                if (!loaded && state == State.LOADING) {
                    loaded = true
                    onPageReady()
                }
            }
        }
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * The formatter is applied inside loadScript, so it must be set before loadScript to affect
     * that page.
     */
    fun setUserAgentFormatter(formatter: (String) -> String) {
        userAgentFormatter = formatter
    }

    /**
     * openUrl reads this set live, but the page is told about features only in onPageReady.
     * Setting it before loadScript keeps the two in step.
     */
    fun setSupportedFeatures(features: Set<NativeFeature>) {
        supportedFeatures = features
    }

    fun setMraidNativeFeatureOpenBrowser(handler: (String) -> Unit) {
        onOpenBrowser = handler
    }

    fun setMraidNativeFeatureCallTel(handler: (String) -> Unit) {
        onCallTel = handler
    }

    fun setMraidNativeFeatureSendSms(handler: (String) -> Unit) {
        onSendSms = handler
    }

    fun setMraidNativeFeaturePlayVideo(handler: (String) -> Unit) {
        onPlayVideo = handler
    }

    /**
     * Runs as the last step of onPageReady, after the ready event.
     */
    fun setMraidViewLoaded(handler: () -> Unit) {
        onLoaded = handler
    }

    fun setMraidViewExpanded(handler: () -> Unit) {
        onExpanded = handler
    }

    /**
     * Runs both when an expanded ad collapses and when a default-size ad is hidden.
     */
    fun setMraidViewClosed(handler: () -> Unit) {
        onClosed = handler
    }

    /**
     * Loads the ad's [script]. A pre-embedded script (an Open Measurement creative) brings its own
     * MRAID library; otherwise the bridge is put in front of it.
     */
    fun loadScript(script: String, preembedded: Boolean) {
        // Resetting loaded and state re-arms onPageFinished, so a later loadScript on the same
        // view runs onPageReady again.
        loaded = false
        state = State.LOADING
        lastState = null
        // The current user agent passes through the formatter, with an empty string used when the
        // WebView reports none.
        userAgentFormatter?.let { format ->
            webView.settings.userAgentString = format(webView.settings.userAgentString ?: "")
        }
        val html = buildString {
            append("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
            append("<style>html,body{margin:0;padding:0;background:transparent;}</style>")
            // The bridge sits in the head, ahead of the body's script, so window.mraid exists
            // before the ad's code runs.
            if (!preembedded) append("<script>").append(MRAID_BRIDGE).append("</script>")
            append("</head><body>")
            append(script)
            append("</body></html>")
        }
        // Relative URLs in the ad resolve against BASE_URL, and the page gets that https origin
        // instead of a data: URL.
        webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null)
    }

    private fun onPageReady() {
        // Positions are measured first so the position values sent below match where the view is
        // now.
        updatePositions()
        dispatcher.sendLogLevelError()
        dispatcher.sendPlacementType()
        dispatcher.sendSupportedFeatures()
        dispatcher.sendScreenSize()
        dispatcher.sendDefaultPosition()
        dispatcher.sendCurrentPosition()
        // The state becomes DEFAULT before fireStateChangeEvent and fireReadyEvent are called, and
        // onLoaded runs only after both.
        state = State.DEFAULT
        dispatcher.fireStateChangeEvent()
        // isShown is true only when this view and all its ancestors are visible.
        dispatcher.fireViewableChangeEvent(isShown)
        dispatcher.fireReadyEvent()
        onLoaded?.invoke()
    }

    private fun handleUrl(uri: Uri): Boolean {
        if (uri.scheme != "mraid") return false
        val url = uri.getQueryParameter("url")
        // Unknown hosts do nothing but still return true. Any url passed with expand is ignored.
        when (uri.host) {
            "open" -> if (url != null) openUrl(url)
            "playVideo" -> url?.let { onPlayVideo?.invoke(it) }
            "expand" -> expand()
            "close" -> close()
        }
        return true
    }

    private fun openUrl(target: String) {
        // The scheme picks the handler: "smsto:555" goes to the SMS handler. tel and sms links
        // without their feature are dropped rather than sent to the browser, and every other
        // scheme, including http, goes to onOpenBrowser.
        when (Uri.parse(target).scheme) {
            "tel" -> if (NativeFeature.TEL in supportedFeatures) onCallTel?.invoke(target)
            "sms", "smsto" -> if (NativeFeature.SMS in supportedFeatures) onSendSms?.invoke(target)
            else -> onOpenBrowser?.invoke(target)
        }
    }

    /** Lets the ad fill its parent until [close]. */
    fun expand() {
        // Works only from DEFAULT, so a second expand cannot overwrite the saved default size.
        if (state != State.DEFAULT) return
        // This takes a copy, because the same params object is changed below, and keeping a
        // reference would lose the original width and height.
        defaultLayoutParams = layoutParams?.let { ViewGroup.LayoutParams(it.width, it.height) }
        layoutParams?.let {
            it.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.height = ViewGroup.LayoutParams.MATCH_PARENT
            // Assigning layoutParams again makes the view request a new layout with the new size.
            layoutParams = it
        }
        state = State.EXPANDED
        // Posted so the position is measured on a later turn of the main thread, after the layout
        // request had a chance to run, rather than from the old bounds.
        post { updatePositions(); dispatcher.sendCurrentPosition() }
        dispatcher.fireStateChangeEvent()
        onExpanded?.invoke()
    }

    /** Back to the default size from expanded, or hides the ad when it is at its default size. */
    fun close() {
        when (state) {
            State.EXPANDED -> {
                val saved = defaultLayoutParams
                layoutParams?.let { params ->
                    if (saved != null) {
                        params.width = saved.width
                        params.height = saved.height
                    }
                    layoutParams = params
                }
                state = State.DEFAULT
                post { updatePositions(); dispatcher.sendCurrentPosition() }
                dispatcher.fireStateChangeEvent()
                onClosed?.invoke()
            }
            // Closing at default size hides the ad. GONE also frees its space in the layout, and
            // only loadScript leaves HIDDEN again.
            State.DEFAULT -> {
                state = State.HIDDEN
                visibility = GONE
                dispatcher.fireStateChangeEvent()
                onClosed?.invoke()
            }
            else -> {}
        }
    }

    /** Stops the ad's page: nothing runs or plays any more. */
    fun stop() {
        // Loading about:blank replaces the ad's page so its scripts and media stop.
        webView.stopLoading()
        webView.loadUrl("about:blank")
        loaded = false
        state = State.HIDDEN
    }

    override fun onVisibilityChanged(changedView: android.view.View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // The page hears about visibility only after load. Because isShown includes ancestors,
        // hiding a parent also reports the ad as not viewable.
        if (loaded) dispatcher.fireViewableChangeEvent(isShown)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (loaded) {
            updatePositions()
            dispatcher.sendCurrentPosition()
        }
    }

    /**
     * Window coordinates: a 300x250 view at (0, 200) gives the rect (0, 200, 300, 450).
     */
    private fun updatePositions() {
        val location = IntArray(2)
        getLocationInWindow(location)
        currentPosition.set(location[0], location[1], location[0] + width, location[1] + height)
        // While expanded, defaultPosition keeps the collapsed rect, so it still describes the size
        // close returns to.
        if (state != State.EXPANDED) defaultPosition.set(currentPosition)
    }

    private companion object {
        const val BASE_URL = "https://localhost/"

        /**
         * window.mraid for the ad: it keeps the state the app sends in, lets the ad listen for
         * ready/stateChange/viewableChange/error events, and turns the ad's requests into
         * mraid:// navigations the view intercepts.
         */
        const val MRAID_BRIDGE = """
(function(){
var listeners={},state='loading',viewable=false,placement='inline',supports={},pos={x:0,y:0,width:0,height:0},def={x:0,y:0,width:0,height:0},screen={width:0,height:0},expandProps={width:-1,height:-1,useCustomClose:false,isModal:true};
function fire(e,args){(listeners[e]||[]).slice().forEach(function(l){try{l.apply(null,args||[]);}catch(x){}});}
function call(cmd,url){var u='mraid://'+cmd+(url?('?url='+encodeURIComponent(url)):'');var f=document.createElement('iframe');f.style.display='none';f.src=u;document.documentElement.appendChild(f);setTimeout(function(){f.parentNode&&f.parentNode.removeChild(f);},0);}
window.mraid={
LogLevelEnum:{DEBUG:0,INFO:1,WARNING:2,ERROR:3,NONE:4},logLevel:3,
getVersion:function(){return '2.0';},
addEventListener:function(e,l){(listeners[e]=listeners[e]||[]).push(l);},
removeEventListener:function(e,l){if(!l){delete listeners[e];return;}listeners[e]=(listeners[e]||[]).filter(function(x){return x!==l;});},
getState:function(){return state;},isViewable:function(){return viewable;},getPlacementType:function(){return placement;},
supports:function(f){return !!supports[f];},
getCurrentPosition:function(){return pos;},getDefaultPosition:function(){return def;},
getScreenSize:function(){return screen;},getMaxSize:function(){return screen;},
getExpandProperties:function(){return expandProps;},setExpandProperties:function(p){for(var k in p){expandProps[k]=p[k];}},
useCustomClose:function(b){expandProps.useCustomClose=b;},
open:function(u){call('open',u);},expand:function(u){call('expand',u);},close:function(){call('close');},
playVideo:function(u){call('playVideo',u);},
fireReadyEvent:function(){fire('ready');},
fireStateChangeEvent:function(s){state=s;fire('stateChange',[s]);},
fireViewableChangeEvent:function(v){viewable=v;fire('viewableChange',[v]);},
fireErrorEvent:function(m,a){fire('error',[m,a]);},
setCurrentPosition:function(x,y,w,h){pos={x:x,y:y,width:w,height:h};if(def.width===0){def={x:x,y:y,width:w,height:h};}},
setDefaultPosition:function(x,y,w,h){def={x:x,y:y,width:w,height:h};},
setPlacementType:function(p){placement=p;},setSupports:function(f,v){supports[f]=v;},
setScreenSize:function(w,h){screen={width:w,height:h};}
};
})();
"""
    }
}
