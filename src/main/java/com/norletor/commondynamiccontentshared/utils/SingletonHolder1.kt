/*
 * Lazily builds one instance from the argument of the first getInstance call, using a volatile
 * read and then a locked recheck. Once the instance exists, later arguments are ignored.
 */
package com.norletor.commondynamiccontentshared.utils

open class SingletonHolder1<out T: Any, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                // Dropping the creator lets whatever it captured be released once the instance
                // exists.
                creator = null
                created
            }
        }
    }
}
