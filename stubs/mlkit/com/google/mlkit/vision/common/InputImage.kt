// Stand-in for ML Kit (com.google.mlkit), whose native decoders do not load under Robolectric:
// the input image, with just the member scan/CameraScreens.kt calls.
package com.google.mlkit.vision.common

import android.media.Image

/** 카메라 프레임(YUV_420_888). 1D 바코드는 ZXing 의 TRY_HARDER 가 돌려서도 읽으므로 회전값은 쓰지 않는다. */
class InputImage private constructor(internal val mediaImage: Image) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image)
    }
}
