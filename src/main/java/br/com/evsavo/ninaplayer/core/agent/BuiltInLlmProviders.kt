/*
 * Holds a fixed list of ten built-in LLM provider profiles and looks them up by id. Each profile
 * pairs an id and label with a wire protocol, base URL, default model and native search tool. The
 * default provider id matches an entry in the list.
 */
package br.com.evsavo.ninaplayer.core.agent

object BuiltInLlmProviders {
    const val defaultProviderId = "openrouter"
    const val defaultModelPolicy = "frontier"
    /**
     * The last entry has an empty base URL and model and no native search, so its endpoint and
     * model are not preset here.
     */
    val all = listOf(
        LlmProviderProfile("openai", "OpenAI", LlmProtocol.OPENAI_RESPONSES, "https://api.openai.com/v1", "gpt-5-pro", NativeSearchTool.WEB_SEARCH, null, false),
        LlmProviderProfile("openrouter", "OpenRouter", LlmProtocol.OPENAI_CHAT, "https://openrouter.ai/api/v1", "openrouter/auto", NativeSearchTool.OPENROUTER_WEB_SEARCH, "cost_tier=max", false),
        LlmProviderProfile("alibaba", "Alibaba / Qwen", LlmProtocol.OPENAI_RESPONSES, "https://dashscope-intl.aliyuncs.com/compatible-mode/v1", "qwen3.7-max", NativeSearchTool.WEB_SEARCH, null, true),
        LlmProviderProfile("anthropic", "Anthropic", LlmProtocol.ANTHROPIC_MESSAGES, "https://api.anthropic.com/v1", "claude-opus-5", NativeSearchTool.ANTHROPIC_WEB_SEARCH, null, false),
        LlmProviderProfile("gemini", "Google Gemini", LlmProtocol.GEMINI_INTERACTIONS, "https://generativelanguage.googleapis.com/v1beta", "gemini-3.1-pro-preview", NativeSearchTool.GOOGLE_SEARCH, null, false),
        LlmProviderProfile("mistral", "Mistral", LlmProtocol.MISTRAL_CONVERSATIONS, "https://api.mistral.ai/v1", "mistral-large-latest", NativeSearchTool.MISTRAL_WEB_SEARCH, null, false),
        LlmProviderProfile("deepseek", "DeepSeek", LlmProtocol.OPENAI_CHAT, "https://api.deepseek.com", "deepseek-v4-pro", NativeSearchTool.NONE, null, false),
        LlmProviderProfile("groq", "Groq", LlmProtocol.OPENAI_RESPONSES, "https://api.groq.com/openai/v1", "openai/gpt-oss-120b", NativeSearchTool.GROQ_BROWSER_SEARCH, null, false),
        LlmProviderProfile("xai", "xAI", LlmProtocol.OPENAI_RESPONSES, "https://api.x.ai/v1", "grok-4.5", NativeSearchTool.WEB_SEARCH, null, false),
        LlmProviderProfile("custom", "OpenAI-compatible", LlmProtocol.OPENAI_CHAT, "", "", NativeSearchTool.NONE, null, true),
    )
    /**
     * Linear scan; returns null for an unknown id.
     */
    fun byId(id: String) = all.firstOrNull { it.id == id }
}
