package anim

import flipboard.app.R

/** Window animations for opening items. */
object ItemAnimations {
    /** An opened image grows out of the middle of the screen and fades in. */
    @JvmField
    val expandEnter: Int = R.anim.gui_item_expand_enter
}
