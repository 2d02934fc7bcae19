package com.selvalix.smartaistock

import android.content.Context

/**
 * Throws ClassCastException unless SmartAiStockApp is the declared application class.
 */
val Context.appContainer get() = applicationContext as SmartAiStockApp
