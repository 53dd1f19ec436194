/*
 * Checks the pure rules behind the driver screens: the next pickup target, text formats for
 * status, money and duration, the pickup point's fallback, the phone mask, the referral fee split
 * and code, and when the ride pop-up shows. Each test calls the function directly with hand-built
 * inputs and compares exact results. popUpDaCorrida also takes Robolectric's application context
 * and a coroutine scope of its own, which it cancels at the end.
 */
package com.bravivo.simmotorista

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import org.robolectric.RuntimeEnvironment
import com.bravivo.simmotorista.telas.corridaativa.CorridaUiInfo
import com.bravivo.simmotorista.telas.corridaativa.PassageiroReservaInfo
import com.bravivo.simmotorista.telas.corridaativa.definirProximoAlvoAposCarregamentoOuEmbarque
import com.bravivo.simmotorista.telas.corridaativa.formatCurrency
import com.bravivo.simmotorista.telas.corridaativa.formatDuration
import com.bravivo.simmotorista.telas.corridaativa.formatStatus
import com.bravivo.simmotorista.telas.login.PhoneMaskTransformation
import com.bravivo.simmotorista.utils.ReferralUtils
import com.bravivo.simmotorista.utils.RideManager
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Starts at the sentinel "nao chamado", so a null result proves the callback ran with null; a
     * skipped callback would return the sentinel instead.
     */
    private fun alvo(passageiros: List<PassageiroReservaInfo>, corrida: CorridaUiInfo?, motorista: LatLng?, processado: String? = null): String? {
        var alvo: String? = "nao chamado"
        definirProximoAlvoAposCarregamentoOuEmbarque(passageiros, corrida, motorista, processado) { alvo = it }
        return alvo
    }

    @Test
    fun proximoAlvo() {
        val longe = PassageiroReservaInfo("longe", latEmbarque = -23.60, lngEmbarque = -46.60)
        val perto = PassageiroReservaInfo("perto", latEmbarque = -23.501, lngEmbarque = -46.501)
        val semCoordenada = PassageiroReservaInfo("sem")
        val embarcado = PassageiroReservaInfo("embarcado", latEmbarque = -23.5, lngEmbarque = -46.5, statusEmbarque = "EMBARCADO")
        val motorista = LatLng(-23.5, -46.5)
        // semCoordenada has no pickup point, and embarcado sits on the driver but is already
        // EMBARCADO, so both must be skipped. perto is 0.001° from the driver on each axis and
        // longe is 0.1°, yet longe comes first, so only distance can pick perto.
        val lista = listOf(semCoordenada, embarcado, longe, perto)
        val compartilhada = CorridaUiInfo("c1", status = "MOTORISTA_A_CAMINHO", isSharedRide = true)

        assertNull(alvo(lista, null, motorista))
        assertNull(alvo(lista, compartilhada.copy(status = "CONCLUIDA"), motorista))
        // Compartilhada: o mais perto primeiro; individual: a ordem da lista
        assertEquals("perto", alvo(lista, compartilhada, motorista))
        // Not shared: the first usable entry in list order, longe, is picked even though perto is
        // nearer.
        assertEquals("longe", alvo(lista, compartilhada.copy(isSharedRide = false), motorista))
        // The passenger named in processado is passed over, so the nearest one left is longe.
        assertEquals("longe", alvo(lista, compartilhada, motorista, processado = "perto"))
        assertNull(alvo(listOf(embarcado, semCoordenada), compartilhada, motorista))
    }

    @Test
    fun formatos() {
        assertEquals("Motorista a caminho", "MOTORISTA_A_CAMINHO".formatStatus())
        // The locale's currency format may put a no-break space after R$; replacing it keeps the
        // expected text plain.
        assertEquals("R$ 0,00", formatCurrency(null).replace('\u00a0', ' '))
        assertEquals("R$ 1.234,50", formatCurrency(1234.5).replace('\u00a0', ' '))
        assertEquals("...", formatDuration(null))
        assertEquals("...", formatDuration(0.0))
        assertEquals("Menos de 1 min", formatDuration(59.0))
        // 750 s is 12.5 min and reads "12 min", so the half minute is dropped; 0 counts as
        // unknown, like null.
        assertEquals("12 min", formatDuration(750.0))
    }

    @Test
    fun pontoDeEmbarque() {
        val p = PassageiroReservaInfo(latEmbarque = 1.0, lngEmbarque = 2.0, origemLat = 3.0, origemLng = 4.0)
        assertEquals(1.0, p.getLatFinal()!!, 0.0)
        assertEquals(2.0, p.getLngFinal()!!, 0.0)
        // A pickup coordinate of 0.0 counts as absent, just like null, so each axis falls back to
        // the origin; an origin of 0.0 gives null.
        val semEmbarque = p.copy(latEmbarque = 0.0, lngEmbarque = null)
        assertEquals(3.0, semEmbarque.getLatFinal()!!, 0.0)
        assertEquals(4.0, semEmbarque.getLngFinal()!!, 0.0)
        assertNull(PassageiroReservaInfo(origemLat = 0.0).getLatFinal())
    }

    @Test
    fun mascaraDeTelefone() {
        val mask = PhoneMaskTransformation()
        val t = mask.filter(AnnotatedString("11987654321999"))
        assertEquals("(11) 98765-4321", t.text.text)
        // Only 11 of the 14 digits are kept; offset 11, the end of those digits, maps to 15, the
        // full length of the mask, and back again.
        assertEquals(15, t.offsetMapping.originalToTransformed(11))
        assertEquals(11, t.offsetMapping.transformedToOriginal(15))
        assertEquals("(11) 9", mask.filter(AnnotatedString("119")).text.text)
    }

    @Test
    fun divisaoDaTaxa() {
        val comum = ReferralUtils.calculateSplit(100.0, isLegacy = false)
        // Of 100.0, the regular split gives 7 + 1.5 + 1.5, which is 10.0 in all.
        assertEquals(7.0, comum["owner"]!!, 1e-9)
        assertEquals(1.5, comum["manager"]!!, 1e-9)
        assertEquals(1.5, comum["network"]!!, 1e-9)
        val honra = ReferralUtils.calculateSplit(100.0, isLegacy = true)
        assertEquals(8.0, honra["owner"]!!, 1e-9)
        assertEquals(0.5, honra["manager"]!!, 1e-9)
        assertTrue(ReferralUtils.generateReferralCode().matches(Regex("SIM-BR-[A-Z0-9]{5}")))
    }

    @Test
    fun popUpDaCorrida() {
        val context = RuntimeEnvironment.getApplication()
        val scope = CoroutineScope(Job())
        val popUp = mutableStateOf<Map<String, Any>?>(null)
        val aguardando = mutableStateOf<Map<String, Any>?>(mapOf("id" to "r1"))
        val fechado = mutableStateOf(false)
        val som = mutableStateOf<String?>(null)
        val resumed = mutableStateOf(Lifecycle.State.RESUMED)
        // Every call shares the same state holders, so whatever one call leaves in popUp, som and
        // fechado becomes the input of the next call.
        fun check(route: String? = "dashboard", state: Lifecycle.State = Lifecycle.State.RESUMED) {
            resumed.value = state
            checkCorridaPopUp(route, scope, resumed, popUp, aguardando, fechado, som, context)
        }

        check()
        assertEquals("r1", popUp.value?.get("id"))
        assertEquals("r1", som.value)
        // Em segundo plano ou nos detalhes, some sem perder o som já tocado
        check(state = Lifecycle.State.STARTED)
        assertNull(popUp.value)
        check(route = "detalhesCorrida/{id}")
        assertNull(popUp.value)
        assertEquals("r1", som.value)
        // Fechado pelo motorista, não volta
        fechado.value = true
        check()
        assertNull(popUp.value)
        // Corrida ignorada não aparece
        fechado.value = false
        RideManager.ignoreRide("r2")
        // r2 is a new id and fechado was just reset, so only the ignore list can keep this pop-up
        // away.
        aguardando.value = mapOf("id" to "r2")
        check()
        assertNull(popUp.value)
        // Sem corrida aguardando, tudo volta ao início
        fechado.value = true
        aguardando.value = null
        check()
        // With nothing waiting, som and fechado both return to their starting values, even though
        // fechado was true just before.
        assertNull(som.value)
        assertFalse(fechado.value)
        scope.cancel()
    }
}
