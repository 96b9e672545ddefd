/*
 * Fixed spacing steps of 4, 12 and 24 dp.
 */
package com.jalnenor.sync.ui.theme

import androidx.compose.ui.unit.dp

val SpaceXs = 4.dp
val SpaceMd = 12.dp
val SpaceLg = 24.dp
