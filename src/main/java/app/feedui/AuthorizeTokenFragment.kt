package app.feedui

import ads.nativead.setTitleFromResource
import res.IdRes
import res.LayoutRes
import res.StringRes
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.zxing.integration.android.IntentIntegrator
import dialog.AlertDialogBuilder
import extensions.applySchedulers
import toolbox.toObservable
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager

class AuthorizeTokenFragment : LifecycleFragment() {

    /**
     * Holds the argument URI between `onCreate` and `onCreateView`; it is cleared once handled.
     */
    private var tokenUri: Uri? = null

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // `parseActivityResult` returns null for request codes that are not the scanner's.
        // Contents are null when the scan is cancelled, so both cases are ignored.
        IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)?.let { result ->
            result.contents?.let { content ->
                if (!content.isBlank()) {
                    val uri = Uri.parse(content)
                    handleUri(activity, uri)
                    tokenUri = null
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokenUri = arguments?.get(EXTRA_TOKEN_URI) as? Uri
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Clearing both the field and the arguments bundle stops the same link from being
        // authorized again when the view or fragment is recreated. Recreation would otherwise read
        // the retained arguments again in `onCreate`.
        tokenUri?.let { uri ->
            handleUri(activity, uri)
            tokenUri = null
            arguments?.clear()
        }

        val contentView: View = inflater.inflate(LayoutRes.authorize_token, container, false)
        contentView.findViewById<View>(IdRes.scan_button).setOnClickListener { onScanButtonClick(it) }
        return contentView
    }

    private fun onScanButtonClick(v: View) {
        IntentIntegrator(activity).initiateScan()
    }

    companion object {

        private const val EXTRA_TOKEN_URI = "extra_token_uri"

        @JvmStatic
        public fun newInstance(uri: Uri?): AuthorizeTokenFragment {
            return AuthorizeTokenFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(EXTRA_TOKEN_URI, uri)
                }
            }
        }

        private fun handleUri(context: Context?, uri: Uri) {
            if (context == null) {
                return
            }
            if (uri.scheme == "flipboard" && uri.host == "authorize") {
                val fm: FlipboardManager = FlipboardManager.instance
                if (!fm.networkManager.isLoggedIn()) {
                    AlertDialogBuilder(context).apply {
                        setTitleFromResource(StringRes.authorize_failed_title)
                        setMessage(StringRes.login_required_message)
                        setPositiveButton(StringRes.ok_button, null)
                        show()
                    }
                } else {
                    // If the link has no `token` parameter, this is null and is passed through
                    // unchanged.
                    val token = uri.getQueryParameter("token")
                    fm.flapClient.client.authorizeToken(token).toObservable()
                        .applySchedulers()
                        .onErrorReturn { toErrorResult(it) }
                        .subscribe { showAuthorizeResult(context, it) }
                }
            } else {
                AlertDialogBuilder(context).apply {
                    setTitleFromResource(StringRes.invalid_link_title)
                    setMessage(StringRes.invalid_link_message)
                    setPositiveButton(StringRes.ok_button, null)
                    show()
                }
            }
        }

        /**
         * Ignores the throwable and returns a freshly constructed result; `showAuthorizeResult`
         * then branches on its `success` flag.
         */
        private fun toErrorResult(it: Throwable?): FlapObjectResult<*> {
            return FlapObjectResult<Any>()
        }

        private fun showAuthorizeResult(context: Context, result: FlapObjectResult<*>) {
            if (result.success) {
                AlertDialogBuilder(context).apply {
                    setTitleFromResource(StringRes.authorize_success_title)
                    setPositiveButton(StringRes.ok_button, null)
                    show()
                }
            } else {
                AlertDialogBuilder(context).apply {
                    setTitleFromResource(StringRes.authorize_failed_title)
                    setMessage(StringRes.authorize_failed_message)
                    setPositiveButton(StringRes.ok_button, null)
                    show()
                }
            }
        }
    }
}
