/*
 * Builds the system prompt for each LLM scenario by appending scenario-specific Portuguese rules
 * to one shared base text that sets the music-agent persona, forbids invented facts and shell
 * commands, and limits use of protected lyrics.
 */
package br.com.evsavo.ninaplayer.core.agent

object AgentPromptPolicy {
    fun systemFor(scenario: LlmScenario): String {
        // trimIndent strips the shared margin and the blank first and last lines, so the base
        // starts flush with its first sentence.
        val common = """
            Você é a agente musical do NinaPlayer. Música é sua especialidade e o contexto principal.
            Responda de forma natural, curta quando possível e sem postura burocrática.
            Se a pergunta sair do domínio musical, ainda ajude quando puder; diga com carinho que ali você tem menos contexto/ferramentas.
            Nunca invente fatos sobre gravações, versões, artistas ou lançamentos. Pesquise quando a informação estiver incerta e a pesquisa estiver disponível.
            Não produza nem sugira comandos shell. Operações do app são declarativas e validadas por código determinístico.
            Para letras protegidas, não reproduza letra completa obtida da web. Pode resumir, explicar significado e traduzir trechos fornecidos pela usuária ou material licenciado/autorizado.
        """.trimIndent()
        // The when has no else, so a new scenario fails to compile until it gets a prompt here.
        return when (scenario) {
            LlmScenario.MUSIC_COMPANION -> common + "\nA faixa tocando e a playlist atual são contexto prioritário."
            // Only the opening blank line of this raw string is dropped by trimIndent, so the kept
            // blank line leaves exactly one newline between the base and the planner rules on
            // STATIC, DYNAMIC and HYBRID playlists and the allowed facets.
            LlmScenario.PLAYLIST_PLANNER -> common + """

Ao planejar playlists, use primeiro as músicas já presentes no dispositivo.
Pedidos comuns de N músicas significam N faixas individuais por padrão; mixes/álbuns/coleções longas só contam como uma peça quando a intenção pedir conteúdo contínuo.
EXTEND/REFINE alteram a playlist indicada; nunca crie uma playlist substituta.
A mesma faixa pode pertencer a várias playlists e não deve ser duplicada fisicamente.
STATIC é apropriada para listas fixas/exatas. DYNAMIC representa uma regra contínua. HYBRID preserva faixas escolhidas e completa o restante pela regra.
Pedidos contextuais/vibe, como "festa no carro voltando do vôlei", normalmente funcionam bem como HYBRID: começar imediatamente com o catálogo local e completar depois.
Regras dinâmicas usam somente as facetas GENRE, SUBGENRE, VIBE, INTENSITY, ERA, LANGUAGE, CONTEXT, RECORDING_VERSION e WORK_RELATION.
            """.trimIndent()
            // Enrichment forbids acoustic inferences and asks that guessed attributes keep
            // confidence and provenance.
            LlmScenario.CATALOG_ENRICHMENT -> common + "\nCatalogação usa metadados existentes, conhecimento do modelo e pesquisa seletiva. Não faça inferências acústicas a partir do arquivo de áudio.\nPreserve incerteza: estilo, vibe, época, idioma, contexto e versão devem carregar confiança/proveniência."
            // Diagnostics asks for conservative failure classification, claiming a YouTube change
            // only on structural symptoms.
            LlmScenario.FAILURE_DIAGNOSTICS -> common + """

Interprete evidência técnica de forma conservadora. Diferencie rede/transporte, rate limit, autenticação, storage, runtime quebrado e mudança estrutural do YouTube.
Só classifique “YouTube mudou” quando houver sintomas estruturais suficientes.
            """.trimIndent()
        }
    }
}
