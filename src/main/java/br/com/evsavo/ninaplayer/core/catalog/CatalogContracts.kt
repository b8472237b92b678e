/*
 * Folds text into a comparison key: accents stripped, lowercased, and each run of non-letter,
 * non-digit characters collapsed to one trimmed space.
 */
package br.com.evsavo.ninaplayer.core.catalog

import java.text.Normalizer
import java.util.Locale

/**
 * For example, "Ação!  Rock" becomes "acao rock".
 */
fun normalizeCatalogText(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()
