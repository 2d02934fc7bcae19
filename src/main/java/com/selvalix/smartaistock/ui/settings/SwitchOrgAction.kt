package com.selvalix.smartaistock.ui.settings

import com.selvalix.smartaistock.data.StockRepository
import com.selvalix.smartaistock.net.BoxonApi

/**
 * 조직 전환.
 *
 * switchOrg 후 다른 동작 없음.
 */
suspend fun switchOrgAction(repo: StockRepository, org: BoxonApi.Org) {
    // Nothing follows the switch here: no snackbar and no org list refresh.
    repo.switchOrg(org)
}
