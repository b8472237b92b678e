package br.com.evsavo.ninaplayer.core.agent

/**
 * Which sources may show full lyrics; CompanionAnswerPolicy defaults to LICENSED_OR_USER_SUPPLIED.
 */
enum class FullLyricsPolicy {
    /**
     * Letras completas só com origem licenciada ou fornecida pelo usuário.
     */
    LICENSED_OR_USER_SUPPLIED,

    /** Prefere metadados, refrão livre ou resumo quando não houver licença explícita. */
    METADATA_ONLY,
}
