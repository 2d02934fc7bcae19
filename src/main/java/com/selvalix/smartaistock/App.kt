package com.selvalix.smartaistock

import androidx.compose.runtime.Composable
import com.selvalix.smartaistock.ui.AppNav
import com.selvalix.smartaistock.ui.theme.SmartAiStockTheme

@Composable
fun App() {
    SmartAiStockTheme { AppNav() }
}
