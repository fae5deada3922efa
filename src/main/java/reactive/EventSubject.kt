package reactive

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.PublishSubject

/**
 * An event bus: [post] sends an event to everyone subscribed at that moment. The bus is itself
 * the stream of its events; [events] gives the same stream as a plain Observable. Events may be
 * posted from any thread.
 */
class EventSubject<T : Any> : Observable<T>() {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun post(event: T) {
        subject.onNext(event)
    }

    fun events(): Observable<T> = subject.hide()

    override fun subscribeActual(observer: Observer<in T>) {
        subject.subscribe(observer)
    }
}
