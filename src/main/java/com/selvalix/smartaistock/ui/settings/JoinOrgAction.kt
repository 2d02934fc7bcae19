package com.selvalix.smartaistock.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.selvalix.smartaistock.data.StockRepository
import com.selvalix.smartaistock.net.BoxonApi

/**
 * 조직 가입.
 *
 * 실패 시 snackbar에 에러메시지, 성공 시 joinCode.value="" 후 조직 목록 재조회.
 * 목록 재조회 실패는 무시.
 */
suspend fun joinOrgAction(
    repo: StockRepository,
    snackbar: SnackbarHostState,
    joinCode: MutableState<String>,
    orgs: MutableState<List<BoxonApi.Org>>,
) {
    val err = repo.joinOrg(joinCode.value)
    // A null error means the join succeeded.
    snackbar.showSnackbar(err ?: "참여했습니다.")
    if (err == null) {
        joinCode.value = ""
        // Refresh failures are swallowed; the join already succeeded, so the list just stays
        // stale.
        runCatching { orgs.value = repo.listOrgs() }
    }
}
