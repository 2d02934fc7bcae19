/*
 * Builds the two sign-in screens of the app: a login form and a sign-up form that either creates a
 * new organisation or joins one with an invite code. Both screens share AuthFrame for the
 * scrolling, keyboard-aware page and Field for every labelled input. Each screen keeps its form
 * values, error message and busy flag in saveable state. The submit button sets busy and clears
 * the error, then launches submitLogin or submitSignUp in a coroutine, passing setters so those
 * calls can report back an error message and a new busy value.
 */
package com.selvalix.smartaistock.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.selvalix.smartaistock.appContainer
import com.selvalix.smartaistock.ui.common.BoxonTextField
import com.selvalix.smartaistock.ui.common.ErrorText
import com.selvalix.smartaistock.ui.common.FieldLabel
import com.selvalix.smartaistock.ui.common.IconBtn
import com.selvalix.smartaistock.ui.common.LogoLockup
import com.selvalix.smartaistock.ui.common.PrimaryButton
import com.selvalix.smartaistock.ui.common.SegmentToggle
import com.selvalix.smartaistock.ui.common.TextLinkButton
import com.selvalix.smartaistock.ui.theme.T
import com.selvalix.smartaistock.ui.theme.surface
import com.selvalix.smartaistock.ui.theme.textSub
import kotlinx.coroutines.launch

/**
 * Page shell for both auth screens: a scrolling column with a fixed logo block above the supplied
 * content.
 */
@Composable
private fun AuthFrame(content: @Composable () -> Unit) {
    // imePadding comes before verticalScroll, so an open keyboard shrinks the scrolling area and
    // lower fields can still be scrolled into view. Background is applied before the horizontal
    // padding, so the surface colour fills the full width.
    Column(
        Modifier
            .fillMaxSize()
            .background(surface)
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(72.dp))
        LogoLockup()
        Spacer(Modifier.height(32.dp))
        content()
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Labelled text input with optional error text. When secure is true, the text is masked and a
 * trailing eye button toggles the mask. Uppercase only sets the keyboard's capitalization hint;
 * the caller must still uppercase the value itself, as the invite-code field does.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    error: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    secure: Boolean = false,
    codeStyle: Boolean = false,
    uppercase: Boolean = false,
) {
    // Each Field has its own reveal flag, so showing one password does not unmask the confirm
    // field. The flag is saveable, so it survives configuration changes.
    var show by rememberSaveable { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldLabel(label)
        BoxonTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            codeStyle = codeStyle,
            error = error != null,
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                capitalization = if (uppercase) KeyboardCapitalization.Characters else KeyboardCapitalization.None,
            ),
            visualTransformation = if (secure && !show) PasswordVisualTransformation() else VisualTransformation.None,
            trailing = if (secure) {
                {
                    // The icon shows the action the tap will take: VisibilityOff while the text is
                    // revealed, Visibility while it is masked.
                    IconBtn(
                        icon = if (show) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        contentDescription = "비밀번호 표시",
                        onClick = { show = !show },
                        tint = textSub,
                        iconSize = 20.dp,
                        size = 32.dp,
                    )
                }
            } else null,
        )
        // A non-null error both turns the input's error styling on and prints the message. An
        // empty string still counts as an error.
        if (error != null) ErrorText(error)
    }
}

/**
 * Email and password login form. onSignUp only navigates; nothing here navigates after a
 * successful login.
 */
@Composable
fun LoginScreen(onSignUp: () -> Unit) {
    val repo = LocalContext.current.appContainer.repo
    val scope = rememberCoroutineScope()
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // The login error is drawn under the password field, not the email field.
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var busy by rememberSaveable { mutableStateOf(false) }

    AuthFrame {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Field("이메일", email, { email = it },
                placeholder = "name@company.com", keyboardType = KeyboardType.Email)
            Field("비밀번호", password, { password = it },
                error = error, keyboardType = KeyboardType.Password, secure = true)
            // The button stays disabled while busy, which blocks a second submit until the
            // launched call sets busy back to false. Blank or whitespace-only input also keeps it
            // disabled.
            PrimaryButton(
                text = if (busy) "로그인 중…" else "로그인",
                onClick = {
                    busy = true; error = null
                    scope.launch { submitLogin(repo, email, password, { error = it }, { busy = it }) }
                },
                enabled = !busy && email.isNotBlank() && password.isNotBlank(),
                modifier = Modifier.padding(top = 4.dp),
            )
            TextLinkButton("이메일로 회원가입 · 초대 코드로 참여", onClick = onSignUp)
            Text(
                "웹(inventory.example)과 같은 계정입니다. 로그인하면 조직의 창고 · 품목 · 전표가 이 기기로 동기화됩니다.",
                style = T.caption, color = textSub,
            )
        }
    }
}

