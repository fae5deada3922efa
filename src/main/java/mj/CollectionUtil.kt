/*
 * A null-safe emptiness test for collections, callable from Java as a static method.
 */
package mj

object CollectionUtil {

    @JvmStatic
    fun isNotEmpty(collection: Collection<*>?): Boolean = !collection.isNullOrEmpty()
}
