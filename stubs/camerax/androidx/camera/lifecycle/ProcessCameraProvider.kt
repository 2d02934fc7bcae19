// Stand-in for CameraX (androidx.camera), which needs a camera device that Robolectric does not
// have: the provider binds use cases without a camera.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        useCases.filter { it !in bound }.forEach { bound += it; it.onBind() }
    }

    fun unbindAll() {
        bound.forEach { it.onUnbind() }
        bound.clear()
    }

    /** 이미 완료된 future (ListenableFuture 대신). */
    class Future(private val value: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        fun get() = value
    }

    companion object {
        private val instance = ProcessCameraProvider()
        fun getInstance(context: Context) = Future(instance)
    }
}
