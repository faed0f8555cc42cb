/*
 * Wraps a channel result so that work run on executor() can answer from any thread.
 */
package image

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Work runs on one shared background executor; its result goes back to Flutter on the main thread.
 */
open class MethodResultHandler(private val result: MethodChannel.Result) {
    fun success(value: Any?) {
        // Flutter expects channel answers on the main thread.
        Handler(Looper.getMainLooper()).post { result.success(value) }
    }

    fun executor(): ExecutorService = executor

    companion object {
        /**
         * Shared by every instance, so jobs run one at a time in submission order.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
