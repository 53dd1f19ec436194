/*
 * Subscribes to the news realtime channel and then, for every action the flow emits, of any kind,
 * calls refreshData with the caller's user, scope and state holders. The function stays suspended
 * for as long as the flow keeps emitting.
 */
package com.bravivo.simmotorista.telas.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.auth.FirebaseUser
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

suspend fun subscribeNewsFeed(
    channelNews: RealtimeChannel,
    flowNews: Flow<PostgresAction>,
    user: FirebaseUser,
    scope: CoroutineScope,
    noticias: SnapshotStateList<NoticiaSupabase>,
    onLotacaoDataChange: (Map<String, Any?>?) -> Unit,
    userData: MutableState<MotoristaSupabase?>
) {
    channelNews.subscribe()
    // Qualquer alteração nas notícias recarrega os dados
    flowNews.collect {
        // The action itself is never inspected, so an insert, update or delete all trigger the
        // same reload.
        refreshData(user, scope, noticias, onLotacaoDataChange, userData)
    }
}
