/*
 * Builds a bottom-sheet compose view that holds a caption editor with mentions and a magazine
 * picker, and flips the given feed item into whichever magazine is chosen. A choice comes either
 * from the picker's callback or from a MagazineSelectedEvent on the app settings change stream,
 * and both go through selectMagazine. For a local image, selectMagazine first asks for storage
 * permission, reserves an upload URL and uploads the image. It then stores the returned remote URL
 * in sourceUrl, clears isLocalImage and calls itself again. Placeholder magazines are created on
 * the server first, and every other magazine goes straight to addToMagazine, which fills a usage
 * event and passes it to submitToMagazine for the asynchronous compose request.
 */
package flipboard.gui;

import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

import kotlin.Unit;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import dialog.AlertDialogBuilder;

import flipboard.activities.FlipboardActivity;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.service.AdTracker;
import flipboard.service.AppSettings;
import flipboard.service.FlipboardEvent;
import flipboard.service.FlipboardManager;
import flipboard.service.FollowSuggestionSource;
import flipboard.service.MagazineSelectedEvent;
import flipboard.service.Section;
import flipboard.service.SectionFetcher;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ViewUtil;
import flipboard.json.JsonUtils;

import upload.ReservedUrl;

import io.reactivex.functions.Function;

import kotlin.jvm.functions.Function1;

import utils.DimensionUtils;
import utils.MapUtils;

import subscribers.Subscriber;
import rxsupport.ViewLifecycle;

