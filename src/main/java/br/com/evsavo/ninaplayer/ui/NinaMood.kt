/*
 * Produces the Portuguese prompt texts. placeholder builds a pool of candidates and picks one by
 * date, three-hour block and turn. greeting picks a message by date and hour. Both take now as a
 * parameter, so passing a fixed time makes the result repeatable.
 */
package br.com.evsavo.ninaplayer.ui

import br.com.evsavo.ninaplayer.core.library.LibrarySnapshot
import java.text.Normalizer
import java.time.LocalDateTime

object NinaMood {
    /**
     * These fixed suggestions keep the pool non-empty, so the modulo in placeholder never divides
     * by zero.
     */
    private val evergreen = listOf(
        "festa no carro voltando do vôlei",
        "caminhada good vibes",
        "românticas pra lembrar do casamento",
        "caminhada potente",
        "ânimo pra ir pra academia",
        "faxina com energia de videoclipe",
        "domingo sem pressa e com café",
        "músicas pra cantar errado com convicção",
        "trilha pra cozinhar e beliscar tudo",
        "uma sequência bonita pra pegar estrada",
        "só pedradas felizes, mas sem susto",
        "fim de tarde com janela aberta",
        "reunião acabou, agora eu mereço",
        "clássicos que todo mundo finge que não ama",
        "chuva lá fora e refrão quentinho aqui",
        "sol na cara e zero boletos por três minutos",
    )

    /** Escolhe uma sugestão do conjunto conforme o dia do ano, o bloco de três horas e o [turn]. */
    fun placeholder(
        snapshot: LibrarySnapshot?,
        turn: Int = 0,
        learned: List<String> = emptyList(),
        now: LocalDateTime = LocalDateTime.now(),
    ): String {
        val tracks = snapshot?.tracks.orEmpty()
        // Counts tracks per trimmed artist name, drops blank names and the unknown-artist label
        // (compared without accents or case), and turns the eight most frequent artists into
        // prompts.
        val artistPrompts = tracks.groupingBy { it.artist.trim() }
            .eachCount()
            .filterKeys { it.isNotBlank() && normalized(it) != "artista desconhecido" }
            .entries
            .sortedByDescending { it.value }
            .take(8)
            .map { "um cantinho confortável com ${it.key} e companhia" }

        val date = now.toLocalDate()
        val seasonal = when (date.monthValue) {
            12 -> listOf(
                "Natal elegante sem tocar sempre as mesmas",
                "fim de ano com brilho e nostalgia boa",
            )
            6, 7, 8 -> listOf(
                "friozinho, cobertor e vozes bonitas",
                "inverno com coração aquecido",
            )
            1, 2 -> listOf(
                "dia quente, janela aberta e refrão fresco",
                "verão sem pressa e sem música triste demais",
            )
            3, 4, 5 -> listOf(
                "outono aconchegante com café",
                "fim de tarde fresco e músicas macias",
            )
            else -> listOf(
                "primavera animada sem virar micareta",
                "um dia leve com cara de recomeço",
            )
        }
        // Duplicates are dropped keeping the first copy, so learned phrases stay at the lowest
        // indexes.
        val pool = (learned + seasonal + artistPrompts + evergreen).distinct()
        // Example with no learned phrases and no tracks, on 5 January at 14h with turn 1: the pool
        // has 18 entries and the index is floorMod(5 + 4 + 5, 18) = 14, which is the thirteenth
        // evergreen line. floorMod also keeps a negative turn in range.
        return pool[Math.floorMod(date.dayOfYear + (now.hour / 3) + turn * 5, pool.size)]
    }

    /**
     * The date checks come first, so from 10 December and on 1 to 15 June they override the
     * hour-based messages.
     */
    fun greeting(now: LocalDateTime = LocalDateTime.now()): String = when {
        now.monthValue == 12 && now.dayOfMonth >= 10 ->
            "Luzes acesas, refrões queridos e um pouquinho de magia. O que combina com hoje?"
        now.monthValue == 6 && now.dayOfMonth in 1..15 ->
            "Tem romance no ar — inclusive para quem só quer amar uma boa playlist."
        now.hour < 11 -> "Bom dia! Vamos escolher a trilha que faz o dia começar bonito?"
        now.hour < 18 -> "A tarde pediu música boa e a Nina já chegou com ideias."
        else -> "A noite está só começando. Me conta a vibe e eu cuido do resto."
    }

    /**
     * Decomposes accented letters, strips the combining marks and lowercases the result, so
     * "Vôlei" becomes "volei".
     */
    private fun normalized(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase()
}
