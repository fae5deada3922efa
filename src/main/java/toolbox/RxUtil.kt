package toolbox

import io.reactivex.Observable
import utils.ViewUtils

object RxUtil {

    /** Subscribes on the IO scheduler and delivers on the main thread. */
    @JvmStatic
    fun <T> applySchedulers(source: Observable<T>): Observable<T> = ViewUtils.applySchedulers(source)
}
