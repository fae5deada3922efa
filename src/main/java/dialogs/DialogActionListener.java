package dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * Hears what the user does with an {@link FLDialog}. Every method has an empty default, so a
 * listener overrides only what it cares about. The positive button reaches {@link #onPositive},
 * which by default passes on to {@link #onPositiveClick} and from there to {@link #onAction}; the
 * negative and neutral buttons work the same way.
 */
public interface DialogActionListener {

    default void onPositive(DialogFragment dialog) {
        onPositiveClick(dialog);
    }

    default void onPositiveClick(DialogFragment dialog) {
        onAction(dialog);
    }

    /** The dialog's main action was chosen (the positive button). */
    default void onAction(DialogFragment dialog) {
    }

    default void onNegative(DialogFragment dialog) {
        onNegativeClick(dialog);
    }

    default void onNegativeClick(DialogFragment dialog) {
    }

    default void onNeutral(DialogFragment dialog) {
        onNeutralClick(dialog);
    }

    default void onNeutralClick(DialogFragment dialog) {
    }

    /** The dialog went away, whichever way it was closed. */
    default void onDismiss(DialogFragment dialog) {
    }

    /** The user closed the dialog with back or a tap outside it. */
    default void onCancel(DialogFragment dialog) {
    }
}
