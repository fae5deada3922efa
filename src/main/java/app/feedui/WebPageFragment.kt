/*
 * Shows one web page in an FLWebView with an animated progress bar, loading the URL that
 * newInstance stores under "extra_url". onCreate compares that URL with the terms, privacy and
 * account-help URLs from AppConfig to pick a usage type. That type gates the enter and exit usage
 * events, and for the account-help page it also adds a help button to the toolbar in
 * onActivityCreated. Links whose scheme is listed as external, and mailto links, are handed to
 * other apps rather than loaded in the view. The chrome client animates progress and finishes the
 * activity when the page closes its window.
 */
package app.feedui

import ads.nativead.ExternalLinks
import res.IdRes
import res.LayoutRes
import res.StringRes
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.gui.FLWebView
import flipboard.gui.WebViewChromeClient
import flipboard.service.AppConfig
import flipboard.toolbox.usage.UsageEvent
import utils.DimensionUtils

class WebPageFragment : LifecycleFragment() {
    // Usage type reported for this page, or null when the page is not tracked
    private var pageType: String? = null

    private class ProgressChromeClient internal constructor(internal val progressBar: ProgressBar, internal val fragment: WebPageFragment) : WebViewChromeClient() {

        /**
         * Once an animation ends at 100, the bar is reset to 0 so it empties after loading
         * completes; partial values are left showing.
         */
        val progressResetListener: AnimatorListenerAdapter = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (progressBar.progress == 100) {
                    progressBar.progress = 0
                }
            }
        }

        /**
         * A page that closes its own window finishes the hosting activity. Nothing happens when
         * getActivity() returns null.
         */
        override fun onCloseWindow(window: WebView) {
            val activity = fragment.activity
            activity?.finish()
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Each progress report animates from the bar's current value to the new one over 100
            // ms with deceleration, so 40 followed by 70 glides rather than jumps.
            val animator = ObjectAnimator.ofInt(progressBar, "progress", *intArrayOf(newProgress))
            animator.duration = 100
            animator.interpolator = DecelerateInterpolator()
            animator.addListener(progressResetListener)
            animator.start()
        }
    }

    /**
     * Returning true tells the WebView the URL was handled elsewhere and must not be loaded; false
     * lets the normal load continue.
     */
    private fun dispatchUri(activity: Context, uri: Uri): Boolean {
        val scheme = uri.scheme
        if (FLWebView.EXTERNAL_SCHEMES.contains(scheme)) {
            DimensionUtils.openUri(activity, uri)
            return true
        }
        if (scheme == "mailto") {
            // A SENDTO intent carrying the mailto URI hands composing off to a mail app.
            val intent = Intent("android.intent.action.SENDTO").apply {
                type = "text/html"
                data = uri
            }
            activity.startActivity(intent)
            return true
        }
        return false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only the account-help page gets the help button, and only when the activity supplies a
        // toolbar container.
        if ("forget_username_pwd" == pageType) {
            val title = flipboardActivity?.getToolbarContainer()
            if (title != null) {
                val inflater = LayoutInflater.from(requireContext())
                val textView = inflater.inflate(LayoutRes.toolbar_text_button, title, false).also {
                    it as TextView
                    it.setText(StringRes.help_button_label)
                    it.setOnClickListener {
                        ExternalLinks.open(requireActivity(), "detail")
                    }
                }
                title.addView(textView)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val str: String?
        super.onCreate(savedInstanceState)
        // Throws when the fragment was created without arguments, so instances are expected to
        // come from newInstance.
        val args = arguments!!
        str = args.getString("extra_url") ?: ""

        // Checks run in order: terms and privacy need an exact match, while account help only
        // needs the URL to contain its address.
        pageType = when {
            str == AppConfig.get().termsOfUseURLString -> "tos"
            str == AppConfig.get().privacyPolicyURLString -> "privacy_policy"
            str.contains(AppConfig.get().accountHelpURLString) -> "forget_username_pwd"
            else -> null
        }

        // Only classified pages report an enter event, and onDestroy reports the matching exit under the
        // same condition.
        if (pageType != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch).set(UsageEvent.CommonEventData.type, pageType).submit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutRes.web_page, container, false)
        val progressBar = v.findViewById<ProgressBar>(IdRes.web_page_progress)
        val webView = v.findViewById<FLWebView>(IdRes.web_page_webview)
        webView.webChromeClient = ProgressChromeClient(progressBar, this)
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(webView: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(webView, request, error)
                // Clears the bar after a load error so no partial progress remains.
                progressBar.progress = 0
            }

            // Handles the string-based callback; both overloads route through dispatchUri and
            // otherwise fall back to the default, which lets the WebView load the URL.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return dispatchUri(view.context, uri) || super.shouldOverrideUrlLoading(view, url)
            }

            // The request-based overload exists only from API 24, which the annotation declares.
            @TargetApi(24)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return dispatchUri(view.context, request.url) || super.shouldOverrideUrlLoading(view, request)
            }
        }
        // Unlike onCreate, which falls back to an empty string, a missing URL here throws instead of
        // loading.
        webView.loadUrl(arguments?.getString("extra_url") ?: throw IllegalArgumentException("Required value was null.".toString()))
        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        if (pageType != null) {
            // The exit event repeats the type recorded by onCreate, pairing it with that enter
            // event.
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch).set(UsageEvent.CommonEventData.type, pageType).submit()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(url: String, navFrom: String): WebPageFragment {
            return WebPageFragment().apply {
                // onCreate and onCreateView both read the URL back from these arguments under "extra_url".
                setArguments(Bundle().apply {
                    putString("extra_url", url)
                    putString("extra_nav_from", navFrom)
                })
            }
        }
    }
}
