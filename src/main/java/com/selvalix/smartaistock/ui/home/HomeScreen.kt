/*
 * Renders the home shell: a top bar showing sync status and settings, one of four tab bodies, and
 * a bottom tab bar for switching between them. The selected tab index is the single piece of
 * shared state. The back handler, the pending-snack effect and each tab cell write it, while the
 * top bar title and the content `when` read it. The repository supplies the unsent count and sync
 * state as flows collected with lifecycle awareness, and one sync request is made when the screen
 * first composes. A snack message passed in from outside is shown through the same host the
 * warehouse tab receives, and then onSnackShown is called.
 */
package com.selvalix.smartaistock.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Warehouse
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvalix.smartaistock.data.TxType
import com.selvalix.smartaistock.appContainer
import com.selvalix.smartaistock.ui.common.Badge
import com.selvalix.smartaistock.ui.common.BoxonAppBar
import com.selvalix.smartaistock.ui.common.BoxonSnackbarHost
import com.selvalix.smartaistock.ui.common.IconBtn
import com.selvalix.smartaistock.ui.partner.PartnerScreen
import com.selvalix.smartaistock.ui.stock.StockScreen
import com.selvalix.smartaistock.ui.theme.T
import com.selvalix.smartaistock.ui.theme.aiBg
import com.selvalix.smartaistock.ui.theme.aiText
import com.selvalix.smartaistock.ui.theme.bg
import com.selvalix.smartaistock.ui.theme.border
import com.selvalix.smartaistock.ui.theme.navy
import com.selvalix.smartaistock.ui.theme.surface
import com.selvalix.smartaistock.ui.theme.textPlaceholder
import com.selvalix.smartaistock.ui.tx.TxListScreen
import com.selvalix.smartaistock.ui.warehouse.WarehouseScreen

/**
 * initialTab must lie within 0..3, because the title lookup tabs[tab] throws for any other index.
 */
@Composable
fun HomeScreen(
    companyId: Long,
    initialTab: Int = 0,
    pendingSnack: String? = null,
    onSnackShown: () -> Unit = {},
    onNewTx: (TxType) -> Unit,
    onOpenTx: (String) -> Unit,
    onSettings: () -> Unit,
) {
    val ctx = LocalContext.current
    val repo = ctx.appContainer.repo
    // rememberSaveable keeps the selected tab across configuration changes. initialTab is read
    // only on the first composition, so a later change to the argument does not move the tab.
    var tab by rememberSaveable { mutableIntStateOf(initialTab) }
    val snackHost = remember { SnackbarHostState() }
    // The initial value of 0 keeps the unsent badge hidden until the flow emits its first count.
    val pending by repo.pendingCount().collectAsStateWithLifecycle(initialValue = 0)
    val syncState by repo.syncState.collectAsStateWithLifecycle()

    // 비-재고(입출고/창고/업체) 탭에서 시스템 '뒤로'는 재고 탭으로 복귀
    BackHandler(enabled = tab != 0) { tab = 0 }

    // 진입 시 동기화 요청
    LaunchedEffect(Unit) { repo.requestSync() }

    // 전달된 스낵 메시지가 있으면: 입출고 탭으로 전환 + 스낵바 표시 후 onSnackShown 통지
    LaunchedEffect(pendingSnack) {
        // The effect restarts whenever pendingSnack changes. showSnackbar suspends until the
        // snackbar is dismissed, so onSnackShown runs only after that. If the key changes first,
        // the coroutine is cancelled and onSnackShown is not called for the earlier message.
        if (pendingSnack != null) {
            tab = 1
            snackHost.showSnackbar(pendingSnack)
            onSnackShown()
        }
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        // 탑바 — navy 배경 + 상태바 패딩
        Box(Modifier.fillMaxWidth().background(navy).statusBarsPadding()) {
            // The title comes from the same tabs list the bottom bar draws, so the header always
            // matches the highlighted cell.
            BoxonAppBar(tabs[tab].title) {
                // 미전송 건수 배지, 동기화 중=Sync 아이콘, 마지막 실패=CloudOff(탭해 재시도)
                if (pending > 0) {
                    Box(Modifier.padding(end = 4.dp)) {
                        Badge("미전송 $pending", aiText, aiBg)
                    }
                }
                // syncing is checked first, so the Sync icon replaces the error button during a
                // retry even while lastError is still set.
                if (syncState.syncing) {
                    Icon(Icons.Outlined.Sync, "동기화 중", Modifier.size(20.dp), Color.White)
                } else if (syncState.lastError != null) {
                    IconBtn(Icons.Outlined.CloudOff, "동기화 오류", onClick = { repo.requestSync() }, tint = Color(0xFFFCD34D))
                }
                IconBtn(Icons.Outlined.Settings, "설정", onSettings, tint = Color.White)
            }
        }

        // 탭 콘텐츠 — weight(1f)로 남은 높이를 채운다
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Each branch index matches the position of its entry in tabs. The stock tab's
            // new-transaction action always opens an IN transaction.
            when (tab) {
                0 -> StockScreen(companyId, onOpenNewTx = { onNewTx(TxType.IN) })
                1 -> TxListScreen(companyId, onNewTx, onOpenTx)
                // Only the warehouse tab receives snackHost, so its messages appear in the same
                // bottom-center host as pendingSnack.
                2 -> WarehouseScreen(companyId, snackHost)
                3 -> PartnerScreen(companyId)
            }
            // 하단 중앙 스낵바
            BoxonSnackbarHost(snackHost, Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp))
        }

        // 탭바 (4탭) — 하단 내비게이션 바 패딩
        HorizontalDivider(color = border)
        Row(
            Modifier.fillMaxWidth().background(surface).navigationBarsPadding().height(64.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A cell's index i is the value written to tab on click and then matched by the
            // content `when`. Reordering tabs therefore also requires reordering those branches.
            tabs.forEachIndexed { i, t ->
                val selected = tab == i
                // The same colour tints both the icon and the label, so a selected cell turns navy
                // as a whole.
                val fg = if (selected) navy else textPlaceholder
                Column(
                    Modifier.weight(1f).fillMaxSize().clickable { tab = i },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The tab title doubles as the icon's content description.
                    Icon(t.icon, t.title, Modifier.size(24.dp), tint = fg)
                    Text(
                        t.title,
                        color = fg, style = T.tab.copy(fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal),
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
        }
    }
}

// 하단 탭 목록 (제목, 아이콘)
private val tabs = listOf(
    Tab("재고현황", Icons.Outlined.Inventory2),
    Tab("입출고", Icons.Outlined.SwapVert),
    Tab("창고", Icons.Outlined.Warehouse),
    Tab("업체", Icons.Outlined.Business),
)
