/*
 * Pipes the socket's audio chunks into the engine, suspending until collection completes or is
 * cancelled.
 */
package com.example.feature.calls

import com.example.data.socket.LocalChatSocket

internal suspend fun listenForAudioChunks(socket: LocalChatSocket, audioEngine: RealTimeAudioEngine) {
    socket.audioChunks.collect(AudioChunkCollector(audioEngine))
}
