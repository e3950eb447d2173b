/*
 * Hosts the Compose UI and feeds it two platform inputs: NFC tag intents, received through
 * foreground dispatch while the activity is resumed, and a login code carried by a deep link with
 * the scheme "evidencija". The root composable registers its handlers back into the activity
 * through setter lambdas. Tag ids go to the open session detail screen, raw scans go to the NFC
 * debug screen, and codes go to the login view model. Before building navigation, the root waits
 * for the first stored session so it can choose login, teacher home or student home as the start.
 * A successful login and a logout both reset the back stack.
 */
package com.example.evidencija_nastave

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.evidencija_nastave.data.model.AuthSession
import com.example.evidencija_nastave.nfc.NfcScanResult
import com.example.evidencija_nastave.nfc.NfcTagParser
import com.example.evidencija_nastave.ui.home.HomeViewModel
import com.example.evidencija_nastave.ui.home.StudentHomeScreen
import com.example.evidencija_nastave.ui.home.TeacherHomeScreen
import com.example.evidencija_nastave.ui.login.LoginScreen
import com.example.evidencija_nastave.ui.login.LoginViewModel
import com.example.evidencija_nastave.ui.navigation.Routes
import com.example.evidencija_nastave.ui.nfc.NfcDebugScreen
import com.example.evidencija_nastave.ui.nfc.NfcDebugViewModel
import com.example.evidencija_nastave.ui.prisustvo.SessionDetailScreen
import com.example.evidencija_nastave.ui.prisustvo.SessionDetailViewModel
import com.example.evidencija_nastave.ui.prisustvo.SessionsScreen
import com.example.evidencija_nastave.ui.prisustvo.SessionsViewModel
import com.example.evidencija_nastave.ui.results.MojiRezultatiScreen
import com.example.evidencija_nastave.ui.results.ResultsViewModel
import com.example.evidencija_nastave.ui.update.AppUpdateGate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

typealias AuthCodeListener = (String) -> Unit
typealias NfcScanListener = (NfcScanResult) -> Unit

/**
 * The start: shows [EvidencijaAppRoot], keeps the listeners it registers, and hands them NFC scans
 * (foreground dispatch while resumed) and the code of the AAI deep link.
 */
