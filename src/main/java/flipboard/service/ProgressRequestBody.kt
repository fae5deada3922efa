package flipboard.service

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/** Wraps a request body and reports how many of its bytes were written, as a fraction from 0 to 1. */
class ProgressRequestBody(private val body: RequestBody) : RequestBody() {

    private val progressSubject = BehaviorSubject.createDefault(0f)

    /** Upload progress from 0 to 1; completes when the whole body was written. */
    val progress: Observable<Float>
        get() = progressSubject.hide()

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                if (total > 0) progressSubject.onNext(written.toFloat() / total)
            }
        }.buffer()
        body.writeTo(counting)
        counting.flush()
        progressSubject.onNext(1f)
        progressSubject.onComplete()
    }
}
