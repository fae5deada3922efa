/*
 * Checks that tapping play on an audio item starts MediaPlaybackService in the foreground and that
 * it fetches the episode. The stub server is given a podcast item in the space topic, and the
 * section screen is set up as the host of the tap. The service is created by hand, and its media
 * session is handed to the SessionRouting shadow so that controller calls reach the session. Its
 * binder is registered for MediaBrowserService binds. The session must be set before the tap and
 * cleared at the end, because the shadow keeps it in a static field.
 */
package flipboard.media

import ads.nativead.ActionHandler
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioTrack
import android.media.session.MediaController
import android.media.session.MediaSession
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.service.media.MediaBrowserService
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import flipboard.activities.SectionActivity
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.SectionFetcher
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import stubs.server.Item

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaPlaybackServiceTest.SessionRouting::class])
class MediaPlaybackServiceTest : AppTest() {

    /**
     * Robolectric's media session service drops what controllers send: this hands play and pause requests
     * to the session's callback stub, as the system service does.
     */
    @Implements(MediaController.TransportControls::class)
    class SessionRouting {
        /**
         * Appends the Uri and Bundle parameter types after the three caller parameters that send
         * adds itself.
         */
        @Implementation
        fun playFromUri(uri: Uri, extras: Bundle?) = send("onPlayFromUri", arrayOf(Uri::class.java, Bundle::class.java), uri, extras)

        @Implementation
        fun pause() = send("onPause", arrayOf())

        /**
         * Works on the framework session stored in the companion, so a test must set it before any
         * controller sends a command.
         */
        private fun send(name: String, types: Array<Class<*>>, vararg args: Any?) {
            // mCbStub is a private field of the framework MediaSession, read by reflection.
            val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session)
            // The stub's method is looked up with the calling package, pid and uid first, followed
            // by the call's own parameter types. This test process's own values are passed as the
            // caller.
            stub.javaClass.getMethod(name, String::class.java, Int::class.java, Int::class.java, *types)
                .invoke(stub, RuntimeEnvironment.getApplication().packageName, Process.myPid(), Process.myUid(), *args)
        }

        companion object {
            /**
             * Held in the companion so that every TransportControls shadow instance reaches the
             * one session under test.
             */
            var session: MediaSession? = null
        }
    }

    /** Robolectric's audio track plays all it is given at once: this one plays it in real time, as a device does. */
    @Implements(AudioTrack::class)
    class RealTimeAudioTrack : ShadowAudioTrack() {
        @RealObject private lateinit var track: AudioTrack
        /**
         * Time of the last play() in System.nanoTime units. It is the zero from which the head
         * position is counted.
         */
        private var started = 0L

        @Implementation
        override fun play() = super.play().also { started = System.nanoTime() }

        /**
         * Caps the reported frames at elapsed time × sample rate. At 44100 Hz, 0.5 s after play
         * gives at most 22050 frames, even if the base shadow reports the whole buffer.
         */
        @Implementation
        override fun getPlaybackHeadPosition(): Int =
            minOf(super.getPlaybackHeadPosition().toLong(), (System.nanoTime() - started) * track.sampleRate / 1_000_000_000).toInt()
    }

    @Test
    fun playTapPlaysTheEpisodeInTheBackgroundService() {
        // The new audio item is placed in the space topic so that the section fetch below returns
        // it. Its audio path is what the test later waits to see requested.
        server.edit { s ->
            s.items["space-pod"] = Item("space-pod", "audio", "Orbit Hour").apply {
                videoUrl = "{base}audio/space-pod.mp3"
                image = "story-space-1"
                authorName = "Orbit Daily"
                topics = listOf("flipboard/topic%2Fspace")
            }
        }
        val id = "flipboard/topic%2Fspace"
        // The section screen is set up only to host the play tap and to be destroyed later.
        val screen = Robolectric.buildActivity(SectionActivity::class.java,
            SectionActivity.newIntent(app, id, "test", null, null, false, null)).setup()
        val activity = screen.get()
        val section = FlipboardManager.instance.user.sectionById(id)
        SectionFetcher.fetch(section, false)
        waitFor(what = "space feed") { section.findItemById("space-pod") != null }
        @Suppress("UNCHECKED_CAST")
        val episode = section.findItemById("space-pod")!!.toValidItem() as AudioItem<FeedItem>

        // create() runs onCreate only. The service is not started here; the test waits for the tap
        // to bring it to the foreground.
        val controller = Robolectric.buildService(MediaPlaybackService::class.java).create()
        val service = controller.get()
        // The private mediaSession field holds the compat wrapper. Its framework session is what
        // SessionRouting sends calls to.
        SessionRouting.session = (MediaPlaybackService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }
            .get(service) as MediaSessionCompat).mediaSession as MediaSession
        val component = ComponentName(app, MediaPlaybackService::class.java)
        val bindIntent = Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(component)
        // Without this, a bind for the media browser interface would not receive this service's
        // binder, and the app could not connect to the session.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, service.onBind(bindIntent))

        // The channel already exists right after create(), before any playback.
        val channel = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel("flipboard_media_playback")
        assertNotNull(channel)

        ActionHandler(activity, null, section, null, null, null, activity.window.decorView, null, "layout", null).onPlayPauseTapped(episode)
        waitFor(what = "episode fetched by the player in the foreground") {
            // Both conditions must hold together: the player requested the mp3 from the stub
            // server, and the service posted a foreground notification.
            server.requests("audio/space-pod.mp3").isNotEmpty() && shadowOf(service).lastForegroundNotification != null
        }
        assertEquals("flipboard_media_playback", shadowOf(service).lastForegroundNotification.channelId)
        val state = MediaControllerCompat(app, service.sessionToken!!).playbackState!!.state
        // Either state passes, because the stub may still be streaming the file when this is read.
        assertTrue(state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING)
        // Leaving the screen lets go of the player.
        screen.destroy()
        // Destroying the screen must unbind from the service, which shows up as an unbound
        // connection.
        waitFor(what = "player let go") { shadowOf(app).unboundServiceConnections.isNotEmpty() }
        controller.destroy()
        // Cleared so that the static session cannot reach a later test.
        SessionRouting.session = null
    }
}
