// Stand-in for CameraX (androidx.camera), which needs a camera device that Robolectric does not
// have: the frame type, the opt-in marker of its image, and a frame's YUV image.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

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

/** 분석 프레임(사진이 있으면 bitmap 과 YUV image, 없으면 둘 다 없음) 또는 촬영 사진(bitmap). */
internal class StubImageProxy(
    private val bitmap: Bitmap?,
    private val yuv: Image?,
    private val onClose: () -> Unit
) : ImageProxy {
    @ExperimentalGetImage
    override val image: Image? get() = yuv
    override val imageInfo: ImageInfo = object : ImageInfo {
        override val rotationDegrees = 0
    }

    override fun toBitmap(): Bitmap = bitmap ?: error("이미지가 없는 프레임입니다")
    override fun close() = onClose()
}

/** 분석용 YUV_420_888 프레임: Y 는 사진의 밝기, U·V 는 중립(128). */
internal class StubYuvImage(bitmap: Bitmap) : Image() {
    private class StubPlane(private val buffer: ByteBuffer, private val rowStride: Int) : Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = buffer
    }

    private val width = bitmap.width
    private val height = bitmap.height
    private val planes: Array<Plane>

    init {
        val argb = IntArray(width * height)
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        // BT.601 luma
        val y = ByteArray(argb.size) { i ->
            val c = argb[i]
            ((299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000).toByte()
        }
        val cw = (width + 1) / 2
        val chroma = { ByteBuffer.wrap(ByteArray(cw * ((height + 1) / 2)) { 128.toByte() }) }
        planes = arrayOf(StubPlane(ByteBuffer.wrap(y), width), StubPlane(chroma(), cw), StubPlane(chroma(), cw))
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = planes
    override fun close() {}
}
