/*
 * Shows a feed item's web page in a web view and layers reader mode and slow-load handling on top
 * of it. The web view client drives the flow: a page start shows the loading indicator, and a page
 * finish hides it, runs the bundled readability script once and cancels the slow-load timer. When
 * the script returns a usable document, the toolbar is bound to this view; loadReaderContent later
 * shows that document in a ReaderFragment, whose link events load back into the web view. A timer
 * started on attach shows an indefinite snackbar offering Wi-Fi settings, and usage events record
 * when it appears and when it goes.
 */
package flipboard.gui.item;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import kotlin.Unit;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.material.snackbar.Snackbar;

import flipboard.activities.DetailActivity;
import flipboard.gui.Tooltip;
import flipboard.gui.FLWebView;
import flipboard.gui.ReaderEventBus;
import flipboard.gui.ReaderFragment;
import flipboard.gui.ReaderLinkEvent;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.WebViewChromeClient;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.model.ReaderDocument;
import flipboard.model.ValidClickableItem;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.ConfigProvider;
import flipboard.service.FlipboardManager;
import flipboard.service.PreferenceStore;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Logger;
import flipboard.util.ReaderWebViewClient;
import flipboard.util.ViewUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import events.EditionChangedEvent;

import com.google.gson.JsonParseException;

import ads.nativead.ReaderFeatures;

import features.SlowLoadFeature;

import okio.Okio;

public class WebDetailView extends FrameLayout {

    final FlipboardManager appSettings = FlipboardManager.getInstance();
    private static final Logger LOG = Logger.create("webdetailview");
    /**
     * Read once when the class loads, so every instance picks its layout and toolbar the same way;
     * the indicator methods ask isTablet again on each call.
     */
    private static final boolean useTabletLayout = FlipboardManager.getInstance().isTablet();

    private View loadingIndicatorView;
    ProgressBar progressBar;
    /**
     * Uptime of the last accepted back press, used by the debounce in handleBackPress; it starts
     * at 0.
     */
    private long lastBackPressTime;

    private String currentUrl;
    /**
     * Updated by the web view client through onPageDepthChanged and compared with the history size
     * in handleBackPress.
     */
    private int pageDepth = 1;
    private boolean readabilityRequested = false; // prevent readability script from running twice
    /**
     * Result of the readability run; set only when the script's JSON parses.
     */
    private ReaderDocument readerDocument;

    private ReaderFragment readerFragment;
    private FLWebView webView;
    /**
     * Holds the readability library followed by the runner script, while readerHtml holds the page
     * template handed to ReaderFragment; both stay null if the assets cannot be read.
     */
    private String readabilityScript;
    private String readerHtml;
    private boolean readerEnabled = ReaderFeatures.isReaderAvailableForLocale();

    private final boolean webErrorTimeoutEnabled = SlowLoadFeature.isEnabled();
    /**
     * -1 means no slow-load snackbar is being timed.
     */
    private long slowLoadStartTime = -1;
    private final Handler handler = new Handler();
    private final FeedItem feedItem;
    /**
     * Built during field initialisation, after the FrameLayout constructor has run, so this view
     * can serve as its anchor. It is indefinite, so it stays up until the page finishes or the
     * action is taken.
     */
    private final Snackbar slowLoadSnackbar = Snackbar.make(this, StringRes.slow_loading_message, Snackbar.LENGTH_INDEFINITE)
            .setAction(StringRes.slow_loading_action, this::openWifiSettings);
    private final Runnable slowLoadRunnable = this::onSlowLoad;
    private FLToolbar toolbar;
    private Tooltip readerPopup;
    private ReaderWebViewClient.ReaderCallback callback;
    private DetailActivity activity;

