// Stand-in for CameraX (androidx.camera), which needs a camera device that Robolectric does not
// have: use cases with just the members scan/CameraScreens.kt calls.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/** ProcessCameraProvider 가 바인딩/해제할 때 부르는 기반 클래스. */
abstract class UseCase {
    internal open fun onBind() {}
    internal open fun onUnbind() {}
}

class CameraSelector private constructor() {
    companion object { @JvmField val DEFAULT_BACK_CAMERA = CameraSelector() }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    class Builder { fun build() = Preview() }

    // 그릴 화면이 없으므로 받아 두기만 한다.
    fun setSurfaceProvider(provider: SurfaceProvider?) {}
}

/** 시스템 속성 camera.stub.image 가 가리키는 사진, 읽을 수 없으면 null. */
internal fun stubPicture(): Bitmap? {
    val path = System.getProperty("camera.stub.image") ?: return null
    // decodeByteArray: decodeFile needs java.io opened to reflection (FileDescriptor.fd) on JDK 17.
    val bytes = File(path).takeIf { it.canRead() }?.readBytes() ?: return null
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}

/** 바인딩된 동안 200ms 마다 camera.stub.image 의 사진을 담은 프레임(사진이 없으면 이미지 없는 프레임)을 analyzer 에 보낸다. */
class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer { fun analyze(image: ImageProxy) }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private var timer: Timer? = null
    @Volatile private var open = false  // 보낸 프레임이 아직 close 되지 않음

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    override fun onBind() {
        timer?.cancel()
        timer = Timer("camerax-stub-analysis", true).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    val ex = executor ?: return
                    val a = analyzer ?: return
                    // KEEP_ONLY_LATEST: 앞 프레임이 닫히기 전에는 새 프레임을 보내지 않는다.
                    if (open) return
                    open = true
                    // 실행기가 종료되면 (execute 가 거부하면) 프레임 전달을 멈춘다.
                    try {
                        val bmp = stubPicture()
                        ex.execute { a.analyze(StubImageProxy(bmp, bmp?.let(::StubYuvImage)) { open = false }) }
                    } catch (e: RejectedExecutionException) {
                        cancel()
                    }
                }
            }, 200L, 200L)
        }
    }

    override fun onUnbind() {
        timer?.cancel()
        timer = null
        open = false
    }

    companion object { const val STRATEGY_KEEP_ONLY_LATEST = 0 }
}

/** 촬영: 시스템 속성 camera.stub.image 가 가리키는 파일을 사진으로 돌려준다. */
class ImageCapture private constructor() : UseCase() {
    open class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    class Builder { fun build() = ImageCapture() }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        executor.execute {
            val bmp = stubPicture()
            if (bmp == null) {
                callback.onError(ImageCaptureException(ERROR_FILE_IO, "사진 파일을 읽을 수 없습니다: ${System.getProperty("camera.stub.image")}", null))
            } else {
                callback.onCaptureSuccess(StubImageProxy(bmp, null) {})
            }
        }
    }

    companion object { const val ERROR_FILE_IO = 1 }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) :
    Exception(message, cause)
