/*
 * A no-UI entry Activity takes incoming links and system intents and routes each one to the
 * matching screen, then finishes itself. onCreate works out a navigation-origin label and calls
 * handleUrlInternal. handleUrlInternal checks system intent actions first, then sstream story
 * links, then web links on the app's own domain, then flip.it short links. Links on the flipboard
 * scheme go to handleFlipboardAction, which switches on the lower-cased host. Short links are
 * lengthened off the main thread and handed to ReferralHelper once the response arrives. Most
 * paths read or write the shared FlipboardManager singleton for the current URL, the nav-from
 * label and the user's sections.
 */
package flipboard.service;

import ai.StringRes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.adjust.sdk.Adjust;

import ej.NotificationHelper;

import app.feedui.TitledItem;

import app.experiments2.NglExperiment;

import ads.nativead.FlipboardLauncher;
import support.ReferralHelper;
import ads.nativead.ThanksSupport;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.activities.UpdateAccountActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.app.CoreInitializer;
import flipboard.createMagazine.CreateCustomMagazineActivity;
import flipboard.gui.FLToast;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.gui.section.SectionLauncher;
import flipboard.home.TabletTocActivity;
import flipboard.model.ConfigService;
import flipboard.model.LengthenURLResponse;
import flipboard.preference.FLPreferenceActivity;
import flipboard.remoteservice.LibraryItemLauncher;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.LinkOpener;
import flipboard.util.Logger;
import flipboard.util.SignInUtil;

import mj.StringChecks;
import utils.StringUtils;
import mj.UrlUtils;

import okhttp3.HttpUrl;

import events.EditionChangedEvent;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Works as a trampoline: onCreate always ends in finish(), so the Activity never stays on the back
 * stack and only starts the screens that the link resolves to.
 */
public class FlipboardUrlHandler extends Activity {

    /**
     * Public entry for callers outside this class. It always reports the link as internal and
     * never as opened from seneca. It returns false when nothing here claims the URI, leaving the
     * fallback to the caller.
     */
    public static boolean handleUrl(Context context, Uri uri, String navFrom, Intent intent) {
        return handleUrlInternal(context, uri, navFrom, intent, true, false);
    }