    public WebDetailView(final DetailActivity activity, final FeedItem feedItem, ReaderWebViewClient.ReaderCallback callback) {
        // Inflation comes first, because findToolbar and setupWebView look children up by id. AMP
        // items load their AMP URL and other items load their source URL. Status items, and items
        // with no URL, never set up the web view, so webView stays null. The assets are read
        // before the first load so the script is ready when onPageFinished runs.
        super(activity);

        this.feedItem = feedItem;
        this.activity = activity;
        this.callback = callback;

        int id = getLayoutId();
        View.inflate(getContext(), id, this);
        DetailActivity.prepareItemView(this, feedItem, activity);

        findToolbar();

        String URLToLoad;
        if (feedItem.isAMP()) {
            URLToLoad = feedItem.getSourceAMPURL();
        } else {
            URLToLoad = feedItem.getSourceURL();
        }

        if (!feedItem.isStatus() && URLToLoad != null) {
            loadReadabilityAssets(activity.getAssets());
            setupWebView();
            loadUrl(URLToLoad);
        }
    }

    /**
     * Creates the view without a feed item; no URL is loaded.
     * @param activity the DetailActivity this view lives inside of.
     */
    public WebDetailView(final DetailActivity activity, ReaderWebViewClient.ReaderCallback callback) {
        // With no feed item, extractReaderDocument never runs and the web view gets no valid item;
        // the web view is still set up, so loadHtml and loadUrlWithViewport can be used.
        super(activity);
        this.feedItem = null;
        this.activity = activity;
        this.callback = callback;

        int id = getLayoutId();
        View.inflate(getContext(), id, this);

        findToolbar();

        loadReadabilityAssets(activity.getAssets());
        setupWebView();
    }

    private void loadUrl(String url) {
        LOG.log("load url in webdetailView %s", url);
        // Records the requested URL so getCurrentUrl has a value before onPageFinished replaces it
        // with the URL the page finished on.
        currentUrl = url;
        webView.loadUrl(url);
    }

    private void findToolbar() {
        // The tablet layout has no standalone toolbar, so the social bar's toolbar is used.
        if (!useTabletLayout) {
            toolbar = findViewById(IdRes.toolbar);
        } else {
            SocialBarTablet socialBar = findViewById(IdRes.social_bar);
            toolbar = socialBar.toolbar;
        }
    }

