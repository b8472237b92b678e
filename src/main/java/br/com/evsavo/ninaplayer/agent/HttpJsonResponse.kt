/*
 * Status code and full response text returned by HttpJsonClient.post.
 */
package br.com.evsavo.ninaplayer.agent

data class HttpJsonResponse(val status: Int, val body: String)
