/*
 * Draws an 18 dp outlined search icon in the secondary text color.
 */
package com.selvalix.smartaistock.ui.stock

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvalix.smartaistock.ui.theme.textSub

@Composable
internal fun SearchIcon() {
    // The content description is null, so accessibility services treat the icon as decorative.
    Icon(
        Icons.Outlined.Search,
        null,
        modifier = Modifier.size(18.dp),
        tint = textSub
    )
}
