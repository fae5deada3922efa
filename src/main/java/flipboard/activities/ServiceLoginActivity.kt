/*
 * Runs an outside service's sign-in in a WebView and watches each navigation for the app's own
 * redirect. loginUrl builds the start address from the API base URL, the user's uid, and the
 * intent's service, subscribe and optional token extras. handleRedirect lets ordinary web pages
 * load and claims only the service-login redirect. It either reports a failure with the server's
 * error message or hands the parsed account to FlipboardManager. In the success case it finishes
 * on the UI thread once the observer fires. Back first walks the web view's history.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import flipboard.json.JsonUtils
import flipboard.model.UserInfo
import flipboard.service.FlapHosts
import flipboard.service.FlipboardManager
import flipboard.service.Section
import toolbox.Observer

/**
 * Connects an outside service account (extra `service`) to the user. The service's sign-in runs
 * in a web view on the API server, which ends by redirecting to
 * `<scheme>://service-login?userInfo=<UserInfo JSON>`; the account is then added with
 * [FlipboardManager.onServiceLoggedIn] and the screen closes with RESULT_OK.
 */
class ServiceLoginActivity : FlipboardActivity() {
    private lateinit var webView: WebView
    /**
     * Set from the required extra in onCreate, and the screen closes when that extra is missing.
     */
    private lateinit var service: String

    override val pageName: String
        get() = "service_login"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaving here happens before the web view exists, which is why onBackPressed and
        // onDestroy check isInitialized.
        service = intent.getStringExtra(EXTRA_SERVICE) ?: run {
            finish()
            return
        }
        val progress = ProgressBar(this)
        webView = WebView(this).apply {
            // JavaScript is switched on for the sign-in pages, hence the lint suppression on
            // onCreate.
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // Returning true stops the web view from loading the redirect that handleRedirect
                // has handled. Returning false lets normal pages load.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    handleRedirect(request.url)

                override fun onPageFinished(view: WebView, url: String) {
                    // The spinner hides when the first page finishes and is not shown again for
                    // later pages.
                    progress.visibility = View.GONE
                }
            }
        }
        setContentView(FrameLayout(this).apply {
            addView(webView)
            addView(progress, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
        })
        // The title is the service name with its first letter upper-cased, so "example" becomes
        // "Example".
        getToolbar()?.title = service.replaceFirstChar { it.titlecase() }
        webView.loadUrl(loginUrl())
    }

    private fun loginUrl(): String {
        val uid = FlipboardManager.instance.user.uid
        return Uri.parse(FlapHosts.getBaseUrl()).buildUpon()
            .appendEncodedPath("v1/flipboard/serviceLogin/$uid")
            .appendQueryParameter("service", service)
            .appendQueryParameter("subscribe", intent.getBooleanExtra(EXTRA_SUBSCRIBE, false).toString())
            .apply { intent.getStringExtra(EXTRA_TOKEN)?.let { appendQueryParameter("token", it) } }
            .build().toString()
    }

    private fun handleRedirect(uri: Uri): Boolean {
        if (uri.host != REDIRECT_HOST || uri.scheme == "http" || uri.scheme == "https") return false
        // A missing userInfo parameter gives null, which is handled below as a failure.
        val userInfo = uri.getQueryParameter("userInfo")?.let { JsonUtils.fromJson(it, UserInfo::class.java) }
        if (userInfo == null || !userInfo.success) {
            // Shows the server's errormessage parameter when present, otherwise the platform's
            // unknown-name string.
            toaster.showError(uri.getQueryParameter("errormessage") ?: getString(android.R.string.unknownName))
            setResult(Activity.RESULT_CANCELED)
            finish()
            return true
        }
        val from = intent.getStringExtra(EXTRA_OPENED_FROM) ?: "service_login"
        // The observer's callback is moved onto the UI thread with runOnUiThread before setting
        // the result and finishing.
        FlipboardManager.instance.onServiceLoggedIn(service, userInfo, from, object : Observer<FlipboardManager, Section?, Any?> {
            override fun onEvent(sender: FlipboardManager, message: Section?, data: Any?) {
                FlipboardManager.instance.runOnUiThread {
                    // Returns the service name to the caller under EXTRA_SERVICE.
                    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_SERVICE, service))
                    finish()
                }
            }
        })
        // The redirect is consumed at once, even while the account is still being added.
        return true
    }

    override fun onBackPressed() {
        // Back first moves through the sign-in pages' history and leaves the screen only when
        // there is none.
        if (this::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Skipped when onCreate finished before the web view was created.
        if (this::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SERVICE = "service"
        const val EXTRA_SUBSCRIBE = "subscribe"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_OPENED_FROM = "extra_usage_login_opened_from"
        const val REDIRECT_HOST = "service-login"
    }
}
