package toolbox

import android.content.Context
import utils.ViewUtils

/** The color of a color resource or theme attribute. */
fun getColor(context: Context, id: Int): Int = ViewUtils.getColor(context, id)
