package reactive

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds the latest update and sends each new one to its subscribers. A new subscriber first gets
 * the latest update, if there has been one. Updates may be sent from any thread.
 */
class UpdateSubject<T : Any> {
    private val subject = BehaviorSubject.create<T>().toSerialized()

    fun onNext(update: T) {
        subject.onNext(update)
    }

    fun observable(): Observable<T> = subject.hide()

    fun events(): Observable<T> = observable()
}
