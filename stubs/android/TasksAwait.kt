// Stand-in for kotlinx-coroutines-play-services: await() on the Task stand-in.
package kotlinx.coroutines.tasks

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Suspends until the task completes; returns its result or throws its exception. */
suspend fun <T> Task<T>.await(): T {
    // No cancelled case, unlike the library's await.
    if (isComplete) return finished()
    return suspendCancellableCoroutine { cont ->
        addOnCompleteListener { task ->
            val e = task.exception
            if (e != null) cont.resumeWithException(e) else cont.resume(task.finished())
        }
    }
}

private fun <T> Task<T>.finished(): T {
    exception?.let { throw it }
    return result
}
