package consent

import flipboard.app.GdprConsent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** Reports whether personalised ads are allowed, now and after each consent decision. */
object ConsentManager {

    /** Calls [onChange] on the main thread with the current answer and again after every decision. */
    @JvmStatic
    fun observe(onChange: (personalizedAds: Boolean) -> Unit): Disposable =
        GdprConsent.consentBus.events()
            .map { GdprConsent.allowsPersonalizedAds() }
            .startWith(Observable.fromCallable { GdprConsent.allowsPersonalizedAds() })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onChange(it) }
}
