/*
 * Stand-in for anko-commons' async helpers (org.jetbrains.anko:anko-commons is not served by Maven
 * Central). Called members only: doAsync runs a task on a shared background pool; uiThread runs a
 * block on the main Looper's thread.
 */
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

/** What a doAsync task runs in: a weak reference to the object it was started on. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** The shared pool that runs every doAsync task. */
internal object BackgroundExecutor {
    private val threadCount = AtomicInteger()

    /**
     * These threads are named and daemon, while anko's pool uses default non-daemon threads.
     */
    val executor: ExecutorService =
        Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors()) { runnable ->
            Thread(runnable, "anko-async-" + threadCount.incrementAndGet()).apply { isDaemon = true }
        }

    fun <T> submit(task: () -> T): Future<T> = executor.submit(task)
}

private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

/** Runs [task] on the background pool; a Throwable it throws is printed. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.submit {
        try {
            context.task()
        } catch (thr: Throwable) {
            thr.printStackTrace()
        }
        Unit
    }
}

/**
 * Runs [f] with the object the task was started on, on the main thread: at once when called there,
 * else posted to the main Looper. False when that object is gone (then nothing runs).
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(ref)
    } else {
        mainHandler.post { f(ref) }
    }
    return true
}