    /**
     * Returns true when the URI or intent was consumed by starting a screen or running an action,
     * and false when the caller should fall back. A null uri is allowed: the action checks still
     * run, and a null uri or one with no host ends in the resume-launch path at the bottom.
     */
    private static boolean handleUrlInternal(final Context context, Uri uri, final String navFrom, Intent intent, boolean fromInterlalLink, boolean openedFromSeneca) {
        // Opaque URIs such as mailto: or tel: have no path or query to read, so they are rejected
        // before getQueryParameter is called on them.
        if (uri != null && !uri.isHierarchical()) {
            return false;
        }
        if (uri != null) {
            FlipboardManager.getInstance().setCurrentUrl(uri.toString());
        }

        // The user id is logged only in its Logger.mask form, never raw.
        Logger.log(Logger.Level.DEBUG, "Handle url, app user id is %s, url is %s", Logger.mask(5, FlipboardManager.getInstance().getUser().userId), uri);

        // Any link that carries adjust_reftag is logged as a deep-link entry by an existing user
        // before routing, whichever branch then handles it.
        if (uri != null && uri.getQueryParameter("adjust_reftag") != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).
                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
                    .set(UsageEvent.CommonEventData.url, uri.toString())
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user)
                    .submit();
        }

        // Search Intent Action.
        if (intent != null) {
            // System intent actions are checked before the URI and each returns true on its own. A
            // search intent therefore wins even when the intent also carries data.
            if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
                // Search needs a user who is past first launch. Otherwise a short toast is shown
                // and LaunchActivity is brought to the front, with CLEAR_TOP and SINGLE_TOP so an
                // existing instance is reused.
                if (!FlipboardManager.getInstance().isFirstLaunch()) {
                    SearchPhoneActivity.startSearch(context, intent.getStringExtra("query"));
                } else {
                    Toast.makeText(context, StringUtils.join(context.getString(StringRes.need_to_login_warning), context.getString(StringRes.title_sign_in)), Toast.LENGTH_SHORT).show();
                    Intent launchIntent = new Intent(context, LaunchActivity.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(launchIntent);
                }
                return true;
            } else if ("android.intent.action.MANAGE_NETWORK_USAGE".equals(intent.getAction())) {
                FLPreferenceActivity.launchTo(context, FLPreferenceActivity.TargetScreen.ReduceDataUsage);
                return true;
            } else if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory("android.intent.category.NOTIFICATION_PREFERENCES")) {
                FLPreferenceActivity.launchTo(context, FLPreferenceActivity.TargetScreen.PushNotifications);
                return true;
            }
        }

        // Everything in this block needs a non-empty host. Hostless URIs skip it and reach the
        // resume-launch path.
        if (uri != null && uri.getHost() != null && uri.getHost().length() != 0) {
            // A story-item link from the sstream scheme. Its last path segment names the section
            // to open, and either item_section_id or source names the section that owns it.
            if (uri.getScheme().equals("sstream") && uri.getHost() != null && uri.getHost().equals("storyitem")) {
                Logger.log(Logger.Level.DEBUG, "Handle url from sstream/fliplib: %s", uri.toString());

                String sectionId = uri.getLastPathSegment();
                String originSectionId = uri.getQueryParameter("source");
                String itemSectionId = uri.getQueryParameter("item_section_id");
                // item_section_id takes priority over source. For example,
                // ?source=A&item_section_id=B gives target B with origin A, while ?source=A alone
                // gives target A.
                String targetSectionId = itemSectionId != null ? itemSectionId : originSectionId;
                if (targetSectionId == null) {
                    return false;
                }
                Section targetSection = FlipboardManager.getInstance().getUser().getSection(targetSectionId);
                // An unknown target section is built from the link's title, imageURL and private
                // query values plus a fixed service string, then added to the user. This keeps
                // getSection from failing when the section screen looks it up later.
                if (targetSection == null) {
                    String title = uri.getQueryParameter("title");
                    String service = "twitter";
                    String coverImageURL = uri.getQueryParameter("imageURL");
                    targetSection = new Section(targetSectionId, null, title, service, coverImageURL, "true".equals(uri.getQueryParameter("private")));
                    FlipboardManager.getInstance().getUser().addSection(targetSection);
                }

                Intent i = LinkOpener.buildSectionIntent(context, sectionId, targetSectionId, false, navFrom);
                i.putExtra("section_fetch_new", true);
                i.putExtra("extra_launched_by_sstream", true);
                i.putExtra("launched_by_flipboard_activity", true);
                // Origin data is attached only when the target differs from the origin, so that
                // the section screen can offer a way back to where the user came from.
                if (!targetSectionId.equals(originSectionId)) {
                    i.putExtra("extra_origin_section_id", originSectionId);
                    String camefromSectionTitle = uri.getQueryParameter("section_title");
                    String flipBackButtonTitle = uri.getQueryParameter("title");
                    if (flipBackButtonTitle != null) {
                        i.putExtra("extra_flipboard_button_title", flipBackButtonTitle);
                    }
                    // The back title falls back in order: section_title, then title, then the
                    // local search title string.
                    if (camefromSectionTitle == null) {
                        camefromSectionTitle = flipBackButtonTitle;
                        if (camefromSectionTitle == null) {
                            camefromSectionTitle = context.getString(StringRes.local_search_title);
                        }
                    }

                    // The origin section is added to the user in the same way when it is missing,
                    // so that navigating back finds it.
                    Section camefromSection = FlipboardManager.getInstance().getUser().getSection(originSectionId);
                    if (camefromSection == null) {
                        camefromSection = new Section(originSectionId, null, camefromSectionTitle, "flipboard", uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
                        FlipboardManager.getInstance().getUser().addSection(camefromSection);
                    }
                }
                context.startActivity(i);
                // The global nav-from is set only after the activity has been started.
                FlipboardManager.getInstance().setNavFrom("sstream");
                return true;
            }

            String host = uri.getHost();
            // Covers the bare web domain and any of its subdomains. Paths are compared against
            // prefixes taken from string resources.
            if (host != null && (host.equals("flipboard.com") || host.endsWith(".flipboard.com"))) {
                String path = uri.getPath();
                // Hosts that start with accounts are left unhandled, so the caller's fallback
                // applies.
                if (host.startsWith("accounts")) {
                    return false;
                } else if (path.startsWith(context.getString(StringRes.share_path))) {
                    // The url query value becomes the share text, and the full incoming URI is
                    // passed on as the referrer.
                    String url = uri.getQueryParameter("url");
                    Intent intent1 = new Intent(context, ShareActivity.class);
                    intent1.putExtra(Intent.EXTRA_TEXT, url);
                    intent1.putExtra("flipboard.extra.navigating.from", "detail");
                    intent1.putExtra("flipboard.extra.refer.url", uri.toString());
                    context.startActivity(intent1);
                    return true;
                } else if (path.startsWith(context.getString(StringRes.email_redirect_path)) || path.startsWith(context.getString(StringRes.email_click_path))) {
                    if (uri.getQueryParameter("section_url") != null) {
                        String sectionUrl = uri.getQueryParameter("section_url");
                        Logger.getLogger("urlhandler").debug("section_url: %s", sectionUrl);
                        String utmMedium = uri.getQueryParameter("utm_medium");
                        String part = uri.getQueryParameter("part");
                        String position = uri.getQueryParameter("position");
                        String subPart = uri.getQueryParameter("sub_part");
                        // target id is "part/position/sub_part", skipping missing parts
                        StringBuilder targetId = new StringBuilder();
                        // Example: part=a and position=3 with sub_part missing gives "a/3". With
                        // position alone the result is "/3", because the slash is added before
                        // position whether or not part exists.
                        if (part != null) {
                            targetId.append(part);
                        }
                        if (position != null) {
                            targetId.append("/");
                            targetId.append(position);
                        }
                        if (subPart != null) {
                            targetId.append("/");
                            targetId.append(subPart);
                        }
                        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification)
                                .set(UsageEvent.CommonEventData.type, utmMedium)
                                .set(UsageEvent.CommonEventData.target_id, targetId.toString())
                                .set(UsageEvent.CommonEventData.url, sectionUrl)
                                .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                                .submit();
                        if (sectionUrl.startsWith("flipboard://")) {
                            // The embedded app link is routed by recursion with the same flags, so
                            // it goes through every check a direct link would.
                            return handleUrlInternal(context, Uri.parse(sectionUrl), navFrom, intent, fromInterlalLink, openedFromSeneca);
                        }
                    }
                } else if (path.startsWith(context.getString(StringRes.home_path)) || path.startsWith(context.getString(StringRes.discover_path))) {
                    LinkOpener.openLink(context, navFrom);
                    return true;
                } else if (path.startsWith(context.getString(StringRes.profile_path))) {
                    // Profile links depend on state: first-launch users go to the home carousel,
                    // signed-in users to the linked page, and anyone else to the account update
                    // screen.
                    if (FlipboardManager.getInstance().isFirstLaunch()) {
                        Intent intent1 = HomeCarouselActivity.createIntent(context, navFrom);
                        context.startActivity(intent1);
                    } else if (FlipboardManager.getInstance().getUser().isSignedIn()) {
                        LinkOpener.openLink(context, navFrom);
                    } else {
                        context.startActivity(new Intent(context, UpdateAccountActivity.class));
                    }
                    return true;
                } else if (path.startsWith(context.getString(StringRes.login_path)) && uri.getQueryParameter("web_url") != null) {
                    FlipboardManager.getInstance().setNavFrom("login_link");
                    Uri web_url = Uri.parse(uri.getQueryParameter("web_url"));
                    // A web_url that is not a login-with-link page is routed again as a link in
                    // its own right.
                    if (!web_url.getPath().startsWith("/login_with_link")) {
                        return handleUrlInternal(context, web_url, navFrom, intent, fromInterlalLink, openedFromSeneca);
                    } else {
                        // Only signed-out users are sent to the login screen, with the email and
                        // token from web_url. For a signed-in user the branch falls through and
                        // ends at the false return for non-app schemes.
                        if (!FlipboardManager.getInstance().getUser().isSignedIn()) {
                            String email = web_url.getQueryParameter("email");
                            String loginToken = web_url.getQueryParameter("token");
                            AccountLoginActivity.openFromLoginLink(context, email, loginToken);
                            return true;
                        }
                    }
                } else {
                    // Any other page on the domain is opened as a section resolved by the server
                    // from the whole URL, which is encoded into the section id.
                    String itemUrl = uri.getQueryParameter("item_url");
                    SectionLauncher.fromSectionIdOnly("resolve/flipboard/url/" + UrlUtils.encode(uri.toString()))
                            .openSection(context, itemUrl != null ? "single_item_back" : navFrom);
                    if (itemUrl != null) {
                        // we will push up two sections. One for web page
                        SectionLauncher.fromSectionIdOnly("resolve/flipboard/url/" + itemUrl).openSection(context, navFrom);
                    }
                    return true;
                }
            }

            // Short links are always reported as handled, even though resolveShortUrl only learns
            // the outcome later.
            if (host != null && host.equalsIgnoreCase("flip.it")) {
                resolveShortUrl(context, uri.toString(), navFrom, intent);
                return true;
            }

            // The scheme is compared without case, and the host serves as the action name.
            if ("flipboard".equalsIgnoreCase(uri.getScheme())) {
                return handleFlipboardAction(host, context, uri, navFrom, intent, fromInterlalLink, openedFromSeneca);
            }

            // Just the normal web url
            Logger.main.warn("not a flipboard:// scheme; %s", uri);
            return false;
        }

        // just resume activity
        Intent croutonIntent = LaunchActivity.newIntent(context, navFrom);
        croutonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        croutonIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        boolean isConfirmEmailFlow = false;
        if (uri != null) {
            String confirmedEmailAddress = uri.getQueryParameter("confirmedEmailAddress");
            // A non-empty confirmedEmailAddress is passed on to LaunchActivity, and it also
            // suppresses the follow-up page opening below.
            if (!StringChecks.isNullOrEmpty(confirmedEmailAddress)) {
                croutonIntent.putExtra("confirmedEmailAddress", confirmedEmailAddress);
                isConfirmEmailFlow = true;
            }
        }
        context.startActivity(croutonIntent);
        // The follow-up opening is queued through FlipboardManager.post instead of running inline,
        // and it only happens when the context is an Activity that openFromActivity can use.
        if (!isConfirmEmailFlow && context instanceof android.app.Activity) {
            final android.app.Activity activity = (android.app.Activity) context;
            FlipboardManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    LinkOpener.openFromActivity(activity, navFrom);
                }
            });
        }

        return true;
    }

    /**
     * Adds the section named by the path after its leading slash, unless the user already has it.
     * Returns false only for an empty path such as "/", and returns true even when nothing new was
     * added.
     */
    public static boolean addSectionFromUri(Context context, Uri uri) {
        Logger.getLogger("urlhandler").info("Add section from flipboard:// link: " + uri);
        String path = uri.getPath();
        if (path.length() <= 1) {
            Logger.main.warn("Bad flipboard URI: uri=%s", uri);
        } else {
            String targetSectionId = path.substring(1);
            Section targetSection = FlipboardManager.getInstance().getUser().getSection(targetSectionId);
            if (targetSection == null) {
                String title = uri.getQueryParameter("title");
                String service = "flipboard";
                String coverImageURL = uri.getQueryParameter("imageURL");
                targetSection = new Section(targetSectionId, null, title, service, coverImageURL, "true".equals(uri.getQueryParameter("private")));
                // The from query value, or app_link when it is absent, is passed to
                // addSectionWithOptions as the origin label for the add.
                String from = uri.getQueryParameter("from");
                if (from == null) {
                    from = "app_link";
                }

                FlipboardManager.getInstance().getUser().addSectionWithOptions(targetSection, true, true, from, null, null, null);
            }

            // The confirmation message appears whenever the path is valid, including when the
            // section already existed, but only when the context is a FlipboardActivity.
            if (context instanceof FlipboardActivity) {
                FLToast.showMessage((FlipboardActivity) context, context.getResources().getString(StringRes.added_magazine_template));
            }
            return true;
        }
        return false;
    }

    /**
     * Lengthens a short link on the IO scheduler, tracks the request under the label "lengthen
     * url", and delivers the result on the main thread. It returns at once, so the caller gets no
     * result from it.
     */
    private static void resolveShortUrl(final Context context, final String url, final String navFrom, final Intent intent) {
        FlipboardManager.getInstance().getFlapClient().lengthenURL(url)
                .subscribeOn(Schedulers.io())
                .compose(FlipboardManager.getInstance().getNetworkManager().<LengthenURLResponse>createTracker("lengthen url"))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new EditionChangedEvent<LengthenURLResponse>() {

            @Override
            public void onError(Throwable error) {
                FLToast toast = new FLToast(context);
                toast.setText(StringRes.invalid_url_error);
                toast.show();
            }

            @Override
            public void onSuccess(LengthenURLResponse response) {
                // A response that fails ReferralHelper.isValid goes through onError as well, so
                // every failure shows the same invalid-URL toast.
                if (ReferralHelper.isValid(response)) {
                    LengthenURLResponse.Result result = response.result;
                    ReferralHelper.handle(context, result, navFrom, intent);
                } else {
                    onError(new RuntimeException());
                }
            }
        });
    }

    private static boolean handleFlipboardAction(String host, Context context, Uri uri, String referringURL, Intent intent, boolean fromInternalLink, boolean openedFromSeneca) {
        switch (host.toLowerCase()) {
            case "showverifyemail":
                // The confirm prompt is bypassed before navigating, so the opened screen does not
                // show it again.
                ConfirmEmailHeaderView.bypassConfirmPrompt();
                LinkOpener.openLink((Activity) context, referringURL);
                break;
            case "addsection": {
                return addSectionFromUri(context, uri);
            }
            case "shownotificationsettings": {
                FLPreferenceActivity.launchTo(context, FLPreferenceActivity.TargetScreen.PushNotifications);
                break;
            }
            case "showcreategroupmagazine": {
                String topicId = uri.getQueryParameter("rootTopicId");
                String title = uri.getQueryParameter("title");
                String camefromSectionId = null;
                if (intent != null) {
                    camefromSectionId = intent.getStringExtra("extra_origin_section_id");
                }
                // With no origin section on the intent, the home feed is opened first so that the
                // creation screen starts on top of it.
                if (camefromSectionId == null) {
                    //in this case, we're showing the modal off the "home" feed
                    LinkOpener.openHome(context, referringURL);
                }
                CreateCustomMagazineActivity.Companion.start((Activity) context, CreateCustomMagazineActivity.MagazineType.GroupMagazine, false, referringURL, 1338, topicId, title, camefromSectionId, null, null);
                break;
            }
            case "showfriendfinder": {
                LinkOpener.showFriendFinder(context, FlipboardManager.getInstance().getUser().userId, "app_link");
                break;
            }
            case "showlikes": {
                // A navFrom query value overrides the app_link default used for the likes screen.
                String navFrom = uri.getQueryParameter("navFrom");
                LinkOpener.showLikes(context, FlipboardManager.getInstance().getUser().userId, navFrom != null ? navFrom : "app_link");
                break;
            }
            case "showtoc":
                LinkOpener.openPage((Activity) context, referringURL);
                break;
            case "showaccount": {
                String accountUrl = uri.getQueryParameter("url");
                if (accountUrl != null && !accountUrl.isEmpty()) {
                    HttpUrl parsedUrl = HttpUrl.parse(accountUrl);
                    if (parsedUrl != null) {
                        String path = uri.getPath();
                        if (path != null && path.length() > 1) {
                            String serviceId = path.substring(1).toLowerCase();
                            ConfigService service = FlipboardManager.getInstance().getConfigService(parsedUrl.host());
                            if (service != null && serviceId.equals(service.id)) {
                                LinkOpener.openAccount(context, null, parsedUrl.toString(), "app_link");
                                break;
                            }
                        }
                        return false;
                    }
                }
                return false;
            }
            case "showprofile": {
                // Briefing-plus users are sent to the briefing screen first, ahead of the
                // first-launch and normal checks.
                if (FlipboardManager.getInstance().getUser().isBriefingPlus()) {
                    FlipboardLauncher.openBriefing(context, referringURL, "briefing_plus_show_profile");
                } else if (FlipboardManager.getInstance().isFirstLaunch()) {
                    context.startActivity(LinkOpener.buildHomeIntent(context));
                } else {
                    LinkOpener.openLink((Activity) context, referringURL);
                }
                break;
            }
            case "showhomefeed": {
                if (FlipboardManager.getInstance().getUser().isBriefingPlus()) {
                    FlipboardLauncher.openBriefing(context, "app_link", "briefing_plus_show_home_feed");
                } else {
                    LinkOpener.openHome(context, referringURL);
                }
                break;
            }
            case "showconnectsocial":
                LinkOpener.openPage((Activity) context, referringURL);
                break;
            case "showtopicpicker":
            case "showfindpassion":
                // Only phones have the board-creation target. On tablets these two actions are
                // reported as unhandled.
                if (FlipboardManager.getInstance().isPhone()) {
                    Intent intent1 = HomeCarouselActivity.createIntent(context, referringURL, new HomeCarouselActivity.NavTarget.CreateBoardTarget());
                    context.startActivity(intent1);
                    break;
                } else {
                    return false;
                }
            case "showsignup":
                // The checks run in order: first launch (unless isBoxer), then briefing-plus, then
                // sign-in availability, then the generic sign-up page. Only the first one that
                // matches is used.
                if (FlipboardManager.getInstance().isFirstLaunch() && !FlipboardManager.getInstance().isBoxer()) {
                    context.startActivity(LinkOpener.buildHomeIntent(context));
                } else if (FlipboardManager.getInstance().getUser().isBriefingPlus()) {
                    FlipboardLauncher.openBriefing(context, "push_notification", "briefing_plus_show_sign_up");
                } else if (SignInUtil.isAvailable()) {
                    AccountLoginActivity.openFromBriefing(context, false, false, "push_notification", new TitledItem(null));
                } else {
                    LinkOpener.showSignUp(context, referringURL);
                }
                break;
            case "showcontentguide":
                LinkOpener.showContentGuide((Activity) context, referringURL);
                break;
            case "showsettings":
                FLPreferenceActivity.launch(context);
                break;
            case "showsignin": {
                // A sign-in link without a service value cannot pick a login screen, so it is
                // reported as unhandled.
                String service = uri.getQueryParameter("service");
                if (service == null) {
                    Logger.main.warn("No service launching sign in activity: uri=%s", uri);
                    return false;
                } else {
                    // subscribe counts as true only for the text "true" in any case. Any other
                    // value, or none, leaves the extra unset.
                    boolean subscribe = "true".equalsIgnoreCase(uri.getQueryParameter("subscribe"));
                    Intent intent1 = new Intent(context, ServiceLoginActivity.class);
                    intent1.putExtra("service", service);
                    String from = uri.getQueryParameter("from");
                    if (from == null) {
                        from = "usageSocialLoginOriginUrl";
                    }
                    intent1.putExtra("extra_usage_login_opened_from", from);
                    if (subscribe) {
                        intent1.putExtra("subscribe", true);
                    }
                    // For one specific service and origin, the detail screen that opened the link
                    // is closed before login starts, so that returning from login does not land on
                    // it.
                    if ("nytimes".equalsIgnoreCase(service) && "flipmagEndOfArticleHTML".equalsIgnoreCase(uri.getQueryParameter("from")) && context instanceof DetailActivity) {
                        ((Activity) context).finish();
                    }
                    // An optional token query value is passed through to the login screen
                    // unchanged.
                    String authToken = uri.getQueryParameter("token");
                    if (authToken != null) {
                        intent1.putExtra("extra_query_parameter_token", authToken);
                    }
                    context.startActivity(intent1);
                }
                break;
            }
            case "openurl":
                String url = uri.getQueryParameter("url");
                // Only web pages are handed on; anything else falls back as an unknown link does.
                if (url == null || !URLUtil.isNetworkUrl(url)) {
                    return false;
                }
                // ACTION_VIEW lets the system choose the app that handles the web URL.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break;
            case "showsearch": {
                // The tab value selects the content-guide group. Phones receive it as a carousel
                // target, while tablets receive it in a Bundle under extra_action_extras on an
                // explore intent with CLEAR_TOP.
                String search = uri.getQueryParameter("tab");
                if (FlipboardManager.getInstance().isPhone()) {
                    Intent intent1 = HomeCarouselActivity.createIntent(context, referringURL, new HomeCarouselActivity.NavTarget.ContentGuideTarget(search));
                    context.startActivity(intent1);
                } else {
                    Intent intent1 = TabletTocActivity.Companion.createIntent(context, TabletTocActivity.Action.OPEN_EXPLORE);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle actionExtra = new Bundle();
                    actionExtra.putString("extra_content_guide_target_group_id", search);
                    intent1.putExtra("extra_action_extras", actionExtra);
                    context.startActivity(intent1);
                }
                break;
            }
            case "authorize": {
                LinkOpener.authorize(context, uri, "app_link");
                break;
            }
            case "showsection": {
                Logger.getLogger("urlhandler").info("Launching section from flipboard:// link: " + uri);
                Logger.log(Logger.Level.DEBUG, "Handle url open section from flipboard:// link: %s", uri);
                // Uri.getPath returns the decoded path. An encoded %3F in the path therefore shows
                // up here as a literal '?'.
                final String path = uri.getPath();
                if (path.length() <= 1) {
                    Logger.main.warn("Bad flipboard URI: uri=%s", uri);
                    return false;
                } else {
                    final String backSectionId = uri.getQueryParameter("back");
                    String targetSectionId = path.substring(1);
                    String sectionFetchQuery = null;
                    String partnerId = null;
                    // Example: a decoded path "/abc?x=1" gives the section id "abc" and keeps
                    // "abc?x=1" as the fetch query.
                    int sectionFetchQuestionIndex = targetSectionId.indexOf('?');
                    if (sectionFetchQuestionIndex != -1) {
                        sectionFetchQuery = targetSectionId;
                        targetSectionId = targetSectionId.substring(0, sectionFetchQuestionIndex);
                    }
                    String feedType = uri.getQueryParameter("feedType");
                    Section targetSection = FlipboardManager.getInstance().getUser().getSection(targetSectionId);
                    if (targetSection == null) {
                        // A title in the intent extra takes priority over the title query value
                        // for a section that is not yet known.
                        String sectionTitle = (intent != null) ? intent.getStringExtra("section_title") : null;
                        if (sectionTitle == null) {
                            sectionTitle = uri.getQueryParameter("title");
                        }
                        targetSection = new Section(targetSectionId, feedType, sectionTitle, "flipboard", uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
                        FlipboardManager.getInstance().getUser().addSection(targetSection);
                    }
                    // A fetch query replaces the section's URL query and resets its last fetch
                    // time to 0, even when the section already existed.
                    if (sectionFetchQuery != null) {
                        targetSection.setUrlQuery(sectionFetchQuery);
                        targetSection.setLastFetchTime(0L);
                    }

                    boolean launchedFromSamsung;
                    // With an apiPartner extra, the partner-launch flag is true only for one
                    // partner name together with apiVersion 2, where a missing apiVersion counts
                    // as 0. Without the extra, the flag follows whether the section id contains
                    // "sstreamitem".
                    if (intent != null) {
                        partnerId = intent.getStringExtra("apiPartner");
                        int partnerVersion = intent.getIntExtra("apiVersion", 0);
                        if (partnerId != null) {
                            launchedFromSamsung = partnerId.equalsIgnoreCase("samsung") && partnerVersion == 2;
                            FlipboardManager.getInstance().setNavFrom("flipboard_data_lib");
                        } else {
                            launchedFromSamsung = targetSectionId.contains("sstreamitem");
                        }

                        Logger.log(Logger.Level.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", partnerVersion, partnerId);
                    } else {
                        launchedFromSamsung = false;
                    }

                    // When no partner id is present, a specific from value also turns the
                    // partner-launch flag on and sets the data-lib nav-from.
                    if (partnerId == null) {
                        String from = uri.getQueryParameter("from");
                        if (from != null && from.equals("samsung_my_magazine")) {
                            FlipboardManager.getInstance().setNavFrom("flipboard_data_lib");
                            launchedFromSamsung = true;
                        }
                    }

                    // The back section is started before the target, so the target opens on top of
                    // it and going back lands there.
                    if (backSectionId != null) {
                        SectionLauncher.fromSectionIdOnly(backSectionId).openSection(context, "single_item_back");
                    }

                    // The lambda needs an effectively final copy, because launchedFromSamsung is
                    // assigned in several branches.
                    final boolean launchedFromSamsungFinal = launchedFromSamsung;
                    SectionLauncher.fromSection(targetSection).startSection(context, referringURL, null, null, false, null, item -> {
                        item.putExtra("opened_from_seneca", openedFromSeneca);
                        item.putExtra("extra_launched_from_samsung", launchedFromSamsungFinal);
                        // The target counts as launched internally when the link was marked
                        // internal or when a back section was opened under it.
                        item.putExtra("launched_by_flipboard_activity", fromInternalLink || backSectionId != null);
                        return null;
                    });

                    if (FlipboardManager.getInstance().isFirstLaunch()) {
                        Logger.log(Logger.Level.DEBUG, "Handle url: opened section but still in first launch mode");
                        // commit() writes the flag synchronously, so the first-launch flow sees it
                        // as soon as it next reads prefs.
                        FlipboardManager.getInstance().getPrefs().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                    }
                }
                break;
            }
            case "showlibraryitem":
                // The library launcher's own result becomes this action's result.
                return LibraryItemLauncher.openLibraryItem(context, uri.getQueryParameter("category"), uri.getQueryParameter("locale"), uri.getQueryParameter("contentType"), uri.getQueryParameter("itemId"));
            case "showflipboardtvhome": {
                // The explore target opens only when canShowThanks allows it. Otherwise the action
                // is unhandled.
                if (ThanksSupport.canShowThanks()) {
                    Intent intent1 = HomeCarouselActivity.createIntent(context, "app_link", new HomeCarouselActivity.NavTarget.ExploreTarget());
                    context.startActivity(intent1);
                } else {
                    return false;
                }
                break;
            }
            case "enablengl": {
                // Turns the NGL experiment on and opens no screen.
                NglExperiment.setNglToggle(Boolean.TRUE);
                break;
            }
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Core initialization runs before anything else, because the routing below depends on the
        // FlipboardManager state.
        CoreInitializer.initialize(this);

        Intent srcIntent = getIntent();
        Intent seneaIntent = getIntent();
        boolean openedFromSeneca = seneaIntent.getBooleanExtra("opened_from_seneca", false);
        Uri uri = srcIntent.getData();
        // Starts as sstream, and the branches below replace it in priority order: notification
        // extras, then the sstream scheme, then a from query value, then utm_source=email, then
        // the flipboard_nav_from extra, and finally external_link.
        String navFrom = "sstream";

        Bundle extraNotificationUsage = srcIntent.getBundleExtra("extra_notification_usage");
        if (extraNotificationUsage != null) {
            UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message);
            usageEvent.set(UsageEvent.CommonEventData.method, "clicked");

            // Every key in the notification bundle is copied onto the usage event, and the fixed
            // method value is set first.
            for (String key : extraNotificationUsage.keySet()) {
                usageEvent.set(key, extraNotificationUsage.get(key));
            }
            long timeReceived = extraNotificationUsage.getLong("timeReceived", 0);
            // Time spent is now minus timeReceived, in milliseconds. For example, received at 1000
            // and opened at 61000 gives 60000. It is skipped when timeReceived is missing or 0.
            if (timeReceived > 0) {
                long duration = System.currentTimeMillis() - timeReceived;
                usageEvent.set(UsageEvent.CommonEventData.time_spent, Long.valueOf(duration));
            }
            usageEvent.submit();
            navFrom = "push_notification";
            FlipboardManager.getInstance().setNavFrom("push_notification");
            // The tapped notification is dismissed by the id in extra_notification_id, which
            // defaults to -1.
            NotificationHelper.dismissNotification(this, srcIntent.getIntExtra("extra_notification_id", -1));
        } else if (uri != null && uri.getScheme() != null && uri.getScheme().equals("sstream")) {
            FlipboardManager.getInstance().setNavFrom(navFrom);
        } else if (uri != null && uri.getQueryParameter("from") != null) {
            // The from query value is used as the local navFrom, while the global nav-from is set
            // to flipboard_data_lib.
            navFrom = uri.getQueryParameter("from");
            FlipboardManager.getInstance().setNavFrom("flipboard_data_lib");
        } else if (uri != null && "email".equals(uri.getQueryParameter("utm_source"))) {
            navFrom = "email";
            FlipboardManager.getInstance().setNavFrom(navFrom);
        } else {
            navFrom = srcIntent.getStringExtra("flipboard_nav_from");
            if (navFrom == null) {
                navFrom = "external_link";
            }
            FlipboardManager.getInstance().setNavFrom(navFrom);
        }

        boolean fromInternalLink = false;
        if (uri != null && "flipboard".equals(uri.getScheme())) {
            // Only flipboard-scheme links can be marked internal, and only through an internal
            // value of "true" in any case. A missing value gives false.
            fromInternalLink = Boolean.parseBoolean(uri.getQueryParameter("internal"));
        }
        // Unhandled links fall back to LaunchActivity with CLEAR_TOP. Handled links are reported
        // to the Adjust SDK as opened URLs.
        if (!handleUrlInternal(this, uri, navFrom, srcIntent, fromInternalLink, openedFromSeneca)) {
            Intent croutonIntent = LaunchActivity.newIntent(this, navFrom);
            croutonIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(croutonIntent);
        } else {
            Adjust.appWillOpenUrl(uri, this);
        }
        // The Activity always finishes, whichever branch ran, so it never stays visible.
        finish();
    }
}
