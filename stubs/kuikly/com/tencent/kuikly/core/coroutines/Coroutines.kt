// Stand-in for Tencent Kuikly (core coroutines): the page's lifecycleScope, launch, delay and Job,
// on top of kotlinx.coroutines with a dispatcher that posts to the Android main thread.
package com.tencent.kuikly.core.coroutines

import android.os.Handler
import android.os.Looper
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.ReactiveObserver
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch as kxLaunch
import kotlin.coroutines.CoroutineContext

/**
 * Runs coroutine steps on the main looper, each as one reactive batch. Delays (Kuikly's and
 * kotlinx's inside these coroutines) are main-looper timers too, so a test's looper drives them.
 */
@OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)
private object KuiklyMainDispatcher : CoroutineDispatcher(), Delay {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post { ReactiveObserver.batch { block.run() } }
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val r = Runnable { ReactiveObserver.batch { with(continuation) { resumeUndispatched(Unit) } } }
        handler.postDelayed(r, timeMillis)
        continuation.invokeOnCancellation { handler.removeCallbacks(r) }
    }
}

/** A launched coroutine. */
class Job internal constructor(private val job: kotlinx.coroutines.Job) {
    fun cancel() = job.cancel()
}

/** A scope whose coroutines run on the main thread. */
open class CoroutineScope internal constructor(internal val krScope: kotlinx.coroutines.CoroutineScope)

/** The page's scope; cancelled when the page is destroyed; failures go to the page's handler. */
class LifecycleScope internal constructor(pager: Pager) : CoroutineScope(
    kotlinx.coroutines.CoroutineScope(
        SupervisorJob() + KuiklyMainDispatcher +
            CoroutineExceptionHandler { _, t -> BridgeManager.reportException(pager.pagerId, t) },
    ),
) {
    fun krCancel() = krScope.cancel()
}

fun CoroutineScope.launch(block: suspend CoroutineScope.() -> Unit): Job {
    val job = krScope.kxLaunch { CoroutineScope(this).block() }
    return Job(job)
}

/** Suspends for [timeMs] ms, then resumes on the main thread. */
suspend fun CoroutineScope.delay(timeMs: Int) {
    kotlinx.coroutines.delay(timeMs.toLong())
}
