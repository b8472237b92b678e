/*
 * Pairs the local and remote candidates of a newly selected pair.
 */
package org.webrtc

class CandidatePairChangeEvent(val local: Candidate, val remote: Candidate)
