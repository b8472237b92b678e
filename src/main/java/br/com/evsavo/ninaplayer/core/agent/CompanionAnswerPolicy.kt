package br.com.evsavo.ninaplayer.core.agent

/** Defaults para o "Perguntar" filtrado à música. */
data class CompanionAnswerPolicy(
    /** A Nina responde primeiro sobre a música/origem desta mídia. */
    val musicalDomainPriority: Boolean = true,
    /** Tópicos adjacentes (produção, alternativas similares) são permitidos. */
    val answerAdjacentTopics: Boolean = true,
    /**
     * Quando a pergunta fugir de música, a Nina avisa que é "fora da área" e ainda
     * assim responde — com este preâmbulo.
     */
    val outOfDomainPreamblePtBr: String =
        "Olha… eu sou mais focada em música e tenho menos contexto para isso, " +
            "mas segue o que consigo ajudar:",
    /** Política para exibição de letras completas. */
    val fullLyricsPolicy: FullLyricsPolicy = FullLyricsPolicy.LICENSED_OR_USER_SUPPLIED,
)
