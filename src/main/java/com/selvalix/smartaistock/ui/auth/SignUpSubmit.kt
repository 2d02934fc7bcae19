/*
 * Submits sign-up through the repository, passes any failure message to error, and then clears
 * busy once signUp returns.
 */
package com.selvalix.smartaistock.ui.auth

import com.selvalix.smartaistock.data.AuthResult
import com.selvalix.smartaistock.data.StockRepository

/** 가입 제출. 모드 0 은 조직명, 모드 1 은 초대코드를 함께 보냄. */
internal suspend fun submitSignUp(
    repo: StockRepository,
    email: String,
    name: String,
    password: String,
    mode: Int,
    orgName: String,
    code: String,
    error: (String?) -> Unit,
    busy: (Boolean) -> Unit,
) {
    // A mode other than 0 or 1 sends both org and invite as null.
    val org = if (mode == 0) orgName else null
    val invite = if (mode == 1) code else null
    when (val r = repo.signUp(email, name, password, org, invite)) {
        is AuthResult.Fail -> error(r.message)
        AuthResult.Ok -> Unit
    }
    busy(false)
}
