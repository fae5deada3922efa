/*
 * Shows an article's reader document in a full-screen dialog built around a WebView. newInstance
 * packs the document (as JSON), the page template and the flags into the fragment's arguments.
 * onCreateView reads them back, buildPage splices an article block into the template, and the
 * WebView loads the result with the article's URL as base. A tapped web link leaves through the
 * WebViewClient: it is posted on the event bus and the dialog closes.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import flipboard.json.JsonUtils
import flipboard.model.ReaderDocument

/**
 * The reader view of an article: the text Readability extracted from the page, shown full screen
 * without the page's clutter. The document is put into the app's reader page (reader.html) just
 * after its body tag; a tapped link is handed to [ReaderEventBus] and the reader closes.
 */
class ReaderFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onCreateDialog, so this title-less full-screen theme is already in
        // place when the dialog is built.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = super.onCreateDialog(savedInstanceState)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireContext())
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // The test covers both http and https. Returning true keeps the WebView from
                // loading the link itself; other schemes return false and load inside the reader.
                if (url.startsWith("http")) {
                    ReaderEventBus.instance.post(ReaderLinkEvent(url))
                    // Unlike dismiss, this does not throw if the fragment's state has already been
                    // saved.
                    dismissAllowingStateLoss()
                    return true
                }
                return false
            }
        }
        val args = requireArguments()
        // This is null when no document was passed; buildPage then renders an article with no
        // title, byline or content.
        val document = args.getString(ARG_DOCUMENT)?.let { JsonUtils.fromJson(it, ReaderDocument::class.java) }
        val html = buildPage(document, args.getString(ARG_HTML), args.getBoolean(ARG_ANNOTATIONS))
        // With the article URL as base, relative links and images in the content resolve against
        // the original page.
        webView.loadDataWithBaseURL(document?.payload?.url, html, "text/html", "utf-8", null)
        return webView
    }

    private fun buildPage(document: ReaderDocument?, template: String?, includeAnnotations: Boolean): String {
        val doc = document?.payload?.document
        val article = buildString {
            append("<article data-annotations=\"").append(includeAnnotations).append("\">")
            doc?.title?.let { append("<h1>").append(Html.escapeHtml(it)).append("</h1>") }
            // Joins whichever of byline and site name exist. Both give "byline • site" and one
            // gives just that one. Neither gives an empty string, so no byline paragraph is
            // written.
            val byline = listOfNotNull(doc?.byline, doc?.siteName).joinToString(" \u2022 ")
            if (byline.isNotEmpty()) append("<p class=\"byline\">").append(Html.escapeHtml(byline)).append("</p>")
            // Content is appended unescaped because it is already HTML, unlike the title and
            // byline.
            append(doc?.content ?: "")
            append("</article>")
        }
        val page = template?.takeIf { it.isNotBlank() }
            ?: "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body></body></html>"
        // Finds the first body tag, with or without attributes. A page without one gets the
        // article appended at its very end.
        val bodyTag = Regex("<body[^>]*>", RegexOption.IGNORE_CASE).find(page) ?: return page + article
        // range.last is the index of the tag's closing '>'. So for "<html><body class=x>rest", the
        // article lands between "<body class=x>" and "rest".
        return page.substring(0, bodyTag.range.last + 1) + article + page.substring(bodyTag.range.last + 1)
    }

    companion object {
        private const val ARG_DOCUMENT = "reader_document"
        private const val ARG_HTML = "reader_html"
        private const val ARG_ITEM_ID = "reader_item_id"
        private const val ARG_SECTION_ID = "reader_section_id"
        private const val ARG_ANNOTATIONS = "reader_include_annotations"
        private const val ARG_AUTHOR_ID = "reader_author_id"

        @JvmStatic
        fun newInstance(
            document: ReaderDocument?,
            readerHtml: String?,
            itemId: String,
            sectionId: String,
            includeAnnotations: Boolean,
            authorId: String?
        ): ReaderFragment = ReaderFragment().apply {
            // These are kept in the arguments bundle so they survive the fragment being recreated;
            // the document travels as a JSON string.
            arguments = Bundle().apply {
                putString(ARG_DOCUMENT, document?.let { JsonUtils.toJson(it) })
                putString(ARG_HTML, readerHtml)
                putString(ARG_ITEM_ID, itemId)
                putString(ARG_SECTION_ID, sectionId)
                putBoolean(ARG_ANNOTATIONS, includeAnnotations)
                putString(ARG_AUTHOR_ID, authorId)
            }
        }
    }
}
