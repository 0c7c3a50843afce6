/*
 * Supplies workers that run actions either on the Android main thread or on a shared five-thread
 * pool. getWorker picks the kind from the flag fixed at construction, and every non-main scheduler
 * uses the same pool as the companion's execute.
 */
package reactive

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class Scheduler private constructor(private val isMainThread: Boolean = false) {

    // Main thread Executor
    private val mainWorker by lazy { MainThreadWorker() }

    fun getWorker(): Worker {
        // Main-thread workers are one lazily created instance per scheduler; pool workers are new
        // wrappers around the same executor on each call.
        return if (isMainThread) mainWorker else ExecutorWorker(ioExecutor)
    }

    companion object {
        private var ioExecutor = Executors.newFixedThreadPool(5)

        val ioScheduler = Scheduler()
        private val mainScheduler = Scheduler(true)

        fun execute(task: Runnable) {
            ioExecutor.execute(task)
        }
    }

    interface Worker {
        fun execute(action: Runnable)
    }

    class ExecutorWorker(private val executor: Executor) : Worker {
        override fun execute(action: Runnable) {
            executor.execute(action)
        }
    }

    class MainThreadWorker : Worker {
        private val handler = Handler(Looper.getMainLooper())
        override fun execute(action: Runnable) {
            // Check if the current code is already running on the main thread
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run()
            } else {
                handler.post { action.run() }
            }
        }
    }
}
