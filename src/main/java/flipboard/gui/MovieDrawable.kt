/*
 * Draws one Movie frame per draw call. While running, the frame time comes from the uptime clock;
 * otherwise it comes from the stored position. start shifts startedAt back by position so playback
 * resumes where stop left it, and draw keeps asking for redraws while running.
 */
package flipboard.gui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * Plays a decoded GIF ([Movie]) as a drawable, scaled to the drawable's bounds and looping. It
 * draws the first frame until [start] is called and the frame it reached after [stop].
 */
class MovieDrawable(private val movie: Movie) : Drawable(), Animatable {

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var running = false
    private var startedAt = 0L
    private var position = 0

    override fun draw(canvas: Canvas) {
        // A duration of 0 is raised to 1 so the modulo never divides by zero; the time then stays
        // at 0.
        val duration = movie.duration().coerceAtLeast(1)
        if (running) {
            position = ((SystemClock.uptimeMillis() - startedAt) % duration).toInt()
        }
        movie.setTime(position)
        val bounds = bounds
        val width = movie.width().coerceAtLeast(1)
        val height = movie.height().coerceAtLeast(1)
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // The canvas is scaled by bounds over movie size. For a 100x50 movie in 200x200 bounds
        // that is 2 by 4, so the frame stretches without keeping its aspect ratio.
        canvas.scale(bounds.width().toFloat() / width, bounds.height().toFloat() / height)
        movie.draw(canvas, 0f, 0f, paint)
        canvas.restore()
        if (running) invalidateSelf()
    }

    override fun getIntrinsicWidth(): Int = movie.width()

    override fun getIntrinsicHeight(): Int = movie.height()

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = if (movie.isOpaque) PixelFormat.OPAQUE else PixelFormat.TRANSLUCENT

    override fun start() {
        if (running) return
        running = true
        // Example: stopped at position 300, start sets startedAt to now minus 300, so the next
        // draw computes 300 again and continues from there.
        startedAt = SystemClock.uptimeMillis() - position
        invalidateSelf()
    }

    override fun stop() {
        running = false
    }

    override fun isRunning(): Boolean = running
}