    private void setupWebView() {
        final Activity hostActivity = (Activity) getContext();

        String sectionId = null;
        if (activity.getSection() != null) {
            sectionId = activity.getSection().getSectionId();
        }

        webView = findViewById(IdRes.web_view);
        // Zoom works by gesture with no on-screen controls. Wide viewport and overview mode start
        // on, and loadUrlWithViewport can switch both off.
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportMultipleWindows(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        loadingIndicatorView = findViewById(IdRes.loading_indicator);
        progressBar = (ProgressBar) findViewById(IdRes.progress_bar);
        // The chrome client is installed only when the layout has a progress bar.
        if (progressBar != null) {
            webView.setWebChromeClient(new WebViewChromeClient(sectionId, feedItem) {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Completion maps to 0 so the bar empties once loading ends; other values are
                    // animated linearly over 200 ms from the current level. For example, 40, 70
                    // and then 100 fill the bar to 40, then 70, and then drain it to 0.
                    if (newProgress == 100) {
                        newProgress = 0;
                    }
                    ObjectAnimator progressBarAnimator = ObjectAnimator.ofInt(progressBar, "progress", newProgress);
                    progressBarAnimator.setDuration(200);
                    progressBarAnimator.setInterpolator(new LinearInterpolator());
                    progressBarAnimator.start();
                }
            });
        }
        ReaderWebViewClient client = new ReaderWebViewClient(hostActivity, sectionId, feedItem) {
            @Override
            public void onPageDepthChanged(int pageDepth) {
                WebDetailView.this.pageDepth = pageDepth;
            }

            @Override
            public void onCloseRequested() {
                hostActivity.finish();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                logger.log("load resource %s", url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                logger.log("page finished %s", url);
                // Stores the final URL, hides the indicator and tries reader extraction, then
                // cancels any pending slow-load timer. The exit event is logged only when the
                // snackbar is actually showing, so a fast load logs nothing.
                currentUrl = url;
                super.onPageFinished(view, url);
                hideLoadingIndicator();

                extractReaderDocument(view);

                handler.removeCallbacks(slowLoadRunnable);
                if (slowLoadSnackbar.isShown()) {
                    slowLoadSnackbar.dismiss();
                    logSlowLoadExit();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                logger.log("page started %s", url);
                super.onPageStarted(view, url, favicon);
                WebDetailView.this.showLoadingIndicator();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                logger.log("page error %s - %s - %s", errorCode, description, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideLoadingIndicator();
            }
        };
        // A reader callback is attached only when one was given.
        if (callback != null) {
            client.setReaderCallback(callback);
        }
        webView.setFlWebViewClient(client);
        if (feedItem != null) {
            // Only clickable valid items are handed to the web view; for others, webView.validItem
            // is left unset.
            ValidItem<FeedItem> validItem = ValidItemConverterKt.toValidItem(feedItem, false);
            if (validItem instanceof ValidClickableItem) {
                webView.validItem = (ValidClickableItem) validItem;
            }
        }
    }

    private void logSlowLoadExit() {
        // Logs leaving the slow-load snackbar. The time spent is added only when a start time was
        // recorded, and it is then reset to -1 so one showing is never timed twice. For example, a
        // snackbar shown at 10000 ms and exited at 13500 ms reports 3500.
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm);
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response);
        event.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar);
        event.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.article_slow_to_load_snackbar);
        if (slowLoadStartTime != -1) {
            event.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - slowLoadStartTime);
            slowLoadStartTime = -1;
        }
        event.submit();
    }

    /*
     * Load the Readability JS script, as well as the HTML source for the rendered Reader view
     */
    private void loadReadabilityAssets(AssetManager assetManager) {
        // Try-with-resources closes all three streams. If any of them fails to open or read, both
        // fields stay null and only a log line records the failure.
        try (InputStream scriptInputStream = assetManager.open("Readability.js");
             InputStream runnerInputStream = assetManager.open("reader-extract.js");
             InputStream htmlInputStream = assetManager.open("reader.html")) {

            String scriptString = Okio.buffer(Okio.source(scriptInputStream)).readByteString().string(StandardCharsets.UTF_8);
            String runnerString = Okio.buffer(Okio.source(runnerInputStream)).readByteString().string(StandardCharsets.UTF_8);
            String htmlString = Okio.buffer(Okio.source(htmlInputStream)).readByteString().string(StandardCharsets.UTF_8);

            // The runner follows the library after a newline, so one evaluateJavascript call both
            // defines the library and runs the extraction.
            readabilityScript = scriptString + "\n" + runnerString;
            readerHtml = htmlString;
        } catch (IOException e) {
            LOG.log("Can't open readability related files");
        }
    }

    /*
     * Run Readability script to get the contents of a page
     */
    private void extractReaderDocument(WebView view) {
        // Runs at most once per view, because the flag is never cleared; later page finishes skip
        // extraction even after navigation. It also needs a feed item and reader support for the
        // locale.
        if (view != null && feedItem != null && readerEnabled && !readabilityRequested) {
            readabilityRequested = true;
            view.evaluateJavascript(readabilityScript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // The value arrives as the JSON text of the script's result. Only a payload
                    // that carries a document binds the toolbar to this view and may show the
                    // popup. A parse error keeps readerDocument at its previous value.
                    try {
                        readerDocument = flipboard.json.JsonUtils.fromJson(s, ReaderDocument.class);
                        if (hasReaderPayload()) {
                            toolbar.bindWebDetailView(WebDetailView.this);
                            if (ReaderFeatures.shouldShowReaderEdu()) {
                                showReaderPopupWhenReady();
                            }
                        }
                    } catch (JsonParseException e) {
                        LOG.log("Error parsing the reader json to ReaderDocument class");
                    }
                }
            });
        }
    }

    private void openWifiSettings(View view) {
        // Snackbar action: opens the system Wi-Fi settings and logs the exit together with its
        // duration.
        view.getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        logSlowLoadExit();
    }

    private int getLayoutId() {
        return useTabletLayout ? LayoutRes.web_detail_view_tablet : LayoutRes.web_detail_view;
    }

    private boolean hasReaderPayload() {
        // Requires the document, its payload and the payload's document all to be non-null.
        return (readerDocument != null && readerDocument.getPayload() != null && readerDocument.getPayload().getDocument() != null);
    }

    private void onReaderLoaded(ReaderLinkEvent readerCallback) {
        // A reader link closes the fragment and loads the linked URL in this web view.
        readerFragment.dismiss();
        loadUrl(readerCallback.getUrl());
    }

    private void onReaderLoadFailed(Throwable it) {
        // Errors only close the fragment; the web view keeps its current page.
        readerFragment.dismiss();
    }

    private void onSlowLoad() {
        // The guard stops a second enter event if the timer fires while the snackbar is already
        // visible, for example after a re-attach. The start time is recorded after showing, for
        // the exit event's time_spent.
        if (!slowLoadSnackbar.isShown()) {
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm);
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response);
            event.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar);
            event.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.article_slow_to_load_snackbar);
            event.submit();
            slowLoadSnackbar.show();
            slowLoadStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Declared with the Unit type so it fits Tooltip's dismiss callback as a method reference.
     */
    private Unit dismissPopup() {
        readerPopup.dismiss();
        return null;
    }

    private void showReaderPopup(View iconAnchor) {
        // Anchors a vertical tooltip to the reader icon that can be dismissed by touching outside
        // it. The visited preference is written only while the reader education should still be
        // shown.
        readerPopup = new Tooltip(
                getContext(), iconAnchor, Tooltip.Orientation.VERTICAL, true,
                null, StringRes.reader_mode_hint, null, true, null, this::dismissPopup
        );
        readerPopup.setOutsideTouchable(true);
        readerPopup.setDismissible(true);
        readerPopup.show();

        if (ReaderFeatures.shouldShowReaderEdu()) {
            SharedPreferences.Editor editor = PreferenceStore.main().edit();
            editor.putBoolean("reader_view_visited", true);
            editor.apply();
        }
    }

    public void loadUrlWithViewport(String url, boolean wideViewport) {
        // Both settings are switched together before the load, and they remain in effect for later
        // loads in this view.
        webView.getSettings().setUseWideViewPort(wideViewport);
        webView.getSettings().setLoadWithOverviewMode(wideViewport);
        loadUrl(url);
    }

    public boolean handleBackPress() {
        // Returns true only when the web view handled the press by going back; otherwise the
        // caller handles it. Presses less than 400 ms apart are dropped: presses at 1000 and 1300
        // ms mean the second returns false. The time is stored before the history check, so the
        // debounce also applies to presses that fall through.
        long currentTime = SystemClock.uptimeMillis();
        final long DOUBLE_BACK_DEBOUNCE_TIME_MS = 400; // prevent double taps
        if (appSettings.shouldIgnoreBackPress() || (currentTime - lastBackPressTime < DOUBLE_BACK_DEBOUNCE_TIME_MS)) {
            return false;
        }
        lastBackPressTime = currentTime;

        if (webView != null && webView.canGoBack()) {
            WebBackForwardList history = webView.copyBackForwardList();
            // When the history size equals pageDepth + 1, the callback is notified before going
            // back; for example, with pageDepth 1 and two entries.
            if (history.getSize() == pageDepth + 1 && callback != null) {
                callback.onBackToStart();
            }
            webView.goBack();
            return true;
        }
        return false;
    }

    void hideLoadingIndicator() {
        // Wrapped in runOnUiThread so the view changes happen on the UI thread whichever thread
        // calls this method.
        appSettings.runOnUiThread(new Runnable() {
            public void run() {
                if (progressBar != null) {
                    progressBar.setProgress(0);
                }
                // On tablets, a visible indicator fades out and becomes GONE once the fade's
                // duration has passed; an indicator that is already hidden is left alone.
                if (FlipboardManager.getInstance().isTablet() && loadingIndicatorView != null && loadingIndicatorView.getVisibility() == View.VISIBLE) {
                    Animation loadAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                    loadingIndicatorView.startAnimation(loadAnim);

                    // hide the indicator once the fade-out animation is finished
                    final int finishAnimationDelay = (int) loadAnim.getDuration();
                    appSettings.postDelayed(finishAnimationDelay, new Runnable() {
                        @Override
                        public void run() {
                            loadingIndicatorView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    void showLoadingIndicator() {
        ViewUtil.trace("WebDetailView:showLoadingIndicator");
        final View progressBar;
        // Tablets animate loadingIndicatorView and phones the progress bar; the local variable
        // shadows the field. The fade starts only when the view is not already visible, so
        // repeated page starts do not restart it.
        if (FlipboardManager.getInstance().isTablet()) {
            progressBar = this.loadingIndicatorView;
        } else {
            progressBar = this.progressBar;
        }
        if (progressBar != null && progressBar.getVisibility() != VISIBLE) {
            Animation loadAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            progressBar.startAnimation(loadAnim);
            progressBar.setVisibility(VISIBLE);
        }
    }

    public void showReaderPopupWhenReady() {
        // Posted on the icon so the tooltip is built after the current UI work; if there is no
        // icon, no popup is shown.
        final View readerModeIconView = toolbar.getReaderModeIconView();
        if (readerModeIconView != null) {
            readerModeIconView.post(() -> showReaderPopup(readerModeIconView));
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public ReaderWebViewClient getFlWebViewClient() {
        // Null until the web view has been set up.
        return webView != null ? webView.getFlWebViewClient() : null;
    }

    public FLWebView getWebView() {
        return webView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (webErrorTimeoutEnabled) {
            // The slow-load timer starts on attach, not at each load, and its delay comes from the
            // config; a page that finishes first cancels it.
            handler.postDelayed(slowLoadRunnable, ConfigProvider.getConfig().getWebViewErrorWaitDurationMs());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching stops the load and cancels the timer; a later attach posts the full delay
        // again.
        if (webView != null) {
            webView.stopLoading();
        }
        handler.removeCallbacks(slowLoadRunnable);
    }

    public void loadHtml(String html) {
        // Bypasses loadUrl, so nothing is logged and currentUrl changes only when onPageFinished
        // reports.
        webView.loadData(html, "text/html", "utf-8");
    }

    public void loadReaderContent() {
        // Calls feedItem.getId(), so it needs a view built with a feed item. The fragment is
        // created and shown only when the item has an id and the activity has a section. The
        // author id is passed only when the activity has one. The event subscription is bound to
        // the fragment, so link events and errors are routed to onReaderLoaded and
        // onReaderLoadFailed.
        boolean includeAnnotations = activity.includeAnnotations;
        String authorId = activity.hasAuthorId ? activity.authorId : null;

        if (feedItem.getId() != null && activity.section != null) {
            readerFragment = ReaderFragment.newInstance(readerDocument, readerHtml, feedItem.getId(), activity.section.getSectionId(), includeAnnotations, authorId);
            readerFragment.show(activity.getSupportFragmentManager(), "reader_view_fragment");
        }
        ReaderEventBus.Companion.getInstance().getEvents()
                .doOnNext(this::onReaderLoaded)
                .doOnError(this::onReaderLoadFailed)
                .compose(rx.RxBindings.bindToFragment(readerFragment))
                .subscribe(new EditionChangedEvent<>());
    }
}
