package ru.syvano.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Empty row content slot
internal val noActions: @Composable RowScope.() -> Unit = {}
