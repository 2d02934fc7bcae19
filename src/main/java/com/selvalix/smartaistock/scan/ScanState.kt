/*
 * Models a scan's outcome: idle, a matched name, or an unrecognized code.
 */
package com.selvalix.smartaistock.scan

/** 스캔 결과 상태. */
sealed class ScanState {
    data object Idle : ScanState()
    data class Hit(val name: String) : ScanState()
    data class Unknown(val code: String) : ScanState()
}
