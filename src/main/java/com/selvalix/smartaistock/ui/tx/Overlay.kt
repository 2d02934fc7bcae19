package com.selvalix.smartaistock.ui.tx

import android.graphics.Bitmap
import com.selvalix.smartaistock.ai.BoxCountResult
import com.selvalix.smartaistock.data.LineSource

// 지금 떠 있는 보조 화면 (스캐너 / 품목 선택 / 촬영 흐름); 한 번에 하나만
sealed class Overlay {
    /**
     * None means no overlay is open.
     */
    data object None : Overlay()
    data object Scan : Overlay()                                         // 바코드 스캐너
    data class Picker(val presetQty: Int, val source: LineSource) : Overlay()   // 품목 선택
    data class NewItem(val barcode: String?, val presetQty: Int, val source: LineSource) : Overlay()
    data class Photo(val targetIndex: Int?) : Overlay()                  // 기존 라인이면 그 라인을 다시 촬영
    data class Analyzing(val targetIndex: Int?, val bitmap: Bitmap) : Overlay()              // AI 분석 중
    /**
     * Holds targetIndex and the bitmap next to the result, so the count stays tied to its line and
     * photo.
     */
    data class AiDone(val targetIndex: Int?, val bitmap: Bitmap, val result: BoxCountResult) : Overlay()
    data class EditQty(val index: Int) : Overlay()                       // 라인 수량 직접 편집
}
