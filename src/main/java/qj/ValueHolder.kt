package qj

/** Wraps a value that may be null so it can pass where null is not allowed. */
class ValueHolder<T>(val value: T)
