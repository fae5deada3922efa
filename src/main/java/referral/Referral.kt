package referral

import flipboard.model.LengthenURLResponse
import io.reactivex.subjects.BehaviorSubject

/**
 * The Play Store install referral once its short link has been lengthened. It keeps the latest
 * value, so the first-launch cover gets it even if it subscribes after the lookup finished.
 */
@JvmField
val lengthenedSubject: BehaviorSubject<LengthenURLResponse> = BehaviorSubject.create()
