/*
 * Shows the bundled licenses.html asset in a WebView built in code, which is the fragment's whole
 * view. newInstance simply calls the no-argument constructor.
 */
package app.feedui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class LicensesFragment : LifecycleFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val webView = WebView(inflater.context)
        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        webView.loadUrl("file:///android_asset/licenses.html")
        return webView
    }

    companion object {
        @JvmStatic
        fun newInstance() : LicensesFragment {
            return LicensesFragment()
        }
    }
}