import usage.UsageEventFactory;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.Observable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MagazinePicker {
    /**
     * Package-private so ReservedUrlResultMapper can reach the activity when it builds the upload
     * target URL.
     */
    final FlipboardActivity activity;
    private final Section section;
    private final FeedItem feedItem;
    private final String navSource;
    /**
     * Copied onto the usage event as the promoted flag whenever a flip is submitted, including
     * flips into newly created magazines.
     */
    private boolean promoted;
    private final UsageEvent.Filter filter;
    /**
     * Starts as the item's source URL. After a local image is uploaded it holds the remote URL, so
     * later submissions send the remote one.
     */
    private String sourceUrl;
    /**
     * Decides which branch selectMagazine takes. It is set to false after a successful upload so
     * the recursive call submits instead of uploading again.
     */
    private boolean isLocalImage;
    /**
     * Null until setTapListener is called, so both caption listeners check for null before using
     * it.
     */
    private TapListener tapListener;
    /**
     * Called without a null check from selectMagazine and from the permission dialog's cancel
     * button, so callers must pass a listener.
     */
    private CompletionListener completionListener;
    private final View rootView;
    private FLMentionEditText mentionEditText;

    /**
     * Same as the full constructor with a null filter, so flip events carry no filter field.
     */
    public MagazinePicker(FlipboardActivity activity, Section section, FeedItem item,
                          String text, String navSource, CompletionListener listener, boolean promoted) {
        this(activity, section, item, text, navSource, listener, promoted, null);
    }

    public MagazinePicker(FlipboardActivity activity, Section section, FeedItem item,
                          String text, String navSource, CompletionListener listener, boolean promoted, UsageEvent.Filter filter) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated against the activity's bottom sheet only to get layout parameters, and not
        // attached to it; the caller attaches the view through getView.
        rootView = inflater.inflate(LayoutRes.flip_compose_sheet, activity.getBottomSheet(), false);
        LinearLayout contentContainer = (LinearLayout) rootView.findViewById(IdRes.flip_compose_picker_container);
        mentionEditText = (FLMentionEditText) rootView.findViewById(IdRes.flip_compose_caption);

        this.activity = activity;
        this.section = section;
        this.feedItem = item;
        this.navSource = navSource;
        this.promoted = promoted;
        this.filter = filter;
        mentionEditText.setup(activity, "flipboard", null);
        mentionEditText.setText(text);
        completionListener = listener;

        // The item must be non-null because it is dereferenced here. URLUtil.isNetworkUrl accepts
        // only http and https URLs, so an image item whose source is a content or file path gets
        // isLocalImage true. An http image, or any non-image item, gets false.
        sourceUrl = item.getSourceURL();
        isLocalImage = item.isImage() && !URLUtil.isNetworkUrl(sourceUrl);

        // The section is optional. Without one, the picker gets a null id and submissions send a
        // null source remote id.
        String sectionId = section != null ? section.getSectionId() : null;

        FlipMagazinePicker picker = new FlipMagazinePicker(activity, sectionId, new Function1<Magazine, Unit>() {
            @Override
            public Unit invoke(Magazine magazine) {
                selectMagazine(magazine);
                // Returning null satisfies the Kotlin Unit return type of Function1 when called
                // from Java.
                return null;
            }
        });

        View magazinePickerView = picker.getContentView();
        contentContainer.addView(magazinePickerView);

        mentionEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tapListener != null) {
                    tapListener.onTap();
                }
            }
        });
        // Gaining focus, for example through the keyboard, reports a tap just like a click does;
        // losing focus reports nothing.
        mentionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (tapListener != null && hasFocus) {
                    tapListener.onTap();
                }
            }
        });
        // flip into a magazine that was selected elsewhere while this view is shown
        AppSettings.Companion.getChanges()
                .takeUntil(ViewLifecycle.forView(rootView))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FlipboardEvent>() {
                    @Override
                    public void onNext(FlipboardEvent event) {
                        super.onNext(event);

                        // Every other event type on the stream is ignored.
                        if (event instanceof MagazineSelectedEvent) {
                            final String remoteId = ((MagazineSelectedEvent) event).getRemoteId();

                            // Searches the signed-in user's magazines in order by remote id. The
                            // first match is flipped into, and a remote id with no match does
                            // nothing.
                            for (Magazine magazine : FlipboardManager.getInstance().getUser().getMagazines()) {
                                if (magazine.remoteid.equals(remoteId)) {
                                    selectMagazine(magazine);
                                    break;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Sends the caption, source URL, mentions and a single magazine target on the io scheduler,
     * and the map step runs on that thread too. On success it refreshes the target's section if
     * the user holds one, marks the user's sections as changed and submits the usage event as
     * successful. On failure it throws, which skips onNext and delivers onError on the main
     * thread.
     */
    private static void submitToMagazine(String text, final Magazine magazine, String sourceUrl, String sourceRemoteId,  List<MentionLink> links, final UsageEvent event, final FeedItem item) {
        FlipboardManager.getInstance().getFlapClient().getClient().compose(text, magazine.service, sourceUrl, sourceRemoteId,
                Collections.singletonList(magazine.magazineTarget), links).subscribeOn(Schedulers.io())
                .map(new Function<FlapObjectResult<String>, FlapObjectResult<String>>() {
                    @Override
                    public FlapObjectResult<String> apply(FlapObjectResult<String> result) {
                        if (result.success) {
                            Section section = FlipboardManager.getInstance().getUser().findSection(magazine.remoteid);
                            if (section != null) {
                                SectionFetcher.refresh(section, false, false);
                            }
                            FlipboardManager.getInstance().getUser().setSectionsChanged(true);
                            event.submit(true);
                        } else {
                            throw new RuntimeException("Flap returned false");
                        }
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FlapObjectResult<String>>() {
                    @Override
                    public void onError(Throwable throwable) {
                        // This method is static and has no activity, so the toast uses the
                        // application context.
                        Context context = FlipboardManager.getInstance().getAppContext();
                        // failed to flip to magazine
                        String message;
                        // Network availability is checked at error time, so an offline failure
                        // gets its own message apart from any other failure.
                        if (!FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
                            message = context.getString(StringRes.flip_failed_offline);
                        } else {
                            message = context.getString(StringRes.flip_failed);
                        }
                        FLToast toastHelper = new FLToast(context);
                        toastHelper.show(message);
                    }

                    @Override
                    public void onNext(FlapObjectResult<String> result) {
                        // Only items that carry ad metric values report the flip to the ad
                        // tracker.
                        AdMetricValues metricValues = item.getAdMetricValues();
                        if (metricValues != null) {
                            AdTracker.trackFlip(metricValues.getFlip(), item.getFlintAd(), true, false);
                        }
                    }
                });
    }

    /**
     * Creates the placeholder magazine on the server from its title, visibility and link, then
     * flips into the server's copy. Both the flip and the error toast are posted to the UI thread
     * from the callback.
     */
    private void createMagazine(Magazine magazine) {
        final FlipboardManager flipboardManager = FlipboardManager.getInstance();
        final Magazine magazineReference = magazine;

        FollowSuggestionSource.ResultCallback<Map<String, Object>> callback = new FollowSuggestionSource.ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> resultObject) {
                // The reply's "magazine" map becomes a typed Magazine through a JSON round trip.
                // If the map is missing or does not parse, nothing further happens and no message
                // is shown.
                Map<String, Object> map = MapUtils.getMap(resultObject, "magazine");
                if (map != null) {
                    final Magazine magazine = JsonUtils.fromJson(JsonUtils.toJson(map), Magazine.class);
                    if (magazine != null) {
                        ViewUtil.setMagazineNavFrom(magazine, navSource);
                        // The magazine is added to the user before the flip, so it is included
                        // when addToMagazine counts the user's magazines for the event.
                        flipboardManager.getUser().addMagazine(magazine);
                        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Posted to the UI thread because addToMagazine reads the caption
                                // editor and shows a toast.
                                addToMagazine(magazine, promoted);

                            }
                        });
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                flipboardManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message;
                        if (!FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
                            message = activity.getString(StringRes.flip_failed_offline);
                        } else {
                            message = activity.getString(StringRes.flip_failed);
                        }
                        activity.getToastHelper().show(message);
                    }
                });
            }
        };

        // A magazine without a link sends a null source URL.
        String sourceURL = magazineReference.link != null ? magazineReference.link.toString() : null;

        flipboardManager.getFeedFetcher().createMagazine(flipboardManager.getUser(),
                magazineReference.title, null, magazineReference.magazineVisibility, null, sourceURL, callback);
    }

    /**
     * Asks for storage access, reserves a url for the local source and uploads it there.
     */
    private Observable<FlapObjectResult<String>> reserveUploadUrl(String sourceUrl) {
        // A permission denial surfaces as a SecurityException from ReserveUrlMapper, and a failed
        // reservation as a RuntimeException from ReservedUrlResultMapper. Both end the chain in
        // the subscriber's onError.
        return activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .flatMap(new ReserveUrlMapper(this, sourceUrl))
                .flatMap(new Function<ReservedUrl, Observable<FlapObjectResult<String>>>() {
                    @Override
                    public Observable<FlapObjectResult<String>> apply(ReservedUrl reservedUrl) {
                        return FlipboardManager.getInstance().getFlapClient().uploadReserved(reservedUrl);
                    }
                });

    }

    /**
     * Reads the caption's mentions and stripped text, then records them on a flip usage event
     * along with the magazine's name, category, encoded id, visibility and the user's magazine
     * count. Example: an empty caption with no mentions gives method without_caption and tap_count
     * 0, while a caption with two mentions gives with_caption and tap_count 2.
     */
    void addToMagazine(Magazine magazine, boolean promoted) {
            List<MentionLink> links = mentionEditText.getMentions();
            String text = mentionEditText.getStrippedText();
            final UsageEvent event = UsageEventFactory.create(UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.flip, section, feedItem, null, -1);

            String magazineIdEncoded = ViewUtil.encodeId(magazine.remoteid);

            event.set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ?
                    UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag);
            event.set(UsageEvent.CommonEventData.magazine_name, magazine.title);
            // A missing category is recorded as an empty string rather than left out.
            event.set(UsageEvent.CommonEventData.magazine_category,
                    magazine.magazineCategory == null ? "" : magazine.magazineCategory);
            event.set(UsageEvent.CommonEventData.magazine_id, magazineIdEncoded);
            event.set(UsageEvent.CommonEventData.refer_url,feedItem.getReferUrl());
            event.set(UsageEvent.CommonEventData.method,
                    text.length() == 0 ? UsageEvent.EventDataMethod.without_caption :
                            UsageEvent.EventDataMethod.with_caption);
            if (promoted) {
                event.set(UsageEvent.CommonEventData.promoted, true);
            }
            // target_id is set only when the item is itself a section and actually carries one.
            if (feedItem.isSection() && feedItem.getSection() != null) {
                event.set(UsageEvent.CommonEventData.target_id, feedItem.getSection().remoteid);
            }

            event.set(UsageEvent.CommonEventData.number_items,
                    FlipboardManager.getInstance().getUser().getMagazines().size());
            event.set(UsageEvent.CommonEventData.tap_count, links.size());
            event.set(UsageEvent.CommonEventData.nav_from, navSource);
            if (filter != null) {
                event.set(UsageEvent.CommonEventData.filter, filter);
            }

            // Default magazines also get a magazine_type built from the "default_" prefix and the
            // title.
            if (magazine.magazineIsDefault) {
                String type = DimensionUtils.prefixed("default_", magazine.title);
                event.set(UsageEvent.CommonEventData.magazine_type, type);
            }
            submitToMagazine(text, magazine, sourceUrl, section == null ? null : section.getSectionId(), links, event, feedItem);
            // The success toast appears as soon as the request starts, before the server replies.
            // A later failure shows its own toast from submitToMagazine.
            FLToast.showMessage(activity, String.format(activity.getString(StringRes.flipped_to_magazine_format), magazine.title));
    }

    /**
     * Every chosen magazine comes through here, whether from the picker or from a selection event.
     */
    void selectMagazine(final Magazine magazine) {
        // a local image has to be uploaded before it can be flipped
        if (isLocalImage) {
            // The chain is cut off once either the view lifecycle or the activity lifecycle
            // observable emits.
            reserveUploadUrl(sourceUrl)
                    .takeUntil(ViewLifecycle.forView(rootView))
                    .takeUntil(activity.getLifecycleProvider().lifecycle())
                    .subscribe(new Subscriber<FlapObjectResult<String>>() {
                @Override
                public void onError(Throwable throwable) {
                    // A permission denial gets a dialog that offers the app's system settings
                    // page; any other failure gets a flip-failed error.
                    if (throwable instanceof SecurityException) {
                        AlertDialogBuilder builder = new AlertDialogBuilder(activity)
                                .setTitle(StringRes.storage_permission_title)
                                .setMessage(StringRes.storage_permission_message)
                                .setNegativeButton(StringRes.cancel_button, (d, which) -> onNegativeClick(d, which));
                        builder.setPositiveButton(StringRes.settings_button, (d, i) -> onPositiveClick(d, i));
                        builder.show();
                    } else {
                        FLToast.showError(activity, activity.getResources().getString(StringRes.flip_failed));
                    }
                }

                @Override
                public void onNext(FlapObjectResult<String> result) {
                    // The uploaded remote URL replaces the local one and the flag is cleared. The
                    // recursive call therefore takes the non-local branch and calls onDone from
                    // there.
                    sourceUrl = result.result;
                    isLocalImage = false;
                    selectMagazine(magazine);
                }

                private void onPositiveClick(DialogInterface d, int which) {
                    d.dismiss();
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The settings screen is started only when some activity can resolve the
                    // intent.
                    if (!activity.getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                            .isEmpty()) {
                        activity.startActivity(intent);
                    }
                }

                private void onNegativeClick(DialogInterface d, int which) {
                    d.dismiss();
                    // Cancelling ends the flow through onDone, the same way a started flip does.
                    completionListener.onDone();
                }
            });
        } else {
            // A placeholder magazine must exist on the server before anything can be flipped into
            // it.
            if (magazine.isDummyMagazine) {
                createMagazine(magazine);
            } else {
                addToMagazine(magazine, promoted);
            }
            // Posted to the UI thread, so onDone runs once the flip has started, not after the
            // server replies.
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    completionListener.onDone();
                }
            });
        }
    }

    public View getView() {
        return rootView;
    }

    public void setTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    /**
     * Notified when the caption is clicked or gains focus.
     */
    public interface TapListener {
        void onTap();
    }

    /**
     * Notified once a selection has been handed off, or when the permission dialog is cancelled.
     */
    public interface CompletionListener {
        void onDone();
    }
}
