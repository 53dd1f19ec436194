/*
 * Builds one shared Supabase client, with the OkHttp engine and the database, storage, auth and
 * realtime plugins, from GlobalConfig's URL and key; it is created on first use of this object, so
 * GlobalConfig must hold its values by then.
 */
package com.bravivo.simmotorista.network

import com.bravivo.simmotorista.utils.GlobalConfig
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.serializer.KotlinXSerializer
import io.github.jan.supabase.storage.Storage
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.serialization.json.Json

object SupabaseClient {
    private val supabaseUrl: String get() = GlobalConfig.supabaseUrl
    private val supabaseKey: String get() = GlobalConfig.supabaseKey

    val client: io.github.jan.supabase.SupabaseClient = createSupabaseClient(
        supabaseUrl = supabaseUrl,
        supabaseKey = supabaseKey
    ) {
        // Usa o motor OkHttp
        httpEngine = OkHttp.create()

        install(Postgrest) {
            // Extra keys in database rows are skipped, nulls or unknown enum values fall back to
            // property defaults, and default values are still sent when encoding.
            serializer = KotlinXSerializer(Json {
                ignoreUnknownKeys = true
                coerceInputValues = true
                encodeDefaults = true
            })
        }
        install(Storage)
        install(Auth)
        install(Realtime)
    }
}
