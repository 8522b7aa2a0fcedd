/*
 * Suspends collecting the socket's audio chunks, passing each base64 string to the engine in
 * arrival order until the flow completes or the coroutine is cancelled.
 */
package com.example.feature.calls

import com.example.data.socket.LocalChatSocket

/**
 * Collects peer [LocalChatSocket.audioChunks] and forwards to [RealTimeAudioEngine].
 */
internal suspend fun collectAudioChunks(
    socket: LocalChatSocket,
    audioEngine: RealTimeAudioEngine
) {
    socket.audioChunks.collect { base64Chunk ->
        audioEngine.onAudioChunkReceived(base64Chunk)
    }
}
