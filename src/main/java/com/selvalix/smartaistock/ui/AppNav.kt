/*
 * Picks the top-level UI from the session flow: a spinner until the first value arrives, the login
 * and sign-up flow when the session is null, and the main app flow otherwise. The main flow passes
 * the session's orgId to every screen. A transaction editor reports back by writing a snackbar
 * message into the previous back-stack entry's saved state before popping, and the home screen
 * reads that message and clears it once shown.
 */
package com.selvalix.smartaistock.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.selvalix.smartaistock.data.SessionStore
import com.selvalix.smartaistock.data.TxType
import com.selvalix.smartaistock.appContainer
import com.selvalix.smartaistock.ui.auth.LoginScreen
import com.selvalix.smartaistock.ui.auth.SignUpScreen
import com.selvalix.smartaistock.ui.home.HomeScreen
import com.selvalix.smartaistock.ui.settings.SettingsScreen
import com.selvalix.smartaistock.ui.tx.TxEditScreen

private const val KEY_SNACK = "snack"
/**
 * Its ids are -1, so it cannot be confused with a real session. As the initial value it lets the
 * first frame tell "not yet loaded" apart from null, which means "signed out".
 */
private val LOADING = SessionStore.Session(-1L, "", "", -1L, "", "", null)

@Composable
fun AppNav() {
    val container = LocalContext.current.appContainer
    val sessionState = container.session.session.collectAsStateWithLifecycle(initialValue = LOADING)
    // LOADING is a sentinel instance, so it is matched by identity
    val s = sessionState.value
    when {
        s === LOADING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // Each branch remembers its own controller, so a sign-in or sign-out switches branches,
        // drops the old controller and starts the new graph at its start destination.
        s == null -> AuthNav()
        else -> MainNav(orgId = s.orgId)
    }
}

@Composable
private fun AuthNav() {
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = "login") {
        composable("login") {
            LoginScreen(onSignUp = { nav.navigate("signup") })
        }
        composable("signup") {
            SignUpScreen(onBack = { nav.popBackStack() })
        }
    }
}

@Composable
private fun MainNav(orgId: Long) {
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = "home") {
        // Observing the key as a StateFlow means a message set while this entry is in the back
        // stack appears when it returns to the top. onSnackShown resets it to null so it is not
        // shown again after recomposition or a configuration change.
        composable("home") { entry ->
            val snack = entry.savedStateHandle
                .getStateFlow<String?>(KEY_SNACK, null).collectAsStateWithLifecycle().value
            HomeScreen(
                companyId = orgId,
                pendingSnack = snack,
                onSnackShown = { entry.savedStateHandle[KEY_SNACK] = null },
                onNewTx = { type -> nav.navigate("tx/new/${type.name}") },
                onOpenTx = { id -> nav.navigate("tx/$id") },
                onSettings = { nav.navigate("settings") },
            )
        }
        composable(
            "tx/new/{type}",
            arguments = listOf(navArgument("type") { type = NavType.StringType }),
        ) { entry ->
            val type = TxType.valueOf(entry.arguments?.getString("type") ?: "IN")
            TxEditScreen(orgId = orgId, txLocalId = null, initialType = type,
                onClose = { snack -> finishTx(nav, snack) })
        }
        // A path such as tx/new/IN has two segments after tx, so it matches only the route above
        // and never this one.
        composable(
            "tx/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            TxEditScreen(orgId = orgId,
                txLocalId = entry.arguments?.getString("id"),
                initialType = TxType.IN,
                onClose = { snack -> finishTx(nav, snack) })
        }
        composable("settings") {
            SettingsScreen(orgId = orgId, onBack = { nav.popBackStack() })
        }
    }
}

/** Pops back; a non-null message is handed to the previous entry for a snackbar. */
private fun finishTx(nav: NavHostController, snack: String?) {
    // The value is written before the pop so it is already set when the previous entry resumes. If
    // there is no previous entry, the message is dropped.
    if (snack != null) {
        nav.previousBackStackEntry?.savedStateHandle?.set(KEY_SNACK, snack)
    }
    nav.popBackStack()
}
