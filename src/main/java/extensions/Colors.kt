@file:JvmName("ColorExtensions")

package extensions

import android.content.Context
import utils.ViewUtils

/** The color of a color resource, or of a theme attribute. */
fun Context.getColorCompat(id: Int): Int = ViewUtils.getColorCompat(this, id)

@JvmName("colorCompatOf")
fun getColorCompat(context: Context, id: Int): Int = ViewUtils.getColorCompat(context, id)

/** The color a theme attribute (or color resource) resolves to in this context's theme. */
fun Context.getThemeColor(id: Int): Int = ViewUtils.getThemeColor(this, id)

@JvmName("themeColorOf")
fun getThemeColor(context: Context, id: Int): Int = ViewUtils.getThemeColor(context, id)

fun Context.getAttrColor(attr: Int): Int = ViewUtils.getAttrColor(this, attr)
