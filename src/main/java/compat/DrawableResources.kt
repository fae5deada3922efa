package compat

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat

object DrawableResources {

    /** The drawable [id] for [theme] (null for no theme); throws when the resource has none. */
    @JvmStatic
    fun getDrawable(resources: Resources, id: Int, theme: Resources.Theme?): Drawable =
        ResourcesCompat.getDrawable(resources, id, theme)
            ?: throw Resources.NotFoundException("No drawable for resource 0x${Integer.toHexString(id)}")
}