class MainActivity : ComponentActivity() {
    /**
     * Set by EvidencijaAppRoot through setNfcListener and reset to null when the root is disposed,
     * so scans that arrive without a listener are dropped.
     */
    private var nfcListener: NfcScanListener? = null
    private var authCodeListener: AuthCodeListener? = null
    // A code that arrived before the login screen registered its listener.
    private var pendingAuthCode: String? = null
    /**
     * Null on devices without NFC hardware; onResume then skips foreground dispatch, and the UI
     * receives nfcAvailable = false.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Compose state, so screens recompose when the user toggles NFC in settings and returns; it is
     * re-read on every onResume.
     */
    private var nfcEnabled by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        val app = application as EvidencijaApp
        // In the auth setter, a pending code is cleared before it is delivered to a newly
        // registered non-null listener, so each code reaches at most one listener once.
        setContent {
            MaterialTheme {
                Surface {
                    EvidencijaAppRoot(
                        app = app,
                        nfcAvailable = nfcAdapter != null,
                        nfcEnabled = nfcEnabled,
                        setNfcListener = { nfcListener = it },
                        setAuthCodeListener = { listener ->
                            authCodeListener = listener
                            if (listener != null) pendingAuthCode?.let { pendingAuthCode = null; listener(it) }
                        },
                    )
                }
            }
        }
        // Only a fresh start handles its launch intent; a re-created activity has handled it.
        if (savedInstanceState == null) handleIntent(intent)
    }

    /**
     * The dispatch PendingIntent uses FLAG_ACTIVITY_SINGLE_TOP, so tags scanned while this
     * activity is on top arrive here instead of starting a new instance.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        val adapter = nfcAdapter ?: return
        nfcEnabled = adapter.isEnabled
        // FLAG_MUTABLE lets the system add the tag extras to this intent when it fires; request
        // code 0 reuses the same PendingIntent on each resume.
        val pending = PendingIntent.getActivity(
            this, 0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE,
        )
        // With null filters and tech lists, every discovered tag is routed to this activity while
        // it is in the foreground.
        adapter.enableForegroundDispatch(this, pending, null, null)
    }

    override fun onPause() {
        // Foreground dispatch may only stay enabled while resumed, so it is turned off before
        // super.onPause.
        nfcAdapter?.disableForegroundDispatch(this)
        super.onPause()
    }

    private fun handleIntent(intent: Intent) {
        NfcTagParser.parse(intent)?.let { scan -> nfcListener?.invoke(scan) }
        val code = intent.data?.takeIf { it.scheme == "evidencija" }?.getQueryParameter("code") ?: return
        // A safe call on a present listener returns Unit, which is non-null, so run stores the
        // code only when no listener is registered.
        authCodeListener?.invoke(code) ?: run { pendingAuthCode = code }
    }
}

@Composable
fun EvidencijaAppRoot(
    app: EvidencijaApp,
    modifier: Modifier = Modifier,
    nfcAvailable: Boolean,
    nfcEnabled: Boolean,
    setNfcListener: (((NfcScanResult) -> Unit)?) -> Unit,
    setAuthCodeListener: (((String) -> Unit)?) -> Unit,
) {
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    // A live value, read by the home routes in preference to startSession.
    val authSession by app.container.sessionStore.session.collectAsState(initial = null)
    var startSession by remember { mutableStateOf<AuthSession?>(null) }
    var sessionBootstrapDone by remember { mutableStateOf(false) }
    // Non-null only while the session detail destination is composed, so tags scanned on other
    // screens are ignored.
    var activeNfcHandler by remember { mutableStateOf<((String) -> Unit)?>(null) }
    // Set by the NFC debug screen; it sees every scan, including scans whose tag id is null or
    // blank.
    var debugNfcOverride by remember { mutableStateOf<((NfcScanResult) -> Unit)?>(null) }
    // Owned by the login destination; changes to it re-run the effect below.
    var authCodeHandler by remember { mutableStateOf<((String) -> Unit)?>(null) }

    // The stored session decides the start destination, so wait for its first value.
    LaunchedEffect(Unit) {
        startSession = app.container.sessionStore.session.first()
        sessionBootstrapDone = true
    }

    DisposableEffect(Unit) {
        // Example: a tagIdHex of " 04A1 " is trimmed to "04A1" and forwarded. A null or whitespace
        // id forwards nothing, but the debug override still receives the scan.
        setNfcListener { scan ->
            debugNfcOverride?.invoke(scan)
            // Only non-blank tag ids are forwarded to the open session screen.
            val uid = scan.tagIdHex?.trim() ?: ""
            if (uid.isNotBlank()) {
                activeNfcHandler?.invoke(uid)
            }
        }
        onDispose { setNfcListener(null) }
    }

    // Keyed on the handler, so each change disposes the old registration (setting null) before
    // registering the new one. Registering a non-null handler also flushes a code that arrived
    // earlier.
    DisposableEffect(authCodeHandler) {
        setAuthCodeListener(authCodeHandler)
        onDispose { setAuthCodeListener(null) }
    }

    // Until the first session value arrives, only a spinner is shown and no destination exists to
    // receive tags or codes.
    if (!sessionBootstrapDone) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    AppUpdateGate(repository = app.container.appUpdateRepository)

    // Computed from startSession, which is set only once, so later session changes do not move the
    // start destination. Example: a stored session with canTeacher = true starts at
    // "teacher_home".
    val startDestination = when {
        startSession == null -> "login"
        startSession!!.canTeacher -> "teacher_home"
        else -> "student_home"
    }

    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier,
    ) {
        composable("login") {
            val container = app.container
            // The factory's arguments are used only when this destination's view model is first
            // created; later recompositions reuse the existing view model.
            val loginVm: LoginViewModel = viewModel(
                factory = LoginViewModel.factory(
                    app.container.authRepository,
                    remember(container) { InvalidateApiClientRef(container) },
                ),
            )
            // A deep-link code is passed to completeAaiLogin; on success, navigateHome removes
            // login from the back stack.
            DisposableEffect(loginVm) {
                authCodeHandler = { code ->
                    loginVm.completeAaiLogin(
                        code = code,
                        onSuccess = { session ->
                            navigateHome(navController, session)
                        },
                    )
                }
                onDispose { authCodeHandler = null }
            }
            LoginScreen(
                viewModel = loginVm,
                onLoggedIn = { session ->
                    navigateHome(navController, session)
                },
            )
        }
        composable("teacher_home") {
            // The live session is preferred and startSession is the fallback. If both are null,
            // the whole back stack is popped and login is shown.
            val session = authSession ?: startSession
            if (session == null) {
                LaunchedEffect(Unit) {
                    navController.navigate("login") { popUpTo(0) { inclusive = true } }
                }
                return@composable
            }
            val homeVm: HomeViewModel = viewModel(
                factory = HomeViewModel.factory("teacher", app.container.predmetScopeRepository),
            )
            TeacherHomeScreen(
                session = session,
                homeViewModel = homeVm,
                onOpenPrisustvo = { navController.navigate("prisustvo") },
                onOpenMojiRezultati = { navController.navigate("moji_rezultati") },
                onOpenNfc = { navController.navigate("nfc_debug") },
                onLogout = {
                    scope.launch {
                        // Navigation waits until logout has finished, inside the root's coroutine
                        // scope.
                        app.container.authRepository.logout()
                        navController.navigate("login") { popUpTo(0) { inclusive = true } }
                    }
                },
            )
        }
        composable("student_home") {
            val session = authSession ?: startSession
            if (session == null) {
                LaunchedEffect(Unit) {
                    navController.navigate("login") { popUpTo(0) { inclusive = true } }
                }
                return@composable
            }
            val homeVm: HomeViewModel = viewModel(
                factory = HomeViewModel.factory("student", app.container.predmetScopeRepository),
            )
            StudentHomeScreen(
                session = session,
                homeViewModel = homeVm,
                onOpenMojiRezultati = { navController.navigate("moji_rezultati") },
                onLogout = {
                    scope.launch {
                        app.container.authRepository.logout()
                        navController.navigate("login") { popUpTo(0) { inclusive = true } }
                    }
                },
            )
        }
        // Reachable from both home screens; back simply pops to whichever home opened it.
        composable("moji_rezultati") {
            val vm: ResultsViewModel = viewModel(
                factory = ResultsViewModel.factory(
                    app.container.resultsRepository,
                    app.container.predmetScopeRepository,
                    app.container.sessionStore,
                ),
            )
            MojiRezultatiScreen(
                vm = vm,
                onBack = { navController.popBackStack() },
            )
        }
        // Lists sessions and opens a detail route built by Routes.prisustvoDetail.
        composable("prisustvo") {
            val vm: SessionsViewModel = viewModel(
                factory = SessionsViewModel.factory(
                    app.container.prisustvoRepository,
                    app.container.predmetScopeRepository,
                ),
            )
            SessionsScreen(
                viewModel = vm,
                onOpenSession = { sessionId ->
                    navController.navigate(Routes.prisustvoDetail(sessionId))
                },
                onBack = { navController.popBackStack() },
            )
        }
        composable(
            route = "prisustvo/{sessionId}",
            arguments = listOf(navArgument("sessionId") { type = NavType.IntType }),
        ) { backStack ->
            val sessionId = backStack.arguments?.getInt("sessionId") ?: return@composable
            val vm: SessionDetailViewModel = viewModel(
                factory = SessionDetailViewModel.factory(
                    sessionId,
                    app.container.prisustvoRepository,
                    app.container.predmetScopeRepository,
                ),
            )
            // Keyed on the view model, so tag ids reach vm.onNfcTag only while this screen is
            // composed, and the handler is cleared when the screen leaves.
            DisposableEffect(vm) {
                activeNfcHandler = { uid -> vm.onNfcTag(uid) }
                onDispose { activeNfcHandler = null }
            }
            SessionDetailScreen(
                viewModel = vm,
                onBack = { navController.popBackStack() },
                nfcAvailable = nfcAvailable,
                nfcEnabled = nfcEnabled,
            )
        }
        composable("nfc_debug") {
            val vm: NfcDebugViewModel = viewModel(
                factory = NfcDebugViewModel.factory(app.container.prisustvoRepository),
            )
            // The screen hands its handler to debugNfcOverride, which receives raw scans before
            // the tag id filter is applied.
            NfcDebugScreen(
                viewModel = vm,
                nfcAvailable = nfcAvailable,
                nfcEnabled = nfcEnabled,
                onRegisterScanHandler = { handler ->
                    debugNfcOverride = handler
                },
                onBack = { navController.popBackStack() },
            )
        }
    }
}

/**
 * Chooses home from canTeacher. popUpTo("login") inclusive removes the login screen, so pressing
 * back from home leaves the app instead of returning to login.
 */
private fun navigateHome(navController: NavHostController, session: AuthSession) {
    val home = if (session.canTeacher) "teacher_home" else "student_home"
    navController.navigate(home) {
        popUpTo("login") { inclusive = true }
    }
}
