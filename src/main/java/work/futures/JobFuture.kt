/*
 * Exposes a coroutine Job as a ListenableFuture backed by a SettableFuture: complete() supplies
 * the value, and the job's cancellation or failure is mirrored onto the future.
 */
package work.futures

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

internal class JobFuture<R>(
    private val job: Job,
    private val future: SettableFuture<R> = SettableFuture.create(),
) : ListenableFuture<R> by future {

    init {
        job.invokeOnCompletion { throwable ->
            if (throwable == null)
                // complete() must run before the job finishes normally, or this check throws.
                require(future.isDone)
            else {
                when(throwable) {
                    is CancellationException -> future.cancel(true)
                    else -> future.setException(throwable.cause ?: throwable)
                }
            }
        }
    }

    fun complete(value: R) {
        future.set(value)
    }
}
