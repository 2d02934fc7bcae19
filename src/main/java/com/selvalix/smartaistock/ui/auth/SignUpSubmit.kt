package com.selvalix.smartaistock.ui.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalix.smartaistock.data.AuthResult
import com.selvalix.smartaistock.data.StockRepository

/** 가입 제출. 모드 0 은 조직명, 모드 1 은 초대코드를 함께 보냄. */
private suspend fun signUpSubmit(
    repo: StockRepository,
    email: MutableState<String>,
    name: MutableState<String>,
    password: MutableState<String>,
    mode: MutableIntState,
    orgName: MutableState<String>,
    code: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // At most one of org and invite is non-null, and any other mode value sends both as null.
    val org = if (mode.value == 0) orgName.value else null
    val invite = if (mode.value == 1) code.value else null
    when (val r = repo.signUp(email.value, name.value, password.value, org, invite)) {
        is AuthResult.Fail -> error.value = r.message
        AuthResult.Ok -> Unit
    }
    // busy is cleared after either outcome.
    busy.value = false
}
