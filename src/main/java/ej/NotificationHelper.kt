package ej

import android.content.Context
import androidx.core.app.NotificationManagerCompat

object NotificationHelper {

    /** Removes the app's notification with this id; -1 (no id) does nothing. */
    @JvmStatic
    fun dismissNotification(context: Context, notificationId: Int) {
        if (notificationId == -1) return
        NotificationManagerCompat.from(context).cancel(notificationId)
    }
}
