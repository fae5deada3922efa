package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The app's alert dialog: a title, a message and up to three buttons, given as string resources
 * or as text, with a {@link DialogActionListener} told which button was pressed. Texts and
 * buttons are kept in the fragment's arguments, so a recreated dialog shows the same content.
 */
public class FLDialog extends DialogFragment {

    private static final String ARG_TITLE_RES = "fl_dialog_title_res";
    private static final String ARG_TITLE_TEXT = "fl_dialog_title_text";
    private static final String ARG_MESSAGE_RES = "fl_dialog_message_res";
    private static final String ARG_MESSAGE_TEXT = "fl_dialog_message_text";
    private static final String ARG_POSITIVE = "fl_dialog_positive";
    private static final String ARG_NEGATIVE = "fl_dialog_negative";
    private static final String ARG_NEUTRAL = "fl_dialog_neutral";
    private static final String ARG_POSITIVE_TEXT = "fl_dialog_positive_text";
    private static final String ARG_NEGATIVE_TEXT = "fl_dialog_negative_text";

    private DialogActionListener listener;

    public FLDialog() {
        setArguments(new Bundle());
    }

    private Bundle args() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    // ---- title ------------------------------------------------------------------------------------

    /** The title's string resource, 0 when there is none. */
    public int getTitle() {
        return args().getInt(ARG_TITLE_RES);
    }

    public void setTitle(int titleRes) {
        args().putInt(ARG_TITLE_RES, titleRes);
    }

    public void setTitle(CharSequence title) {
        setTitleText(title == null ? null : title.toString());
    }

    public void setTitleRes(int titleRes) {
        setTitle(titleRes);
    }

    public void setTitleId(int titleRes) {
        setTitle(titleRes);
    }

    public void setTitleResource(int titleRes) {
        setTitle(titleRes);
    }

    public void setTitleText(String title) {
        args().putString(ARG_TITLE_TEXT, title);
    }

    // ---- message ------------------------------------------------------------------------------------

    /** The message text, or null when none was given as text. */
    public String getMessage() {
        return args().getString(ARG_MESSAGE_TEXT);
    }

    public void setMessage(String message) {
        args().putString(ARG_MESSAGE_TEXT, message);
        Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).setMessage(message);
        }
    }

    public void setMessage(int messageRes) {
        args().putInt(ARG_MESSAGE_RES, messageRes);
    }

    public void setMessageRes(int messageRes) {
        setMessage(messageRes);
    }

    public void setMessageId(int messageRes) {
        setMessage(messageRes);
    }

    public void setMessageResource(int messageRes) {
        setMessage(messageRes);
    }

    // ---- buttons ----------------------------------------------------------------------------------

    /** The positive button's string resource, 0 when there is none. */
    public int getPositive() {
        return args().getInt(ARG_POSITIVE);
    }

    public void setPositive(int textRes) {
        args().putInt(ARG_POSITIVE, textRes);
    }

    public int getNegative() {
        return args().getInt(ARG_NEGATIVE);
    }

    public void setNegative(int textRes) {
        args().putInt(ARG_NEGATIVE, textRes);
    }

    public int getNeutral() {
        return args().getInt(ARG_NEUTRAL);
    }

    public void setNeutral(int textRes) {
        args().putInt(ARG_NEUTRAL, textRes);
    }

    public void setPositiveButton(int textRes) {
        setPositive(textRes);
    }

    public void setPositiveButton(String text) {
        args().putString(ARG_POSITIVE_TEXT, text);
    }

    public void setPositiveButtonRes(int textRes) {
        setPositive(textRes);
    }

    public void setPositiveButtonId(int textRes) {
        setPositive(textRes);
    }

    public void setPositiveRes(int textRes) {
        setPositive(textRes);
    }

    public void setNegativeButton(int textRes) {
        setNegative(textRes);
    }

    public void setNegativeButton(String text) {
        args().putString(ARG_NEGATIVE_TEXT, text);
    }

    public void setNegativeButtonRes(int textRes) {
        setNegative(textRes);
    }

    public void setNegativeRes(int textRes) {
        setNegative(textRes);
    }

    public void setNeutralButton(int textRes) {
        setNeutral(textRes);
    }

    // ---- listener ---------------------------------------------------------------------------------

    public DialogActionListener getListener() {
        return listener;
    }

    public void setListener(DialogActionListener listener) {
        this.listener = listener;
    }

    public void setActionListener(DialogActionListener listener) {
        setListener(listener);
    }

    public void setDialogActionListener(DialogActionListener listener) {
        setListener(listener);
    }

    // ---- showing ----------------------------------------------------------------------------------

    public void show(FragmentActivity activity, String tag) {
        if (activity.isFinishing() || activity.getSupportFragmentManager().isStateSaved()) {
            return;
        }
        show(activity.getSupportFragmentManager(), tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = args();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        String titleText = args.getString(ARG_TITLE_TEXT);
        if (!TextUtils.isEmpty(titleText)) {
            builder.setTitle(titleText);
        } else if (args.getInt(ARG_TITLE_RES) != 0) {
            builder.setTitle(args.getInt(ARG_TITLE_RES));
        }
        String messageText = args.getString(ARG_MESSAGE_TEXT);
        if (messageText != null) {
            builder.setMessage(messageText);
        } else if (args.getInt(ARG_MESSAGE_RES) != 0) {
            builder.setMessage(args.getInt(ARG_MESSAGE_RES));
        }
        String positiveText = args.getString(ARG_POSITIVE_TEXT);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, this::onButton);
        } else if (args.getInt(ARG_POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(ARG_POSITIVE), this::onButton);
        }
        String negativeText = args.getString(ARG_NEGATIVE_TEXT);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, this::onButton);
        } else if (args.getInt(ARG_NEGATIVE) != 0) {
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE), this::onButton);
        }
        if (args.getInt(ARG_NEUTRAL) != 0) {
            builder.setNeutralButton(args.getInt(ARG_NEUTRAL), this::onButton);
        }
        return builder.create();
    }

    private void onButton(DialogInterface dialog, int which) {
        DialogActionListener l = listener;
        if (l == null) {
            return;
        }
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                l.onPositive(this);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                l.onNegative(this);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                l.onNeutral(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss(this);
        }
    }
}
