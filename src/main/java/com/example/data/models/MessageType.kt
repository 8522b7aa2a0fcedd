/*
 * Kinds of chat entry, covering text, media, voice and call records; Message defaults to TEXT.
 */
package com.example.data.models

enum class MessageType {
    TEXT, 
    PHOTO, 
    VIDEO, 
    VOICE, 
    CALL_AUDIO, 
    CALL_VIDEO, 
    MISSED_AUDIO_CALL, 
    MISSED_VIDEO_CALL, 
    ONE_TIME_PHOTO
}
