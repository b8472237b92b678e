/*
 * Defines the selectable accent palettes, each with an id, a label, and primary and container
 * colours for light and dark themes.
 */
package br.com.evsavo.ninaplayer.ui

import androidx.compose.ui.graphics.Color

enum class NinaAccent(
    val id: String,
    val label: String,
    val lightPrimary: Color,
    val lightContainer: Color,
    val darkPrimary: Color,
    val darkContainer: Color,
) {
    PURPLE("purple", "Violeta", NinaPurple, NinaLilac, Color(0xFFC8B8FF), Color(0xFF42316C)),
    BLUE("blue", "Azul", Color(0xFF3767B1), Color(0xFFDCE8FF), Color(0xFFADC7FF), Color(0xFF294A78)),
    GREEN("green", "Verde", Color(0xFF2E7765), Color(0xFFD9F2E9), Color(0xFF92D9C5), Color(0xFF245247)),
    CORAL("coral", "Coral", Color(0xFFA94F55), Color(0xFFFFDFE0), Color(0xFFFFB3B6), Color(0xFF66363A));

    companion object {
        /**
         * A null or unmatched id falls back to PURPLE instead of failing.
         */
        fun fromId(id: String?): NinaAccent = entries.firstOrNull { it.id == id } ?: PURPLE
    }
}
