package com.selvalix.smartaistock.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.selvalix.smartaistock.SmartAiStockApp

/**
 * API 키 저장.
 *
 * session.setApiKey 후 저장 완료 메시지를 snackbar로 표시.
 */
suspend fun saveApiKeyAction(
    app: SmartAiStockApp,
    snackbar: SnackbarHostState,
    key: MutableState<String>,
) {
    // The confirmation appears only after setApiKey returns; an exception there skips the
    // snackbar.
    app.session.setApiKey(key.value)
    snackbar.showSnackbar("API 키를 기기에 저장했습니다.")
}
