/*
 * setup builds the cover's views once, then sets the greeting and subscribes to the user's cover
 * stories, replacing any earlier subscription. Each update shows the first story that has an image
 * and is not a section cover. The subscription lasts while the view is attached: detaching
 * disposes it, and reattaching calls setup again, but only if setup has already run, because the
 * image view has a parent only after that.
 */
package flipboard.gui.toc

import ads.nativead.TextFormatter
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The cover in front of the tablet table of contents: the top cover story's picture filling the
 * page, with a greeting for the time of day and the story's title over it. It follows the cover
 * stories as they update.
 */
class CoverPage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val imageView = FLMediaView(context)
    private val greetingView = TextView(context)
    private val titleView = TextView(context)
    private var subscription: Disposable? = null

    fun setup() {
        // Guards the one-time building of the views, so setup can run again from
        // onAttachedToWindow without adding them twice.
        if (imageView.parent == null) {
            // Index 0 puts the picture beneath the text panel added later.
            addView(imageView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            val padding = (32 * resources.displayMetrics.density).toInt()
            val texts = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, padding)
                // A translucent black panel behind the white text keeps it readable over any
                // picture.
                setBackgroundColor(0x66000000)
            }
            greetingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f)
            greetingView.setTypeface(greetingView.typeface, Typeface.BOLD)
            greetingView.setTextColor(Color.WHITE)
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            titleView.setTextColor(Color.WHITE)
            texts.addView(greetingView)
            texts.addView(titleView)
            addView(texts, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
        // The greeting is set again on every setup, so a reattached cover shows the greeting for
        // the current time.
        greetingView.text = TextFormatter.getGreeting(context)
        // The old subscription is dropped so only one keeps updating the views.
        subscription?.dispose()
        subscription = FlipboardManager.instance.user.coverStories.itemsObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items ->
                val top = items.firstOrNull { it.availableImage != null && !it.isSectionCover }
                // The stripped title is preferred over the raw one. When no story qualifies, the
                // title is cleared while the last picture stays.
                titleView.text = top?.strippedTitle ?: top?.title
                val image = top?.availableImage
                if (image != null) ImageManager.createRequestBuilder(context).image(image).intoMedia(imageView)
            }, { it.printStackTrace() })
    }

    override fun onDetachedFromWindow() {
        subscription?.dispose()
        subscription = null
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // An open subscription means the cover is already following the stories; a cover that was
        // never built waits for its first setup call.
        if (subscription == null && imageView.parent != null) setup()
    }
}
