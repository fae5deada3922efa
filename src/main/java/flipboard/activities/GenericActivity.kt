/*
 * Hosts one of two presenter-driven screens, chosen by the integer "extra_type" that newIntent and
 * start write. onCreate maps 0 to DefaultPresenter and 1 to ChangeEmailPage. For any other value
 * it logs a non-fatal error and finishes. The chosen Presenter decides whether the toolbar layout
 * is used and supplies the title, page name and ready flag. Its view is then added to the content
 * frame, and activity results reach it after the base class has handled them.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.feedui.ChangeEmailPage
import feedui.DefaultPresenter
import flipboard.gui.actionbar.FLToolbar
import res.R
import ads.nativead.logNonFatal

/**
 * A general activity to host various simple Flipboard views.
 */
class GenericActivity : FlipboardActivity() {

    /**
     * Stays null when the type is invalid, so pageName falls back to "unknown_generic" and
     * onActivityResult forwards nothing.
     */
    private var presenter: Presenter? = null

    override val pageName: String
        get() = presenter?.pageName ?: "unknown_generic"

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResult2(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra reads as -1, which lands in the else branch and closes the activity.
        val type = intent.getIntExtra("extra_type", -1)
        presenter = when (type) {
            0 -> {
                DefaultPresenter(this)
            }
            1 -> {
                ChangeEmailPage(this)
            }
            else -> {
                logNonFatal(IllegalArgumentException("Invalid presenter type for GenericActivity"))
                finish()
                // Returning here skips setContentView, so a finishing activity never inflates a
                // layout.
                return
            }
        }

        // The non-null assertion holds because every branch that does not return has just assigned
        // the field.
        val presenter = presenter!!

        if (presenter.hasToolbar()) {
            setContentView(R.layout.generic_activity_toolbar)
            val toolbar: FLToolbar = findViewById(R.id.generic_activity_toolbar)
            setupToolbar(toolbar)
            val title = presenter.title
            // A blank title leaves whatever title the layout and setupToolbar gave the toolbar.
            if (!title.isBlank()) {
                toolbar.title = title
            }
        } else {
            setContentView(R.layout.generic_activity)
        }
        // The ready flag is read once at creation, so later changes in the presenter's readiness
        // are not picked up here.
        isReady = presenter.isReady()

        // Both layouts must contain content_frame, or findViewById yields no view to add to.
        findViewById<ViewGroup>(R.id.content_frame)
                .addView(presenter.view)
    }

    /** Presenter for [GenericActivity]. */
    interface Presenter {
        val view: View

        /**
         * The default true selects the generic_activity_toolbar layout.
         */
        fun hasToolbar(): Boolean = true

        val pageName: String

        /** Title shown in the toolbar. */
        val title: String

        fun isReady() = true

        /**
         * Receives every result this activity gets, including request codes the presenter did not
         * start itself.
         */
        fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?)
    }

    companion object {
        /**
         * Only 0 and 1 produce a screen; any other type makes the activity finish as soon as it is
         * created.
         */
        fun newIntent(context: Context, type: Int): Intent {
            return Intent(context, GenericActivity::class.java).apply {
                putExtra("extra_type", type)
            }
        }

        fun start(context: Context, type: Int) {
            context.startActivity(newIntent(context, type))
        }
    }
}
