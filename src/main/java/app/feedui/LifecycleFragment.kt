/*
 * Base fragment that republishes its own lifecycle callbacks as `FragmentEvent` values through
 * `lifecycle()`. It also routes toolbar menu clicks into `onOptionsItemSelected` and tags every
 * activity it launches. Events for creating callbacks are sent after `super`, and events for
 * tearing-down callbacks are sent before `super`. As a result, subscribers see `START` once the
 * fragment has started and `STOP` while it is still started.
 */
package app.feedui

import res.IdRes
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import events.FragmentEvent
import flipboard.activities.FlipboardActivity
import flipboard.activities.toolbar
import flipboard.gui.actionbar.FLToolbar
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import lifecycle.LifecycleProvider

open class LifecycleFragment : Fragment(), LifecycleProvider<FragmentEvent> {

    /**
     * A `BehaviorSubject` replays the latest event to each new subscriber, so a late subscriber
     * still learns the current state.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()

    val flipboardActivity: FlipboardActivity?
        get() = hostActivity

    val hostActivity: FlipboardActivity?
        get() = getActivity() as FlipboardActivity?

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    /**
     * Emitted before `super` so subscribers can release resources while the fragment is still in
     * the started state.
     */
    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
        if (isAdded) {
            // Prefers a toolbar inside this fragment's own view. Otherwise it falls back to the
            // host activity's toolbar; if neither exists, menu clicks are not wired.
            var toolbar: FLToolbar? = view.findViewById<FLToolbar>(IdRes.toolbar)
            if (toolbar == null) {
                toolbar = hostActivity?.toolbar
            }
            toolbar?.addMenuItemClickListener { item -> onMenuItemSelected(item) }
        }
    }

    override fun startActivity(intent: Intent) {
        // The extra is only added when absent, so a value the caller already set is kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    override fun lifecycle(): Observable<FragmentEvent> {
        // `hide()` hands out a plain `Observable`, so callers cannot cast it back to the subject
        // and push events.
        return lifecycleSubject.hide()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    override fun onDestroy() {
        this.lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivityForResult(intent, requestCode)
    }

    override fun onDestroyView() {
        this.lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }
}
