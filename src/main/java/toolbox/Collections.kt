package toolbox

/** True when the collection exists and holds at least one element. */
fun Collection<*>?.hasElements(): Boolean = this != null && isNotEmpty()
