/*
 * Plays an ad video full screen in a VideoView and hands the caller the second where it stopped
 * and which quartiles were reached. A runnable polls the position every 250 ms while the screen is
 * resumed and marks each quartile passed; pausing and going back also record, and completion marks
 * all four. Both values come in through the intent, survive recreation in the saved state, and go
 * out in the result, with the feed item id when one was given.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView

/**
 * Full-screen player of an ad video. It starts at `vast_seek_to` seconds, marks the quartiles
 * (25/50/75/100 %) it plays through in `video_fired_imp`, and hands both back as its result so
 * the inline ad resumes where this player stopped without firing a quartile twice.
 */
class VideoActivity : FlipboardActivity() {
    private lateinit var videoView: VideoView
    /**
     * Entry i turns true once playback reaches (i + 1) / 4 of the duration; entries never go back
     * to false.
     */
    private var firedQuartiles = BooleanArray(QUARTILES)
    /**
     * Reschedules itself every 250 ms; callers remove pending copies before posting, so only one
     * loop runs.
     */
    private val quartileCheck = object : Runnable {
        override fun run() {
            recordQuartiles()
            videoView.postDelayed(this, 250)
        }
    }

    override val pageName: String
        get() = "ad_video"

    override fun onCreate(savedInstanceState: Bundle?) {
        setToolbarHidden(true)
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_VIDEO_URL)
        if (url == null) {
            finish()
            return
        }
        // Portrait when the intent asks for it; otherwise either landscape direction, following
        // the sensor.
        requestedOrientation = if (intent.getBooleanExtra(EXTRA_IS_PORTRAIT, false)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        (savedInstanceState?.getBooleanArray(EXTRA_FIRED_QUARTILES) ?: intent.getBooleanArrayExtra(EXTRA_FIRED_QUARTILES))?.takeIf { it.size == QUARTILES }?.let { firedQuartiles = it.copyOf() }
        // Saved state wins over the intent; the value is in whole seconds.
        val startSecond = savedInstanceState?.getInt(EXTRA_SEEK_TO) ?: intent.getIntExtra(EXTRA_SEEK_TO, 0)

        videoView = VideoView(this)
        val container = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(videoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        setContentView(container)
        videoView.setMediaController(MediaController(this).also { it.setAnchorView(videoView) })
        videoView.setVideoURI(Uri.parse(url))
        videoView.setOnPreparedListener {
            // Seconds become ms here: a start of 12 seconds seeks to 12000.
            if (startSecond > 0) videoView.seekTo(startSecond * 1000)
            videoView.start()
            videoView.removeCallbacks(quartileCheck)
            videoView.post(quartileCheck)
        }
        videoView.setOnCompletionListener {
            // A finished video counts every quartile as reached and returns 0 as the position.
            firedQuartiles.fill(true)
            finishWithResult(0)
        }
        videoView.setOnErrorListener { _, _, _ ->
            finishWithResult(currentSecond())
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and does not call the completion listener.
            true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Guarded because onCreate returns before creating the view when there is no URL.
        if (this::videoView.isInitialized) outState.putInt(EXTRA_SEEK_TO, currentSecond())
        outState.putBooleanArray(EXTRA_FIRED_QUARTILES, firedQuartiles)
    }

    override fun onResume() {
        super.onResume()
        if (this::videoView.isInitialized) {
            videoView.removeCallbacks(quartileCheck)
            videoView.post(quartileCheck)
        }
    }

    override fun onPause() {
        if (this::videoView.isInitialized) {
            recordQuartiles()
            videoView.removeCallbacks(quartileCheck)
            videoView.pause()
        }
        super.onPause()
    }

    override fun onBackPressed() {
        if (this::videoView.isInitialized) recordQuartiles()
        // Does not call super; the result is set and finish is called through finishWithResult
        // instead.
        finishWithResult(if (this::videoView.isInitialized) currentSecond() else 0)
    }

    /**
     * Truncates to whole seconds: 12900 ms gives 12.
     */
    private fun currentSecond(): Int = videoView.currentPosition / 1000

    private fun recordQuartiles() {
        val duration = videoView.duration
        if (duration <= 0) return
        // For example, a duration of 40000 ms at 21000 ms gives 0.525, which reaches 0.25 and 0.5,
        // so entries 0 and 1 are set. A duration of 0 or below returns before this point.
        val played = videoView.currentPosition.toFloat() / duration
        for (i in 0 until QUARTILES) {
            if (played >= (i + 1) / QUARTILES.toFloat()) firedQuartiles[i] = true
        }
    }

    private fun finishWithResult(second: Int) {
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra(EXTRA_SEEK_TO, second)
            putExtra(EXTRA_FIRED_QUARTILES, firedQuartiles)
            intent.getStringExtra(EXTRA_FEED_ITEM_ID)?.let { putExtra(EXTRA_FEED_ITEM_ID, it) }
        })
        finish()
    }

    companion object {
        const val EXTRA_VIDEO_URL = "video_url"
        const val EXTRA_IS_PORTRAIT = "extra_is_portrait"
        const val EXTRA_SEEK_TO = "vast_seek_to"
        const val EXTRA_FIRED_QUARTILES = "video_fired_imp"
        const val EXTRA_FEED_ITEM_ID = "feed_item_id"
        private const val QUARTILES = 4
    }
}
