package flipboard.service

import flipboard.io.FavoritesRepository

/** The data kept for the current user outside AppSettings; [clear] drops it when the user changes. */
class UserScopedState private constructor() {

    fun clear() {
        FavoritesRepository.clearFavorites()
    }

    companion object {
        @JvmField
        val instance = UserScopedState()
    }
}
