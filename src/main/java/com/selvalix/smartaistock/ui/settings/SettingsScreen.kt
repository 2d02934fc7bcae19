package com.selvalix.smartaistock.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvalix.smartaistock.appContainer
import com.selvalix.smartaistock.net.BoxonApi
import com.selvalix.smartaistock.ui.common.Badge
import com.selvalix.smartaistock.ui.common.BoxonAppBar
import com.selvalix.smartaistock.ui.common.BoxonCard
import com.selvalix.smartaistock.ui.common.BoxonSnackbarHost
import com.selvalix.smartaistock.ui.common.BoxonTextField
import com.selvalix.smartaistock.ui.common.PrimaryButton
import com.selvalix.smartaistock.ui.common.SecondaryButton
import com.selvalix.smartaistock.ui.common.SectionLabel
import com.selvalix.smartaistock.ui.theme.T
import com.selvalix.smartaistock.ui.theme.bg
import com.selvalix.smartaistock.ui.theme.inBg
import com.selvalix.smartaistock.ui.theme.inText
import com.selvalix.smartaistock.ui.theme.textMain
import com.selvalix.smartaistock.ui.theme.textSub
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 설정: 계정 · 조직(전환 · 초대 코드 참여) · Claude API 키 · 동기화 · 로그아웃. */
@Composable
fun SettingsScreen(orgId: Long, onBack: () -> Unit) {
    val app = LocalContext.current.appContainer
    val repo = app.repo
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val session by repo.observeSession().collectAsStateWithLifecycle(null)
    val lastSync by app.session.lastSyncAt.collectAsStateWithLifecycle(null)
    val pending by repo.pendingCount().collectAsStateWithLifecycle(0)
    val orgs = remember { mutableStateOf<List<BoxonApi.Org>>(emptyList()) }
    val joinCode = remember { mutableStateOf("") }
    val apiKey = remember { mutableStateOf("") }
    val showKey = remember { mutableStateOf(false) }

    // 진입 시 서버의 내 정보(조직 · 역할 · 초대 코드)와 조직 목록, 저장된 API 키를 읽는다.
    LaunchedEffect(Unit) {
        apiKey.value = app.session.currentApiKey()
        repo.refreshMe()
        runCatching { orgs.value = repo.listOrgs() }
    }

    Box(Modifier.fillMaxSize().background(bg)) {
        Column(Modifier.fillMaxSize()) {
            BoxonAppBar("설정", onBack = onBack)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                BoxonCard {
                    SectionLabel("계정 · 조직")
                    Text(session?.name.orEmpty(), color = textMain, style = T.cardTitle)
                    Text(session?.email.orEmpty(), color = textSub, style = T.body)
                    Text("${session?.orgName.orEmpty()} · ${session?.role.orEmpty()}", color = textMain, style = T.body)
                    session?.inviteCode?.let { Text("초대 코드 $it", color = textSub, style = T.monoMd) }
                }
                BoxonCard {
                    SectionLabel("내 조직")
                    orgs.value.forEach { o ->
                        Row(
                            Modifier.fillMaxWidth().clickable(enabled = o.id != orgId) {
                                scope.launch { switchOrgAction(repo, o) }
                            }.padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(o.name, Modifier.weight(1f), color = textMain, style = T.body)
                            Text(o.role, color = textSub, style = T.caption)
                            if (o.id == orgId) Badge("현재", inText, inBg)
                        }
                    }
                    BoxonTextField(
                        joinCode.value, { joinCode.value = it.uppercase() }, placeholder = "초대 코드", codeStyle = true,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    )
                    SecondaryButton("초대 코드로 참여", { scope.launch { joinOrgAction(repo, snack, joinCode, orgs) } }, Modifier.fillMaxWidth(), 44.dp)
                }
                BoxonCard {
                    SectionLabel("Claude API 키 (AI 사진 수량)")
                    BoxonTextField(
                        apiKey.value, { apiKey.value = it }, placeholder = "sk-ant-…",
                        visualTransformation = if (showKey.value) VisualTransformation.None else PasswordVisualTransformation(),
                        trailing = { ShowKeyToggleIcon(showKey) },
                    )
                    SecondaryButton("키 저장", { scope.launch { saveApiKeyAction(app, snack, apiKey) } }, Modifier.fillMaxWidth(), 44.dp)
                }
                BoxonCard {
                    SectionLabel("동기화")
                    val at = lastSync?.let { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(Date(it)) } ?: "없음"
                    Text("마지막 동기화 $at · 미전송 ${pending}건", color = textSub, style = T.body)
                    SecondaryButton("지금 동기화", { scope.launch { syncNowSnackbar(repo, snack) } }, Modifier.fillMaxWidth(), 44.dp)
                }
                PrimaryButton("로그아웃", { scope.launch { repo.logout() } })
            }
        }
        BoxonSnackbarHost(snack, Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp))
    }
}
