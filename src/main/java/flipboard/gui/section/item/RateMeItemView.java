/*
 * A feed card asks the user to rate the app, with yes and no buttons, an info block and a help
 * link. onFinishInflate wires the buttons to onRateAccepted and onRateDenied and wires the link to
 * openHelp. Each answer stores the choice under rate_state in preferences and on the user, then
 * submits a usage event that carries the rate_me_shown_count preference. The yes path also opens
 * the rating page and logs an analytics event, and both paths then switch the card to a follow-up
 * message.
 */
package flipboard.gui.section.item;

import res.ColorRes2;
import res.IdRes;
import res.StringRes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import flipboard.gui.FLTextView;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.ConfigProvider;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import ads.nativead.ExternalLinks;

public class RateMeItemView extends FrameLayout implements ItemView {
    private FeedItem item;
    private FLTextView linkView;
    View yesButton;
    View noButton;
    View infoView;
    TextView titleView;
    TextView messageView;

    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public boolean isDismissable() {
        return false;
    }

    @Override
    public void bindItem(Section section, Section parentSection, FeedItem feedItem) {
        item = feedItem;
        // Binding only records the item and paints the background; the card's text comes from the
        // layout.
        setBackgroundColor(ContextCompat.getColor(getContext(), ColorRes2.rate_me_background));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every view here is looked up without a null check, so the layout must contain each of
        // these ids.
        yesButton = findViewById(IdRes.rate_yes);
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateAccepted();
            }
        });
        noButton = findViewById(IdRes.rate_no);
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateDenied();
            }
        });
        findViewById(IdRes.rate_network_tablet_top_link).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });
        infoView = findViewById(IdRes.rate_info_block);
        titleView = (TextView) findViewById(IdRes.rate_title);
        messageView = (TextView) findViewById(IdRes.rate_message);
        linkView = (FLTextView) findViewById(IdRes.rate_network_tablet_top_link);
        // linkView is the same view that got the help click listener above; the underline flag
        // makes its text read as a link.
        linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void setActionListener(int action, OnClickListener onClickListener) {

    }

    @Override
    public boolean setOffset(int offset) {
        return false;
    }

    public void onRateDenied() {
        // The answer is saved in two places, the shared preferences and the current user, before
        // anything on screen changes.
        FlipboardManager.getInstance().getPrefs().edit().putString("rate_state", "no").apply();
        FlipboardManager.getInstance().getUser().setRateState("no");
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.type, "rate_app");
        event.set(UsageEvent.CommonEventData.target_id, "rate denied");

        // The shown count defaults to 0 when the preference was never written.
        int shownCount = FlipboardManager.getInstance().getPrefs().getInt("rate_me_shown_count", 0);
        event.set(UsageEvent.CommonEventData.number_items, shownCount);
        event.submit();

        titleView.setText(getResources().getString(StringRes.help));
        // Clipping is turned off so the children can still be drawn while they are translated
        // outside their own bounds during the slide.
        setClipChildren(false);
        // The buttons slide down by their own height and fade out while the info block slides up
        // and fades, all over 400 ms.
        yesButton.animate().translationY(yesButton.getHeight()).alpha(0f).setDuration(400).start();
        noButton.animate().translationY(noButton.getHeight()).alpha(0f).setDuration(400).start();
        infoView.animate().translationY(-infoView.getHeight()).alpha(0f).setDuration(400).start();
        titleView.setVisibility(View.VISIBLE);
        linkView.setVisibility(View.VISIBLE);
        // The title and link start one height away from their final spot at zero alpha, then slide
        // into place as they fade in over the same 400 ms.
        titleView.setTranslationY(titleView.getHeight());
        linkView.setTranslationY(-linkView.getHeight());
        titleView.setAlpha(0f);
        linkView.setAlpha(0f);
        titleView.animate().alpha(1f).translationY(0f).setDuration(400).start();
        linkView.animate().alpha(1f).translationY(0f).setDuration(400).start();

        // One redraw after the 400 ms animations have run.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, 400);
    }

    public void onRateAccepted() {
        FlipboardManager.getInstance().getPrefs().edit().putString("rate_state", "yes").apply();
        FlipboardManager.getInstance().getUser().setRateState("yes");
        ConfigSetting config = ConfigProvider.getConfigSetting();
        // Briefing builds use the briefing rating URL from the config and all others use the
        // normal one; the URL opens in whatever activity handles ACTION_VIEW.
        Uri uri = Uri.parse(FlipboardManager.getInstance().isBriefing() ? config.getAppRatingBriefingURL() : config.getAppRatingURL());
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));

        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.type, "rate_app");
        event.set(UsageEvent.CommonEventData.target_id, "rate clicked");

        int shownCount = FlipboardManager.getInstance().getPrefs().getInt("rate_me_shown_count", 0);
        event.set(UsageEvent.CommonEventData.number_items, shownCount);
        event.submit();

        Bundle rateParams = new Bundle();
        rateParams.putInt("quantity", shownCount);
        // The same shown count is sent to Firebase Analytics as "quantity" under willing_to_rate.
        FlipboardManager.getInstance().getFirebaseAnalytics().logEvent("willing_to_rate", rateParams);

        // After one second the card switches to a neutral title and the help message. INVISIBLE
        // keeps the buttons and info block taking up space, so the card does not resize.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                titleView.setText(getResources().getString(StringRes.rate_title_neutral));
                messageView.setText(getResources().getString(StringRes.help));
                titleView.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.VISIBLE);
                yesButton.setVisibility(INVISIBLE);
                noButton.setVisibility(INVISIBLE);
                infoView.setVisibility(INVISIBLE);
            }
        }, 1000);
    }

    public void openHelp() {
        // Needs an Activity context; help is opened with "layout" as its source.
        ExternalLinks.openHelp((Activity) getContext(), "layout");
    }
}
