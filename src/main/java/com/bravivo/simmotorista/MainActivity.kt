package com.bravivo.simmotorista

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.bravivo.simmotorista.servicos.FloatingBubbleService
import com.bravivo.simmotorista.telas.admin.FranchiseDashboardScreen
import com.bravivo.simmotorista.telas.afiliados.AfiliadosScreen
import com.bravivo.simmotorista.telas.corridaativa.DetalhesCorridaScreen
import com.bravivo.simmotorista.telas.dashboard.DashboardScreen
import com.bravivo.simmotorista.telas.login.CadastroScreen
import com.bravivo.simmotorista.telas.login.LoginScreen
import com.bravivo.simmotorista.telas.splash.SplashScreen
import com.bravivo.simmotorista.utils.GlobalConfig
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    internal lateinit var navController: NavHostController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GlobalConfig.supabaseUrl = getString(R.string.supabase_url)
        GlobalConfig.supabaseKey = getString(R.string.supabase_key)
        GlobalConfig.ibgeUrl = getString(R.string.ibge_url)
        GlobalConfig.osrmUrl = getString(R.string.osrm_url)
        setContent { MaterialTheme { AppNavigation(this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        navigateFromIntent(this, navController)
    }

    override fun onStart() {
        super.onStart()
        stopService(Intent(this, FloatingBubbleService::class.java))
    }

    override fun onStop() {
        super.onStop()
        // Em segundo plano, o serviço de sobreposição assume os avisos de corrida
        if (FirebaseAuth.getInstance().currentUser != null && Settings.canDrawOverlays(this)) {
            startService(Intent(this, FloatingBubbleService::class.java))
        }
    }
}

@Composable
private fun AppNavigation(activity: MainActivity) {
    val navController = rememberNavController().also { activity.navController = it }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateAsState()

    val corridaLotadaPopUp = remember { mutableStateOf<Map<String, Any>?>(null) }
    val lastAwaitingCorridaData = remember { mutableStateOf<Map<String, Any>?>(null) }
    val isPopUpDismissedManually = remember { mutableStateOf(false) }
    val idCorridaNotificadaPorSom = remember { mutableStateOf<String?>(null) }

    NavHost(navController = navController, startDestination = "splash") {
        composable("splash") {
            SplashScreen(onNavigateToLogin = {
                navController.navigate("login") { popUpTo("splash") { inclusive = true } }
            })
        }
        composable("login") {
            LoginScreen(
                onNavigateToDashboard = {
                    navController.navigate("dashboard?tab=0") { popUpTo("login") { inclusive = true } }
                },
                onNavigateToCadastro = { navController.navigate("cadastro") }
            )
        }
        composable("cadastro") {
            CadastroScreen(onNavigateToLogin = { returnToPreviousScreen(navController) })
        }
        composable(
            "dashboard?tab={tab}",
            arguments = listOf(navArgument("tab") { type = NavType.IntType; defaultValue = 0 })
        ) { entry ->
            DashboardScreen(navController, entry.arguments?.getInt("tab") ?: 0)
        }
        composable("detalhesCorrida/{id}") { entry ->
            DetalhesCorridaScreen(navController, entry.arguments?.getString("id") ?: "")
        }
        composable("afiliados") {
            AfiliadosScreen(onBack = { returnToPreviousScreen(navController) })
        }
        composable("franquia") {
            FranchiseDashboardScreen(onBack = { returnToPreviousScreen(navController) })
        }
    }

    LaunchedEffect(Unit) { navigateFromIntent(activity, navController) }

    // O observador de corridas começa quando há um motorista autenticado
    val uid = remember(currentRoute) { FirebaseAuth.getInstance().currentUser?.uid }
    LaunchedEffect(uid) {
        listenAwaitingCorridas(
            FirebaseAuth.getInstance().currentUser, FirebaseFirestore.getInstance(), currentRoute,
            lastAwaitingCorridaData, isPopUpDismissedManually, corridaLotadaPopUp
        )
    }
    LaunchedEffect(currentRoute, lifecycleState.value, lastAwaitingCorridaData.value) {
        checkCorridaPopUp(
            currentRoute, scope, lifecycleState, corridaLotadaPopUp, lastAwaitingCorridaData,
            isPopUpDismissedManually, idCorridaNotificadaPorSom, context
        )
    }

    corridaLotadaPopUp.value?.let { corrida ->
        val id = corrida["id"].toString()
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Corrida aceita") },
            text = { Text("${corrida["destino"] ?: ""}\nVagas: ${corrida["vagas_ocupadas"]}/${corrida["vagas_totais"]}") },
            confirmButton = {
                Button(onClick = { scope.launch { acceptCorridaAndOpenDetails(navController, id, corridaLotadaPopUp) } }) {
                    Text("Abrir")
                }
            },
            dismissButton = {
                TextButton(onClick = { scope.launch { deleteSolicitacaoCorrida(id) } }) { Text("Recusar") }
                TextButton(onClick = {
                    isPopUpDismissedManually.value = true
                    corridaLotadaPopUp.value = null
                }) { Text("Fechar") }
            }
        )
    }
}
