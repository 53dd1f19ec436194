package com.bravivo.simmotorista.utils

/**
 * Endereços do backend. A MainActivity os define a partir de res/values antes de qualquer chamada de
 * rede; o padrão é o servidor local desta máquina.
 */
object GlobalConfig {
    /**
     * These are vars so tests can repoint them at another port; AppHarness rewrites every URL
     * except supabaseKey.
     */
    var supabaseUrl: String = "http://localhost:54321"
    var supabaseKey: String = "local-anon-key"
    // Serviço de localidades do IBGE (estados e municípios do cadastro)
    var ibgeUrl: String = "http://localhost:54321"
    // Serviço de rotas OSRM (rota da corrida criada e da corrida ativa)
    var osrmUrl: String = "http://localhost:54321"
}
