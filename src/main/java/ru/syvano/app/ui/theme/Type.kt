package ru.syvano.app.ui.theme

import androidx.compose.material3.Typography

// Material 3's type scale as it is: the screens set their own sizes and weights where they differ.
val MilanaTypography = Typography()
