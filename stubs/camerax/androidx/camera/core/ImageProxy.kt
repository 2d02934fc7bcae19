// Stand-in for CameraX (androidx.camera), which needs a camera device that Robolectric does not
// have: the frame type and the opt-in marker of its image.
package androidx.camera.core

import android.graphics.Bitmap
import android.media.Image

@RequiresOptIn(level = RequiresOptIn.Level.ERROR)
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class ExperimentalGetImage

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    @ExperimentalGetImage
    val image: Image?
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
    override fun close()
}

/** 분석 프레임(bitmap 없음, image 없음) 또는 촬영 사진(bitmap). */
internal class StubImageProxy(private val bitmap: Bitmap?, private val onClose: () -> Unit) : ImageProxy {
    @ExperimentalGetImage
    override val image: Image? = null
    override val imageInfo: ImageInfo = object : ImageInfo {
        override val rotationDegrees = 0
    }

    override fun toBitmap(): Bitmap = bitmap ?: error("이미지가 없는 프레임입니다")
    override fun close() = onClose()
}
