/*
 * Supplies the lazy initializer for the activity's view model, fetching it from a
 * ViewModelProvider bound to the given activity.
 */
package flipboard.home

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

class TocViewModelInitializer(private val owner: FragmentActivity) :
    () -> TabletTocActivity.TocViewModel {
    override fun invoke() = ViewModelProvider(owner)[TabletTocActivity.TocViewModel::class.java]
}
