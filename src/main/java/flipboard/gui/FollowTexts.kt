package flipboard.gui

import android.content.Context
import flipboard.app.R
import flipboard.model.ConfigService

/** Names of follow and like actions as each service calls them. */
object FollowTexts {
    /** "Favorite" for services that call a like that (Twitter), "Like" elsewhere. */
    @JvmStatic
    fun getLikeTitle(context: Context, service: String?): String =
        context.getString(if (service == "twitter") R.string.gui_favorite else R.string.gui_like)

    @JvmStatic
    fun getLikeTitle(context: Context, service: ConfigService?): String = getLikeTitle(context, service?.id)
}
