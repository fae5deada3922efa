/*
 * Builds a fresh flipping-item style on each call, pulling colors, labels, icons, header height
 * and typeface from the shared FlipboardManager instance and its context. Highlighting starts off,
 * and the portrait flag reflects the device orientation at the moment of the call, so a style made
 * before a rotation keeps the old value.
 */
package flipboard.gui

import ai.ColorRes2
import ai.DimenRes
import ai.DrawableRes
import ai.StringRes

import flipboard.app.flipping.FlipItem
import flipboard.service.FlipboardManager

import utils.ViewUtils

object FlipItemFactory {
    fun createFlippingItem(): FlipItem.Style {
        return FlipItem.Style().apply {
            val instance = FlipboardManager.instance
            accentColor = ViewUtils.resolveColor(instance.context, ColorRes2.fl_blue)
            freeText = instance.context.getString(StringRes.free)
            sponsoredText = instance.context.getString(StringRes.sponsored)
            playIcon = instance.getDrawable(DrawableRes.ic_carousel_play_white_small)
            replayIcon = instance.getDrawable(DrawableRes.ic_carousel_replay)
            videoHeaderText = instance.context.getString(StringRes.carousel_header_video)
            playArticleText = instance.context.getString(StringRes.play_article)
            headerHeight = instance.resources.getDimensionPixelSize(DimenRes.magazine_header_height)
            typeface = instance.medium
            highlighted = false
            isPortrait = instance.isPhonePortrait()
        }
    }
}
