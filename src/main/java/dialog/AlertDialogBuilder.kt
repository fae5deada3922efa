package dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * The app's alert dialog builder: an AppCompat builder whose setters return this type, so chains
 * (from Java too) keep it.
 */
open class AlertDialogBuilder @JvmOverloads constructor(context: Context, themeResId: Int = 0) :
    AlertDialog.Builder(context, themeResId) {

    override fun setTitle(titleId: Int): AlertDialogBuilder = apply { super.setTitle(titleId) }

    override fun setTitle(title: CharSequence?): AlertDialogBuilder = apply { super.setTitle(title) }

    override fun setMessage(messageId: Int): AlertDialogBuilder = apply { super.setMessage(messageId) }

    override fun setMessage(message: CharSequence?): AlertDialogBuilder = apply { super.setMessage(message) }

    fun setMessageRes(messageId: Int): AlertDialogBuilder = setMessage(messageId)

    override fun setIcon(iconId: Int): AlertDialogBuilder = apply { super.setIcon(iconId) }

    override fun setIcon(icon: Drawable?): AlertDialogBuilder = apply { super.setIcon(icon) }

    override fun setView(layoutResId: Int): AlertDialogBuilder = apply { super.setView(layoutResId) }

    override fun setView(view: View?): AlertDialogBuilder = apply { super.setView(view) }

    override fun setCancelable(cancelable: Boolean): AlertDialogBuilder = apply { super.setCancelable(cancelable) }

    override fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder =
        apply { super.setPositiveButton(textId, listener) }

    override fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder =
        apply { super.setPositiveButton(text, listener) }

    override fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder =
        apply { super.setNegativeButton(textId, listener) }

    override fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder =
        apply { super.setNegativeButton(text, listener) }

    override fun setNeutralButton(textId: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder =
        apply { super.setNeutralButton(textId, listener) }

    override fun setNeutralButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder =
        apply { super.setNeutralButton(text, listener) }

    override fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener?): AlertDialogBuilder =
        apply { super.setOnDismissListener(onDismissListener) }

    override fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener?): AlertDialogBuilder =
        apply { super.setOnCancelListener(onCancelListener) }

    override fun setItems(itemsId: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder =
        apply { super.setItems(itemsId, listener) }

    override fun setItems(items: Array<out CharSequence>?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder =
        apply { super.setItems(items, listener) }

    fun showDialog(): AlertDialog = show()
}
