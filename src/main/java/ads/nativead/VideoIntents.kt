/*
 * Turns a video URL into an activity intent and starts it. buildVideoIntent asks
 * DeviceCapabilities which player fits the URL, item service and H.264 URL, then builds a browser
 * view intent, an in-app YouTube player intent, a YouTube app intent, a native TV player intent,
 * or null. startVideo wraps it and shows a toast on null. The ad helpers start VideoActivity
 * directly with playback and metric extras, the inline one for a result handed to a callback.
 */
package ads.nativead

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.activities.TvVideoActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.ItemOpenHelper
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.DeviceCapabilities
import flipboard.util.Logger

/** Free-standing video-playback helpers: intent construction (routes by video type),
 *  the ad-video launcher and the `startActivityForResult` wrapper used for inline ad video. */
object VideoIntents {

    /** Maps a [DeviceCapabilities.VideoType] to the appropriate player intent. Returns null
     *  when no intent can be built for the URL. */
    @JvmStatic
    fun buildVideoIntent(
        context: Context,
        sid: String?,
        title: String?,
        description: String?,
        currentItem: FeedItem?,
        url: String?,
        navFrom: String,
        logUsage: Boolean,
        nativePlayerFlag: Boolean,
        nativePlayerExtra: String? = null,
        filter: UsageEvent.Filter? = null
    ): Intent? {
        // A null URL gives no intent, which startVideo turns into the error toast.
        if (url == null) {
            return null
        }
        return when (DeviceCapabilities.videoType(url, currentItem?.service, currentItem?.h264URL)) {
            DeviceCapabilities.VideoType.YOUTUBE_WEBVIEW,
            DeviceCapabilities.VideoType.WEBVIEW -> Intent(Intent.ACTION_VIEW, Uri.parse(url))

            DeviceCapabilities.VideoType.YOUTUBE_API -> {
                // The video id is the "v" query parameter, so "...watch?v=abc" gives "abc";
                // without it the whole method returns null.
                val videoId = Uri.parse(url).getQueryParameter("v") ?: return null
                Intent(context, YouTubePlayerActivity::class.java).apply {
                    putExtra("youtube_video_id", videoId)
                    putExtra("sid", sid)
                    if (currentItem != null) {
                        putExtra("extra_current_item", currentItem.idString)
                    }
                    putExtra("flipboard_nav_from", navFrom)
                    putExtra("flipboard_filter", filter)
                    putExtra("log_usage", logUsage)
                    // Only preselected items carry the launched-by-Flipboard flag, read from the
                    // context when it is a FlipboardActivity and false otherwise.
                    if (currentItem?.preselected == true) {
                        putExtra("launched_by_flipboard_activity",
                                (context as? FlipboardActivity)?.launchedByFlipboard ?: false)
                    }
                    val log = VideoUtil.log
                    if (log.isEnabled) {
                        // Tag is the app tag alone for the main logger, else the app tag followed
                        // by the logger's name.
                        Log.d(
                            if (log === Logger.main) Logger.appTag else "${Logger.appTag}: ${log.name}",
                            "starting youtube player activity"
                        )
                    }
                }
            }

            DeviceCapabilities.VideoType.YOUTUBE_APP -> {
                val videoId = Uri.parse(url).getQueryParameter("v") ?: return null
                try {
                    Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://$videoId"))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    null
                }
            }

            // The native player prefers the item's H.264 URL and falls back to the given URL.
            DeviceCapabilities.VideoType.NATIVE -> TvVideoActivity.buildIntent(
                context,
                currentItem?.h264URL ?: url,
                navFrom,
                sid,
                title,
                description,
                nativePlayerFlag,
                nativePlayerExtra,
                filter
            )

            DeviceCapabilities.VideoType.INVALID -> {
                // Invalid URLs are reported as a non-fatal with the URL attached, then give null.
                logNonFatal(IllegalArgumentException("Invalid video URL"), "URL: $url")
                null
            }

            else -> null
        }
    }

    @JvmStatic
    fun startVideo(
        context: Context,
        sid: String?,
        title: String?,
        description: String?,
        currentItem: FeedItem?,
        url: String?,
        navFrom: String,
        logUsage: Boolean,
        nativePlayerFlag: Boolean,
        nativePlayerExtra: String? = null,
        filter: UsageEvent.Filter? = null
    ) {
        val intent = buildVideoIntent(
            context, sid, title, description, currentItem, url, navFrom,
            logUsage, nativePlayerFlag, nativePlayerExtra, filter
        )
        // With no intent, the crash dialog message shows in the toast bar only when the context is
        // a FlipboardActivity; otherwise nothing happens.
        intent?.let { context.startActivity(it) }
                ?: (context as? FlipboardActivity)?.toastBar?.show(context.getString(R.string.crash_dialog_message))
    }

    @JvmStatic
    fun startAdVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        // Ad playback gets the URL, metric values and orientation; the section id is added only
        // when a section is given.
        val intent = Intent(context, VideoActivity::class.java).apply {
            putExtra("video_url", videoInfo.url)
            putExtra("impressionValues", videoInfo.metric_values)
            putExtra("extra_is_portrait", videoInfo.vertical)
            if (section != null) {
                putExtra("extra_section_id", section.sectionId)
            }
        }
        context.startActivity(intent)
    }

    @Suppress("LongParameterList")
    fun startInlineAdVideo(
        activity: FlipboardActivity,
        view: View,
        currentItem: FeedItem?,
        videoUrl: String?,
        impressionValues: AdMetricValues?,
        isPortrait: Boolean,
        startSecond: Int,
        firedQuartileMetrics: BooleanArray,
        section: Section?,
        onResult: (Intent) -> Unit
    ) {
        // The item is recorded as opened before the player starts.
        currentItem?.let { ItemOpenHelper.onItemOpened(section, it) }

        val intent = Intent(activity, VideoActivity::class.java).apply {
            putExtra("video_url", videoUrl)
            putExtra("impressionValues", impressionValues)
            // Seek second and the fired-quartile flags carry the inline playback state into the
            // player.
            putExtra("vast_seek_to", startSecond)
            putExtra("video_fired_imp", firedQuartileMetrics)
            putExtra("extra_is_portrait", isPortrait)
            putExtra("feed_item_id", currentItem?.id)
            if (section != null) {
                putExtra("extra_section_id", section.sectionId)
            }
        }
        // The player scales up from the view's bounds.
        val options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
        // Request code 101; the first two callback arguments are ignored and only the returned
        // intent goes to onResult.
        activity.startActivityForResult(intent, 101, { _, _, result -> onResult(result) }, options)
    }
}
