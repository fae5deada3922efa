package viewutil

import android.view.View
import android.view.ViewGroup
import cards.CardView
import nj.CarouselActivable
import java.util.WeakHashMap

/**
 * Tells the cards on a page that the page became visible (active) or hidden. The view tree is
 * walked from the given root; each [CardView] gets the visibility callbacks and each
 * [CarouselActivable] is activated or deactivated. A card or carousel passes the state on to
 * its own children, so the walk does not go inside them.
 *
 * A card that is shown gets its impression callbacks once per showing. Repeating the same
 * state does nothing.
 */
object SectionViewUtils {
    private val shown = WeakHashMap<CardView, Boolean>()

    @JvmStatic
    fun dispatchVisibility(root: View?, visible: Boolean) {
        if (root == null) {
            return
        }
        when (root) {
            is CardView -> updateCard(root, visible)
            is CarouselActivable -> root.setCarouselActive(visible)
            is ViewGroup -> for (i in 0 until root.childCount) {
                dispatchVisibility(root.getChildAt(i), visible)
            }
        }
    }

    @JvmStatic
    fun applyActiveState(root: View?, active: Boolean) = dispatchVisibility(root, active)

    @JvmStatic
    fun setActive(root: View?, active: Boolean) = dispatchVisibility(root, active)

    private fun updateCard(card: CardView, visible: Boolean) {
        val wasVisible = synchronized(shown) { shown[card] == true }
        if (visible == wasVisible) {
            return
        }
        card.setActive(visible)
        card.onVisibilityToggled(visible)
        card.onVisibilityChanged(visible)
        card.onPageVisibilityChanged(visible)
        card.trackImpression(visible)
        if (visible) {
            synchronized(shown) { shown[card] = true }
            card.onBecomeVisible()
            card.trackImpression()
        } else {
            synchronized(shown) { shown.remove(card) }
        }
    }
}
