// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning), whose native decoder
// does not load under Robolectric: the members scan/CameraScreens.kt calls. Decoding hands on to
// ZXing (com.google.zxing:core); the result is a real play-services Task.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.io.Closeable

class Barcode internal constructor(val rawValue: String?)

object BarcodeScanning {
    @JvmStatic
    fun getClient() = BarcodeScanner()
}

class BarcodeScanner internal constructor() : Closeable {
    /** 프레임을 호출한 스레드에서 읽는다; 예외는 실패한 Task 가 된다. 찾지 못하면 빈 목록. */
    fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(Runnable::run) { decode(image) }

    // 붙잡는 자원이 없다.
    override fun close() {}

    private fun decode(input: InputImage): List<Barcode> {
        val img = input.mediaImage
        val y = img.planes[0]  // 밝기 평면, 한 줄에 rowStride 바이트
        val data = y.buffer.duplicate().let { b -> ByteArray(b.remaining()).also { b.get(it) } }
        val source = PlanarYUVLuminanceSource(data, y.rowStride, img.height, 0, 0, img.width, img.height, false)
        return try {
            val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
            listOf(Barcode(result.text))
        } catch (e: ReaderException) {
            emptyList()
        }
    }
}
