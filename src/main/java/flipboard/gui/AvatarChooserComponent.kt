package flipboard.gui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream

/**
 * Lets the user pick a new avatar: a tap on the avatar (or on its subtitle) opens the gallery; the
 * chosen picture is shown at once, scaled down and uploaded, and its server URL becomes
 * [avatarUrl]. Until then [avatarUrl] is the account's current avatar.
 */
class AvatarChooserComponent @JvmOverloads constructor(
    private val activity: FlipboardActivity,
    private val avatarView: ImageView,
    subtitleView: TextView? = null,
    private val onImageSelected: (() -> Unit)? = null
) {
    /** The avatar to save with the profile: the uploaded picture's URL, else the current one. */
    var avatarUrl: String? = FlipboardManager.instance.user.getAccount("flipboard")?.avatarUrl
        private set

    /** Whether a picked picture is still being uploaded. */
    var isUploading = false
        private set

    init {
        avatarUrl?.takeIf { it.isNotBlank() }?.let { url ->
            ImageManager.createRequestBuilder(activity).fallbackUrl(url).into(avatarView)
        }
        avatarView.setOnClickListener { pickImage() }
        subtitleView?.setOnClickListener { pickImage() }
    }

    private fun pickImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        if (intent.resolveActivity(activity.packageManager) == null) return
        activity.startActivityForResult(intent, REQUEST_PICK_AVATAR) { _, resultCode, data ->
            val uri = data?.data
            if (resultCode == android.app.Activity.RESULT_OK && uri != null) {
                onPicked(uri)
            }
        }
    }

    private fun onPicked(uri: Uri) {
        isUploading = true
        Observable.fromCallable { decodeScaled(uri) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { avatarView.setImageBitmap(it) }
            .observeOn(Schedulers.io())
            .flatMap { bitmap ->
                val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
                FlipboardManager.instance.flapClient.client.uploadAvatarImage(bytes.toRequestBody("image/jpeg".toMediaType()))
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { isUploading = false }
            .subscribe({ result ->
                val url = result.result
                if (result.success && !url.isNullOrBlank()) {
                    avatarUrl = url
                    onImageSelected?.invoke()
                } else {
                    FLToast.showError(activity, result.displaymessage ?: result.errormessage)
                }
            }, { error ->
                FLToast.showError(activity, error.message)
            })
    }

    /** Reads the picture at [uri], scaled so its longer side is at most [MAX_SIZE] pixels. */
    private fun decodeScaled(uri: Uri): Bitmap {
        val resolver = activity.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIZE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalArgumentException("Not an image: $uri")
    }

    private companion object {
        const val REQUEST_PICK_AVATAR = 7301
        const val MAX_SIZE = 512
    }
}
