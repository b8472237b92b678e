package br.com.evsavo.ninaplayer.core.agent

/**
 * Intenção de uma pergunta do companheiro musical.
 */
enum class CompanionIntent {
    /** O que a música significa / tem a dizer? */
    MEANING,

    /** Quem é o artista e onde esta faixa entra na trajetória. */
    ARTIST_CONTEXT,

    /** Contexto de origem e lançamento desta versão/faixa. */
    SONG_CONTEXT,

    /** Letra / refrão / tradução ou resumo respeitoso. */
    LYRICS,

    /** Tradução/resumo de trechos em português. */
    TRANSLATION,

    /** Curiosidades verificáveis e contexto cultural ligado à mídia real. */
    CURIOSITIES,

    /** Músicas parecidas com esta. */
    SIMILAR_MUSIC,

    /** Pergunta livre (sem intenção específica). */
    FREEFORM,
}
