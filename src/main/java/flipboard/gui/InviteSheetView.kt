package flipboard.gui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.acceptInvite
import flipboard.model.Invite
import flipboard.service.Section

/**
 * The sheet that asks whether to accept an invitation to contribute to a magazine: who invited
 * the user to which magazine, with "Join" and "Not now". "Join" accepts the invite on the server;
 * the callback given to [setup] gets true once it was accepted, false for "Not now". A failed
 * accept leaves the sheet open.
 */
class InviteSheetView(context: Context) : LinearLayout(context) {

    private val messageView = TextView(context)
    private val acceptButton = Button(context)
    private val declineButton = Button(context, null, android.R.attr.borderlessButtonStyle)

    init {
        orientation = VERTICAL
        val padding = (24 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        setBackgroundColor(0xFFFFFFFF.toInt())
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        addView(messageView)
        val buttons = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.END
            setPadding(0, padding / 2, 0, 0)
        }
        declineButton.setText(R.string.gui_invite_sheet_decline)
        acceptButton.setText(R.string.gui_invite_sheet_accept)
        buttons.addView(declineButton)
        buttons.addView(acceptButton)
        addView(buttons)
    }

    fun setup(section: Section, invite: Invite, onAnswer: (Boolean) -> Unit) {
        val magazine = invite.title ?: section.title.orEmpty()
        messageView.text = context.getString(R.string.gui_invite_sheet_message, invite.authorDisplayName.orEmpty(), magazine)
        acceptButton.setOnClickListener {
            acceptButton.isEnabled = false
            acceptInvite(context as FlipboardActivity, section, invite) { accepted ->
                acceptButton.isEnabled = true
                if (accepted) onAnswer(true)
            }
        }
        declineButton.setOnClickListener { onAnswer(false) }
    }
}
