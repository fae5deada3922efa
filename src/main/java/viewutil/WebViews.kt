@file:JvmName("WebViews")

package viewutil

import android.webkit.WebView

/** Runs [script] in the page shown by this web view; the result is not needed. */
fun WebView.evaluate(script: String) {
    evaluateJavascript(script, null)
}
