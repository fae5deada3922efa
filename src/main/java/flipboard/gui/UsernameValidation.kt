/*
 * Turns each text change into one of five states and reports every change of state to
 * onStateChanged. The empty and pattern checks are immediate. Any other name starts a delayed
 * server query, which the next text change cancels. Its answer is applied only if the field still
 * holds the same text.
 */
package flipboard.gui

import android.widget.EditText
import flipboard.app.R
import flipboard.gui.UsernameEditText.Companion.usernamePattern
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Checks a username as it is typed: first against [usernamePattern], then, after a short pause,
 * with the server that it is free. The signed-in user's own username always counts as free.
 */
internal class UsernameValidation(
    private val field: EditText,
    private val showError: (CharSequence?) -> Unit
) {
    enum class State { EMPTY, INVALID, CHECKING, TAKEN, AVAILABLE }

    /**
     * Starts as EMPTY; only update changes it.
     */
    var state: State = State.EMPTY
        private set
    var allowEmpty = false
    var onStateChanged: (() -> Unit)? = null
    private var pending: Disposable? = null

    /**
     * Empty input counts as valid only when allowEmpty is set. CHECKING, TAKEN and INVALID never
     * count as valid.
     */
    val isValid: Boolean
        get() = state == State.AVAILABLE || (state == State.EMPTY && allowEmpty)

    fun onTextChanged(text: CharSequence) {
        // Cancels the check started for the previous text. Typing "ab" then "abc" within 500 ms
        // queries only "abc".
        pending?.dispose()
        pending = null
        val username = text.toString()
        when {
            username.isEmpty() -> update(State.EMPTY, null)
            !usernamePattern.matcher(username).matches() ->
                update(State.INVALID, field.context.getString(R.string.gui_username_invalid))
            // With no signed-in account, ownUsername is null and never equals a typed name, so the
            // name goes to the server.
            username == ownUsername() -> update(State.AVAILABLE, null)
            else -> {
                // Clears any shown error while the check waits.
                update(State.CHECKING, null)
                // The answer is observed on the main thread, where the field and the listener are
                // touched. The filter drops an answer for text that is no longer in the field.
                pending = Observable.timer(CHECK_DELAY_MS, TimeUnit.MILLISECONDS)
                    .flatMap { checkAvailability(username) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter { field.text.toString() == username }
                    .subscribe({ response ->
                        if (response.available) {
                            update(State.AVAILABLE, null)
                        } else {
                            update(State.TAKEN, field.context.getString(R.string.gui_username_taken))
                        }
                    }, {
                        // Without an answer the name cannot be confirmed; typing again retries.
                        update(State.INVALID, null)
                    })
            }
        }
    }

    fun dispose() {
        pending?.dispose()
        pending = null
    }

    private fun update(newState: State, error: CharSequence?) {
        // The error is shown on every call, but the listener hears only a real change of state.
        showError(error)
        if (newState != state) {
            state = newState
            onStateChanged?.invoke()
        }
    }

    private fun checkAvailability(username: String): Observable<CheckUsernameResponse> =
        FlipboardManager.instance.flapClient.client.checkUsernameAvailability(username)

    private fun ownUsername(): String? = FlipboardManager.instance.user.getAccount("flipboard")?.username

    companion object {
        const val CHECK_DELAY_MS = 500L
    }
}
