package com.welvifen.bccfacelib.util

/**
 * A value that subscribers are told of each time it is notified.
 */
class BCCGenericObserver<T> {
    private val subscribers = mutableListOf<(T) -> Unit>()

    @Synchronized
    fun subscribe(subscriber: (T) -> Unit) {
        subscribers.add(subscriber)
    }

    @Synchronized
    fun unsubscribe(subscriber: (T) -> Unit) {
        subscribers.remove(subscriber)
    }

    fun notify(value: T) {
        synchronized(this) { subscribers.toList() }.forEach { it(value) }
    }
}
