package br.com.evsavo.ninaplayer.core.agent

/**
 * Uma fonte citada numa resposta de modelo com pesquisa na web.
 * [title] é opcional (nem todo provedor entrega um título curto); [url] é o link clicável.
 */
data class LlmCitation(
    val title: String?,
    val url: String,
)
