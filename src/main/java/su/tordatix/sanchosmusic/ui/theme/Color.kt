/*
 * Five fixed colours, given as opaque ARGB values, for the app's theme.
 */
package su.tordatix.sanchosmusic.ui.theme

import androidx.compose.ui.graphics.Color

val night = Color(0xFF0B0B12)
val ice = Color(0xFFEAF2FF)
val neon = Color(0xFF3DF5C8)
val violet = Color(0xFF8B5CF6)
val pink = Color(0xFFFF4F9A)
