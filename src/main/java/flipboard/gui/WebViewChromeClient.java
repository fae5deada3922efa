/*
 * Customises a WebView's chrome: it supplies a fallback video poster and logs console errors to
 * Crashlytics for debug users. It routes new-window requests through openLink instead of opening
 * popups. JavaScript alert, confirm and prompt dialogs are suppressed on pages whose host lacks
 * the allowed suffix, and each blocked dialog is recorded as a usage event. openLink either passes
 * the link to the system or, when the remote flag is on, tries a mail app, in-app navigation and
 * the URL handler before loading it in the same WebView.
 */
package flipboard.gui;

import resources.DrawableRes;
import resources.StringRes;

import kotlin.Unit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.activities.FlipboardActivity;
import flipboard.model.FeedItem;
import flipboard.service.ConfigProvider;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.toolbox.usage.UsageEvent;

import kotlin.jvm.functions.Function0;

import utils.DimensionUtils;

import app.experiments.RemoteConfigFlags;

import navigation.LinkNavigator;

public class WebViewChromeClient extends WebChromeClient {
    /**
     * Both fields are null when the public constructor is used; they are passed to LinkNavigator
     * when a link is opened.
     */
    private FeedItem feedItem;
    private String sourceUrl;

    public WebViewChromeClient() {
        this(null, null);
    }

    protected WebViewChromeClient(String sourceUrl, FeedItem feedItem) {
        this.feedItem = feedItem;
        this.sourceUrl = sourceUrl;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Falls back to a bundled poster when the platform supplies none.
        Bitmap bitmap = super.getDefaultVideoPoster();
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(FlipboardManager.getInstance().getResources(), DrawableRes.default_video_poster);
        }
        return bitmap;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            // Only error-level messages are logged, and only for users in the configured debug
            // list.
            String usedId = FlipboardManager.getInstance().getUser().userId;
            if (ConfigProvider.getInstance().getDebugUsers().contains(usedId)) {
                FirebaseCrashlytics.getInstance().log(String.format("FLWebChromeClient - onConsoleMessage - %s",
                        consoleMessage.message()));
            }
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        boolean result = false;
        // If the hit test has an extra value, it is opened directly and the request is reported as
        // handled without creating a window. A null hit test result returns false, so no window is
        // made.
        WebView.HitTestResult hrr = view.getHitTestResult();
        if (hrr != null) {
            String data = hrr.getExtra();
            if (data != null) {
                openLink(data, view.getContext(), view);
                result = true;
            } else {
                // Otherwise a throwaway WebView is handed back through the WebViewTransport. Its
                // first navigation is caught, sent to openLink on the original view, and the
                // throwaway view is destroyed.
                final WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView popupView, String url) {
                        openLink(url, view.getContext(), view);
                        newWebView.destroy();
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                resultMsg.sendToTarget();
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        boolean res;
        // Hosts with the allowed suffix get the default dialog. Any other host has the dialog
        // cancelled and true returned, so nothing is shown; the same rule applies to confirm and
        // prompt below.
        if (isFlipboardUrl(url)) {
            res = super.onJsAlert(view, url, message, result);
        } else {
            reportBlockedDialog(url, "alert");
            result.cancel();
            res = true;
        }
        return res;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        boolean res;
        if (isFlipboardUrl(url)) {
            res = super.onJsConfirm(view, url, message, result);
        } else {
            reportBlockedDialog(url, "confirm");
            result.cancel();
            res = true;
        }
        return res;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        boolean res;
        if (isFlipboardUrl(url)) {
            res = super.onJsPrompt(view, url, message, defaultValue, result);
        } else {
            reportBlockedDialog(url, "prompt");
            result.cancel();
            res = true;
        }
        return res;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Reports the custom view as hidden right after it is shown, so custom full-screen views
        // are dismissed at once.
        callback.onCustomViewHidden();
    }

    private void openLink(final String data, Context context, final WebView webView) {
        if (RemoteConfigFlags.shouldOpenPopupInOriginalWebView()) {
            // A mailto link goes to an app that handles ACTION_SENDTO, or shows an error if none
            // resolves. The error path casts the context, so it must be a FlipboardActivity.
            if (data.startsWith("mailto:")) {
                Intent sendEmailTo = new Intent(Intent.ACTION_SENDTO);
                sendEmailTo.setData(Uri.parse(data));
                if (DimensionUtils.canResolve(context, sendEmailTo)) {
                    context.startActivity(sendEmailTo);
                } else {
                    FLToast.showError((FlipboardActivity) context, context.getString(StringRes.no_email_app_message));
                }
            } else if (LinkNavigator.canNavigate(data, false, sourceUrl, feedItem, false, false, false, false)) {
                // If the navigator cannot handle the link itself, its fallback loads the link in
                // this WebView.
                LinkNavigator.navigate(data, context, null, feedItem, "", false, false, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        webView.loadUrl(data);
                        return null;
                    }
                });
            } else if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(data), "articleDetailView", null)) {
                webView.loadUrl(data);
            }
        } else {
            // With the flag off, every link goes to the system through ACTION_VIEW.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            context.startActivity(intent);
        }
    }

    private static boolean isFlipboardUrl(String url) {
        boolean result = false;
        if (url != null) {
            String host = Uri.parse(url).getHost();
            if (host != null) {
                // Example: a host of "news.example.org" gives false. A null URL or a URL with no
                // host also gives false.
                result = host.endsWith("flipboard.com");
            }
        }
        return result;
    }

    private static void reportBlockedDialog(String url, String dialogType) {
        // strip query strings
        if (url != null) {
            String[] parts = url.split("\\?");
            url = parts[0];
        }
        UsageEvent.create(UsageEvent.EventAction.block, UsageEvent.EventCategory.alert)
                .set(UsageEvent.CommonEventData.url, url)
                .set(UsageEvent.CommonEventData.display_style, dialogType)
                .submit();
    }
}
