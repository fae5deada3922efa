package mj

import kotlin.reflect.KClass

/**
 * Keeps objects that are no longer shown so they can be used again, in a separate pool for each
 * kind of holder. [initialKinds] sizes the table of pools, and each pool keeps at most
 * [maxPerKind] objects; recycling into a full pool drops the object.
 */
class ViewRecycler<T : Any>(initialKinds: Int, private val maxPerKind: Int) {
    private val pools = HashMap<KClass<*>, ArrayDeque<T>>(initialKinds)

    fun recycle(kind: KClass<*>, item: T) {
        val pool = pools.getOrPut(kind) { ArrayDeque() }
        if (pool.size < maxPerKind && pool.none { it === item }) {
            pool.addLast(item)
        }
    }

    /** A recycled object of [kind] that is a [type], or null when none is waiting. */
    fun <R> obtain(kind: KClass<*>, type: Class<R>): R? {
        val pool = pools[kind] ?: return null
        val iterator = pool.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (type.isInstance(item)) {
                iterator.remove()
                return type.cast(item)
            }
        }
        return null
    }
}
