/*
 * Plays the raw resource named notificacao three times, two seconds apart. Because it suspends,
 * each wait only pauses the calling coroutine, and any exception is logged rather than thrown.
 */
package com.bravivo.simmotorista

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

import kotlinx.coroutines.delay

internal suspend fun playNotificationSound(context: Context) {
    try {
        // getIdentifier returns 0 when no such resource exists, so playback is then skipped
        // without any error.
        val resourceId = context.resources.getIdentifier("notificacao", "raw", context.packageName)
        if (resourceId != 0) {
            repeat(3) {
                val mediaPlayer = MediaPlayer.create(context, resourceId)
                mediaPlayer?.start()
                
                // Libera recursos após o término de cada play
                mediaPlayer?.setOnCompletionListener { mp ->
                    mp.release()
                }
                
                delay(2000) // Aguarda 2 segundos antes do próximo
            }
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Erro ao tocar som: ${e.message}")
    }
}
