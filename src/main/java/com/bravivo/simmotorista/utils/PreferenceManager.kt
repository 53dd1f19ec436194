package com.bravivo.simmotorista.utils

import android.content.Context
import android.content.SharedPreferences
import com.bravivo.simmotorista.telas.dashboard.componentes.LinhaSalva
import kotlinx.serialization.json.Json

/**
 * Guarda dados locais do app em SharedPreferences. O perfil fica em cache por uid, para a tela
 * mostrar o último perfil conhecido antes da rede responder.
 */
class PreferenceManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("sim_motorista_prefs", Context.MODE_PRIVATE)

    fun saveProfile(uid: String, json: String) {
        // The key includes the uid, so the device keeps a separate cached profile for each account
        // that signed in.
        prefs.edit().putString("perfil_$uid", json).apply()
    }

    fun getProfile(uid: String): String? = prefs.getString("perfil_$uid", null)

    /** Linhas frequentes salvas no dashboard, guardadas como uma lista JSON. */
    fun getLinhasSalvas(): List<LinhaSalva> =
        prefs.getString("linhas_salvas", null)?.let { Json.decodeFromString<List<LinhaSalva>>(it) } ?: emptyList()

    fun salvarLinha(linha: LinhaSalva) {
        // Appends to the stored list without checking for duplicates, so a line saved twice
        // appears twice.
        prefs.edit().putString("linhas_salvas", Json.encodeToString(getLinhasSalvas() + linha)).apply()
    }
}
