package com.selvalix.smartaistock.ui.auth

import androidx.compose.runtime.MutableState
import com.selvalix.smartaistock.data.AuthResult
import com.selvalix.smartaistock.data.StockRepository

/** 로그인 제출. 실패 시 오류 메시지를 표시하고, 끝나면 busy 를 해제. */
private suspend fun loginSubmit(repo: StockRepository, email: MutableState<String>, password: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) {
    when (val r = repo.login(email.value, password.value)) {
        is AuthResult.Fail -> error.value = r.message
        // Success changes no state here, so error keeps any earlier value.
        AuthResult.Ok -> Unit
    }
    // Reached after either outcome.
    busy.value = false
}
