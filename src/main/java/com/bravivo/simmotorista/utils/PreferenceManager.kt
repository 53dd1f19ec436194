package com.bravivo.simmotorista.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Guarda dados locais do app em SharedPreferences. O perfil fica em cache por uid, para a tela
 * mostrar o último perfil conhecido antes da rede responder.
 */
class PreferenceManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("sim_motorista_prefs", Context.MODE_PRIVATE)

    fun saveProfile(uid: String, json: String) {
        prefs.edit().putString("perfil_$uid", json).apply()
    }

    fun getProfile(uid: String): String? = prefs.getString("perfil_$uid", null)
}
