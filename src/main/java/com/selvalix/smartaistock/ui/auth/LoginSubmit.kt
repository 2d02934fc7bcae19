package com.selvalix.smartaistock.ui.auth

import com.selvalix.smartaistock.data.AuthResult
import com.selvalix.smartaistock.data.StockRepository

/** 로그인 제출. 실패 시 오류 메시지를 표시하고, 끝나면 busy 를 해제. */
internal suspend fun submitLogin(repo: StockRepository, email: String, password: String, error: (String?) -> Unit, busy: (Boolean) -> Unit) {
    when (val r = repo.login(email, password)) {
        is AuthResult.Fail -> error(r.message)
        // Success changes no state here, so error keeps any earlier value.
        AuthResult.Ok -> Unit
    }
    // Reached after either outcome.
    busy(false)
}
