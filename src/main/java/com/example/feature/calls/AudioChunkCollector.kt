/*
 * Hands each base64 audio chunk emitted by a flow to the engine's onAudioChunkReceived, unchanged.
 */
package com.example.feature.calls

import kotlinx.coroutines.flow.FlowCollector

internal class AudioChunkCollector(
    private val audioEngine: RealTimeAudioEngine
) : FlowCollector<String> {
    override suspend fun emit(base64Chunk: String) {
        audioEngine.onAudioChunkReceived(base64Chunk)
    }
}
