package com.selvalix.smartaistock.ui.tx

import android.graphics.Bitmap
import com.selvalix.smartaistock.ai.BoxCountResult
import com.selvalix.smartaistock.data.LineSource

// 目前彈跳中的輔助層（掃碼器 / 品項選擇 / 拍照流程）；同一時間僅一個
sealed class Overlay {
    /**
     * None means no overlay is open.
     */
    data object None : Overlay()
    data object Scan : Overlay()                                         // 條碼掃描器
    data class Picker(val presetQty: Int, val source: LineSource) : Overlay()   // 選品項
    data class NewItem(val barcode: String?, val presetQty: Int, val source: LineSource) : Overlay()
    data class Photo(val targetIndex: Int?) : Overlay()                  // 編輯既有行則重拍該行
    data class Analyzing(val targetIndex: Int?, val bitmap: Bitmap) : Overlay()              // AI 分析中
    /**
     * Holds targetIndex and the bitmap next to the result, so the count stays tied to its line and
     * photo.
     */
    data class AiDone(val targetIndex: Int?, val bitmap: Bitmap, val result: BoxCountResult) : Overlay()
    data class EditQty(val index: Int) : Overlay()                       // 直接編輯某行數量
}
