package flipboard.gui

import android.app.Application

/** What the app shows at the moment; nothing asks it. */
@Suppress("UNUSED_PARAMETER")
class ViewState(application: Application)
