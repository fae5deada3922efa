/*
 * Carousel header that asks the user to confirm an email address, prefilled from the flipboard
 * account. The title and message stack from the top, while the email field and confirm button
 * share a bottom row, the button on the right. Tapping the button runs submitEmail, which checks
 * the text, sends it through the Flap client off the main thread and shows a success or error
 * dialog with the result. Every dialog needs a host set through setActivity; without one, results
 * produce no dialog. The static bypassConfirmPrompt sets a preference flag and posts a refresh
 * event.
 */
package flipboard.gui.section.header;

import res.IdRes;
import res.StringRes;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import dialogs.DialogActionListener;
import dialogs.FLDialog;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.CarouselItemBase;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

import io.reactivex.observers.DisposableObserver;

import utils.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class ConfirmEmailHeaderView extends CarouselItemBase {

    private FLTextView titleView;
    private FLTextView messageView;
    private FLEditText emailField;
    private FLButton confirmButton;
    /**
     * Host for every dialog; until setActivity is called, success and error dialogs are skipped.
     */
    FlipboardActivity activity;

    public ConfirmEmailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Static, so callers can set the flag without a view; the refresh event lets listeners re-read
     * preferences.
     */
    public static void bypassConfirmPrompt() {
        FlipboardManager.getInstance().getPrefs().edit().putBoolean("pref_key_bypass_confirm_email_prompt_delay", true).apply();
        FlipboardManager.getInstance().postRefreshEvent();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = (FLTextView) findViewById(IdRes.confirm_email_title);
        messageView = (FLTextView) findViewById(IdRes.confirm_email_message);
        emailField = (FLEditText) findViewById(IdRes.confirm_email_input);
        confirmButton = (FLButton) findViewById(IdRes.confirm_email_button);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });

        // Prefills the field with the email of the account stored under the flipboard key.
        String userEmail = FlipboardManager.getInstance().getUser().getAccount("flipboard").getEmail();
        emailField.setText(userEmail);

        // A display event is logged each time the view is inflated.
        UsageEvent eventLog = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general);
        eventLog.set("type", "confirm_email");
        eventLog.submit();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Height inside the padding; the bottom row is placed against it.
        int height = bottom - top - getPaddingTop() - getPaddingBottom();
        int leftPos = getPaddingLeft();
        int rightPos = right - left - getPaddingRight();
        int currentTopPos = getPaddingTop();

        // Each placeTop result is added to the running position so the message starts below the
        // title.
        currentTopPos += CarouselItemBase.placeTop(titleView, currentTopPos, leftPos, rightPos, Gravity.CENTER);
        currentTopPos += CarouselItemBase.placeTop(messageView, currentTopPos, leftPos, rightPos, Gravity.CENTER);

        // The button meets the right padding edge and the field fills the rest of the row; e.g.
        // with no padding, width 1080 and a 200-pixel button, the button spans 880 to 1080 and the
        // field 0 to 880.
        int buttonLeftPos = rightPos - CarouselItemBase.widthOf(confirmButton);
        CarouselItemBase.placeBottom(confirmButton, height, buttonLeftPos, rightPos, Gravity.CENTER);
        CarouselItemBase.placeBottom(emailField, height, leftPos, buttonLeftPos, Gravity.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The button is measured before the field so its width can be passed as width already
        // used, leaving the field the remainder.
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(messageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(confirmButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(emailField, widthMeasureSpec, CarouselItemBase.widthOf(confirmButton), heightMeasureSpec, 0);

        // The bottom row takes the taller of field and button; e.g. title 40, message 60, field 48
        // and button 52 give 152 before resolveSize applies the height spec, while the width is
        // always the spec size.
        int menuHeight = Math.max(CarouselItemBase.heightOf(emailField), CarouselItemBase.heightOf(confirmButton));
        int mHeight = CarouselItemBase.heightOf(titleView) + CarouselItemBase.heightOf(messageView) + menuHeight;
        int preferredWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(preferredWidth, resolveSize(mHeight, heightMeasureSpec));
    }

    public void setActivity(FlipboardActivity activity) {
        this.activity = activity;
    }

    /**
     * Sends user email to verify ownership, result will be displayed user-facing alert as popup dialogue.
     * showErrorDialog will be displayed for failure cases
     * */
    public void submitEmail() {
        // Surrounding spaces are trimmed; an empty result shows the invalid-email dialog and sends
        // no request.
        final String userEmail = emailField.getText().toString().trim();

        if (StringUtils.isEmpty(userEmail)) {
            String warningInvalidEmail = getResources().getString(StringRes.invalid_email);
            showErrorDialog(warningInvalidEmail);
            return;
        }

        // The request runs on the io scheduler and its callbacks on the main thread, where dialogs
        // and views may be touched.
        FlipboardManager.getInstance().getFlapClient().getClient().updateEmail(userEmail)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<FlapObjectResult<String>>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Any failure shows the generic update-email error rather than the
                        // throwable's text.
                        if (activity != null) {
                            String errorText = activity.getString(StringRes.update_email_error);
                            showErrorDialog(errorText);
                        }
                    }

                    @Override
                    public void onNext(FlapObjectResult<String> result) {
                        if (activity != null) {
                            // An unsuccessful result shows the server's displaymessage in the
                            // error dialog.
                            if (result.success) {
                                FLDialog dialog = new FLDialog();
                                dialog.setTitleRes(StringRes.confirm_email_sent_title);
                                String promptText = String.format(getResources().getString(StringRes.confirm_email_sent_message), userEmail);
                                dialog.setMessage(promptText);
                                dialog.setNegativeButtonRes(StringRes.not_now_button);
                                dialog.setPositiveButtonRes(StringRes.open_mail_button);
                                dialog.setListener(new DialogActionListener() {
                                    @Override
                                    public void onPositiveClick(DialogFragment f) {
                                        UsageEvent eventLog = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                        eventLog.set("type", "confirm_email_prompt");
                                        eventLog.set("method", "open_mail");
                                        eventLog.submit();

                                        // Builds a launcher intent for the device's email app,
                                        // started only while the view still has a context.
                                        Intent mailIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
                                        if (getContext() != null && mailIntent != null) {
                                            getContext().startActivity(mailIntent);
                                        }
                                    }

                                    @Override
                                    public void onNegativeClick(DialogFragment f) {
                                        UsageEvent eventLog = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                        eventLog.set("type", "confirm_email_prompt");
                                        eventLog.set("method", "not_now");
                                        eventLog.submit();
                                    }
                                });
                                dialog.show(activity, "confirm_success_dialog");

                                // Logs entry to the prompt; each button logs the exit with its own
                                // method value.
                                UsageEvent eventLog = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert);
                                eventLog.set("type", "confirm_email_prompt");
                                eventLog.submit();

                                // When the submitted address differs from the account's stored
                                // one, user info is refreshed so the account can pick up the
                                // change.
                                String emailObserved = FlipboardManager.getInstance().getUser().getAccount("flipboard").getEmail();
                                if (!userEmail.equals(emailObserved)) {
                                    FlipboardManager.getInstance().getUser().refreshUserInfo(null);
                                }
                            } else {
                                showErrorDialog(result.displaymessage);
                            }
                        }
                    }
                });
    }

    /**
     * Shows a one-button error dialog, or nothing if no activity was set.
     */
    void showErrorDialog(String errorText) {
        if (activity != null) {
            FLDialog dialog = new FLDialog();
            dialog.setTitleRes(StringRes.error_title);
            dialog.setMessage(errorText);
            dialog.setPositiveButtonRes(StringRes.ok_button);
            dialog.show(activity, "error_dialog");
        }
    }
}
