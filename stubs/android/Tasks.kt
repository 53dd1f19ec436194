// Stand-in for Play services Tasks (com.google.android.gms.tasks): a small Task that the other
// stand-ins complete, with the members the app and kotlinx.coroutines.tasks.await use.
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

/** Token for cancelling a request; the app passes none. */
abstract class CancellationToken

class Task<TResult> internal constructor() {
    private val listeners = mutableListOf<OnCompleteListener<TResult>>()
    private var value: TResult? = null

    var isComplete = false
        private set
    var exception: Exception? = null
        private set
    val isSuccessful: Boolean get() = isComplete && exception == null

    /** The result; throws if the task failed or is still running. */
    val result: TResult
        get() {
            check(isComplete) { "Task is not yet complete" }
            // RuntimeException here; Play services throws RuntimeExecutionException.
            exception?.let { throw RuntimeException(it) }
            @Suppress("UNCHECKED_CAST")
            return value as TResult
        }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        val now = synchronized(this) { if (isComplete) true else { listeners.add(listener); false } }
        // Called on this thread; Play services posts to the main thread.
        if (now) listener.onComplete(this)
        return this
    }

    internal fun setResult(result: TResult) = finish(result, null)

    internal fun setException(e: Exception) = finish(null, e)

    private fun finish(result: TResult?, e: Exception?) {
        val toCall = synchronized(this) {
            check(!isComplete) { "Task is already complete" }
            value = result
            exception = e
            isComplete = true
            listeners.toList().also { listeners.clear() }
        }
        toCall.forEach { it.onComplete(this) }
    }

    internal companion object {
        fun <T> forResult(result: T): Task<T> = Task<T>().apply { setResult(result) }
        fun <T> forException(e: Exception): Task<T> = Task<T>().apply { setException(e) }
    }
}
