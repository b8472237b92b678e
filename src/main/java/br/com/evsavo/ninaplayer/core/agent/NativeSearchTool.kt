package br.com.evsavo.ninaplayer.core.agent

/**
 * Web-search capability the provider can run natively during generation.
 */
enum class NativeSearchTool {
    /**
     * NONE disables native search; every other value names one search tool.
     */
    NONE, WEB_SEARCH, OPENROUTER_WEB_SEARCH, GOOGLE_SEARCH, ANTHROPIC_WEB_SEARCH, MISTRAL_WEB_SEARCH, GROQ_BROWSER_SEARCH
}
