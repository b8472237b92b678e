/*
 * Describes one model provider: its endpoint, protocol, default frontier model, and which
 * overrides a selection may apply.
 */
package br.com.evsavo.ninaplayer.core.agent

data class LlmProviderProfile(
    val id: String,
    val displayName: String,
    val protocol: LlmProtocol,
    val baseUrl: String,
    val frontierModel: String,
    val nativeSearchTool: NativeSearchTool = NativeSearchTool.NONE,
    val frontierRoutingHint: String? = null,
    val customBaseUrlAllowed: Boolean = false,
    val modelOverrideAllowed: Boolean = true,
) {
    /**
     * Derived from nativeSearchTool rather than stored, so it is true for any tool other than
     * NONE.
     */
    val supportsNativeWebSearch: Boolean
        get() = nativeSearchTool != NativeSearchTool.NONE
}
