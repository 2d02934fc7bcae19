/*
 * Holds a display title paired with a vector icon as one immutable value.
 */
package com.selvalix.smartaistock.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Being a data class, two instances are equal when both title and icon match.
 */
internal data class Tab(
    val title: String,
    val icon: ImageVector
)
