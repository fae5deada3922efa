package reactive

/**
 * Carries a result that may be null through a stream, since streams cannot emit null itself.
 */
class ResultWrapper<out T>(val value: T?)
