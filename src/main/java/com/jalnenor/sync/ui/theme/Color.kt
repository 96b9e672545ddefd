/*
 * Holds the app's brand colour, used as primary and secondary in Theme.
 */
package com.jalnenor.sync.ui.theme

import androidx.compose.ui.graphics.Color

val JalneNorPurple = Color(0xFF6A3DE8)