/**
 * Sign-up form whose fields and validation depend on mode.
 */
@Composable
fun SignUpScreen(onBack: () -> Unit) {
    val repo = LocalContext.current.appContainer.repo
    val scope = rememberCoroutineScope()
    // mode is 0 for a new organisation and 1 for an invite code, matching the indices of the
    // SegmentToggle labels.
    var mode by rememberSaveable { mutableIntStateOf(0) } // 0 새 조직 · 1 초대 코드
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var orgName by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var password2 by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var busy by rememberSaveable { mutableStateOf(false) }

    // No message appears while the field is empty. For example, "abc" (3 chars) gets the message
    // and "abcdef" (6) clears it.
    val pwErr = if (password.isNotEmpty() && password.length < 6) "비밀번호는 6자 이상 입력하세요." else null
    val pw2Err = if (password2.isNotEmpty() && password != password2) "비밀번호가 서로 다릅니다." else null
    // Only the active mode's field is checked; the other keeps its text. Example: mode 1 with code
    // "ABC12" (5 chars) gives false, and "ABC123" gives true, provided email, name and matching 6+
    // char passwords are set.
    val ok = email.isNotBlank() && name.isNotBlank() && password.length >= 6 &&
        password == password2 && (if (mode == 0) orgName.isNotBlank() else code.length >= 6)

    AuthFrame {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            SegmentToggle(listOf("새 조직 만들기", "초대 코드로 참여"), mode, { mode = it })
            // Unlike LoginScreen, the submit error is attached to the email field here.
            Field("이메일", email, { email = it },
                placeholder = "name@company.com", error = error, keyboardType = KeyboardType.Email)
            Field("이름", name, { name = it }, placeholder = "홍길동")
            // Switching mode removes the other field from the screen, but its state stays saved
            // and is sent to submitSignUp along with everything else.
            if (mode == 0) {
                Field("회사 / 창고 이름", orgName, { orgName = it }, placeholder = "대성물류")
            } else {
                // The value is uppercased in the change handler, so pasted or hardware-keyboard
                // text is stored in capitals even if the keyboard ignores the capitalization hint.
                Field("초대 코드", code, { code = it.uppercase() },
                    placeholder = "8자리 코드", codeStyle = true, uppercase = true)
            }
            Field("비밀번호 (6자 이상)", password, { password = it },
                error = pwErr, keyboardType = KeyboardType.Password, secure = true)
            Field("비밀번호 확인", password2, { password2 = it },
                placeholder = "다시 입력", error = pw2Err, keyboardType = KeyboardType.Password, secure = true)
            // The label shows the busy text first, then picks the text for the current mode.
            PrimaryButton(
                text = if (busy) "가입 중…" else if (mode == 0) "조직 만들고 시작" else "참여하기",
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        submitSignUp(repo, email, name, password, mode, orgName, code, { error = it }, { busy = it })
                    }
                },
                enabled = !busy && ok,
                modifier = Modifier.padding(top = 4.dp),
            )
            TextLinkButton("로그인으로 돌아가기", onClick = onBack)
            // The caption follows mode, so it changes with the toggle as the form does.
            val hint = if (mode == 0) "가입한 사람이 조직의 소유자(owner)가 됩니다. 동료는 구성원 화면의 초대 코드로 참여시키세요."
            else "초대 코드는 조직 소유자·관리자가 웹 구성원 화면 또는 앱 설정에서 확인합니다. 참여하면 작업자(worker)로 시작합니다."
            Text(hint, style = T.caption, color = textSub)
        }
    }
}
