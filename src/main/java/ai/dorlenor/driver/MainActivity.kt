package ai.dorlenor.driver

import ai.dorlenor.driver.auth.AuthRepository
import ai.dorlenor.driver.auth.DriverDeepLink
import ai.dorlenor.driver.auth.SessionStore
import ai.dorlenor.driver.location.TrackingController
import ai.dorlenor.driver.net.AvailabilityController
import ai.dorlenor.driver.ui.AcceptInvitationScreen
import ai.dorlenor.driver.ui.BookingSettingsScreen
import ai.dorlenor.driver.ui.ForcedUpdateScreen
import ai.dorlenor.driver.ui.HomeScreen
import ai.dorlenor.driver.ui.LoginScreen
import ai.dorlenor.driver.ui.SessionsScreen
import ai.dorlenor.driver.ui.SetPasswordScreen
import ai.dorlenor.driver.ui.SignupScreen
import ai.dorlenor.driver.ui.theme.DorlenorDriverTheme
import ai.dorlenor.driver.update.UpdateChecker
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Single-activity host. Owns the dependency graph (session store, auth repo, tracking controller,
 * availability controller, update checker) for the Compose nav host.
 *
 * The activity also owns the inbound deep link: it is parsed from the launch intent and from
 * onNewIntent and forwarded into [deepLink] for the NavHost to consume.
 */
class MainActivity : ComponentActivity() {

    /**
     * Parsed inbound deep link, shared into the Compose graph via a StateFlow. Null when no link is
     * pending.
     */
    val deepLink = MutableStateFlow<DriverDeepLink?>(null)

    /**
     * The launch intent's link is taken on the first creation only: a re-created activity (such as
     * on rotation) has handled it already.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These are locals of onCreate, so the whole graph is rebuilt each time the activity is
        // recreated, such as on rotation. The application context keeps them from holding this
        // activity.
        val sessionStore = SessionStore.get(applicationContext)
        val authRepository = AuthRepository(sessionStore)
        val trackingController = TrackingController(applicationContext, sessionStore)
        val availabilityController = AvailabilityController(applicationContext, sessionStore)
        val updateChecker = UpdateChecker(applicationContext, sessionStore)

        // Resume the persistent "online" service if the driver was online when the app was killed.
        // Best-effort: failures are ignored.
        runCatching { availabilityController.resumeIfOnline() }

        // Capture the inbound link from the launch intent.
        if (savedInstanceState == null) deepLink.value = DriverDeepLink.parse(intent?.data?.toString())

        // Launch update check; a forced target sets UpdateChecker.forcedUpdate, which routes the UI
        // to ForcedUpdateScreen below.
        lifecycleScope.launch { runCatching { updateChecker.runLaunchCheck() } }

        // The update check runs asynchronously, so the NavHost shows first until the flow turns
        // true.
        setContent {
            DorlenorDriverTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // A forced update gates the app: this branch sits above the NavHost so no nav
                    // route is reachable while the flow reports a forced update.
                    val forcedUpdate = updateChecker.forcedUpdate.collectAsState().value
                    // If this turns true while the NavHost is shown, the NavHost leaves
                    // composition and its remembered state is discarded.
                    if (forcedUpdate) {
                        ForcedUpdateScreen(updateChecker)
                    } else {
                        DriverNavHost(
                            sessionStore,
                            authRepository,
                            trackingController,
                            availabilityController,
                            deepLink,
                        )
                    }
                }
            }
        }
    }

    /**
     * A link opened while the activity is running is delivered here. Update the intent and the
     * deepLink flow.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent, including after recreation, see this link instead of the launch
        // one.
        setIntent(intent)
        // Replaces any pending link, even when the new intent carries no data.
        deepLink.value = DriverDeepLink.parse(intent.data?.toString())
    }
}

@Composable
private fun DriverNavHost(
    store: SessionStore,
    repository: AuthRepository,
    trackingController: TrackingController,
    availabilityController: AvailabilityController,
    flow: MutableStateFlow<DriverDeepLink?>,
) {
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    // Chosen from the login state when composed. Later logouts are handled by the effect below,
    // not by changing this.
    val startRoute = remember { if (repository.isLoggedIn) Routes.HOME else Routes.LOGIN }

    // When the session is cleared, drop the driver to the login screen unless no screen is
    // showing yet or login is already showing.
    val loggedIn by store.loggedIn.collectAsState()
    LaunchedEffect(loggedIn) {
        val route = navController.currentDestination?.route
        if (!loggedIn && route != null && route != Routes.LOGIN) {
            navController.navigate(Routes.LOGIN) {
                // Removing "home" keeps back from login from returning to a screen that needs a
                // session.
                popUpTo(Routes.HOME) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // React to invitation/set-password/magic-login deep links.
    val link by flow.collectAsState()
    LaunchedEffect(link) {
        val l = link ?: return@LaunchedEffect
        // Clearing the value lets an identical link re-trigger later, because a StateFlow ignores
        // equal values. It also restarts this effect with a null key and cancels its coroutine.
        // That is why the magic login below runs in the remembered scope and not in this effect's
        // body.
        flow.value = null
        when (l) {
            is DriverDeepLink.AcceptInvitation -> navController.navigate("${Routes.ACCEPT}/${l.token}") { launchSingleTop = true }
            is DriverDeepLink.SetPassword -> navController.navigate("${Routes.SET_PASSWORD}/${l.token}") { launchSingleTop = true }
            is DriverDeepLink.MagicLogin -> {
                // Log in directly with the one-time token; on success land on home, otherwise on login.
                scope.launch {
                    // The scope outlives the effect restart, so the token login and the navigation
                    // that follows still finish after the link is cleared.
                    if (repository.loginWithToken(l.token) is AuthRepository.AuthOutcome.Success) {
                        // Dropping "login" from the stack means back from home leaves the app. If
                        // "login" isn't on the stack, the pop does nothing.
                        navController.navigate(Routes.HOME) { popUpTo(Routes.LOGIN) { inclusive = true }; launchSingleTop = true }
                    } else {
                        navController.navigate(Routes.LOGIN) { launchSingleTop = true }
                    }
                }
            }
        }
    }

    NavHost(navController = navController, startDestination = startRoute) {
        composable(Routes.LOGIN) {
            LoginScreen(
                repository = repository,
                onLoggedIn = { navController.navigate(Routes.HOME) { popUpTo(Routes.LOGIN) { inclusive = true } } },
                onSignup = { navController.navigate(Routes.SIGNUP) { launchSingleTop = true } },
            )
        }
        composable(Routes.SIGNUP) {
            SignupScreen(
                repository = repository,
                onBack = {
                    // Pop back to "login" if it's in the stack; otherwise navigate to it explicitly.
                    if (!navController.popBackStack(Routes.LOGIN, inclusive = false)) {
                        navController.navigate(Routes.LOGIN) { launchSingleTop = true }
                    }
                },
            )
        }
        composable(Routes.HOME) {
            HomeScreen(
                repository = repository,
                trackingController = trackingController,
                availabilityController = availabilityController,
                onSessions = { navController.navigate(Routes.SESSIONS) },
                onBookingSettings = { navController.navigate(Routes.BOOKING_SETTINGS) },
            )
        }
        composable(Routes.SESSIONS) { SessionsScreen(onBack = { navController.popBackStack() }) }
        composable(Routes.BOOKING_SETTINGS) { BookingSettingsScreen(store = store, onBack = { navController.popBackStack() }) }
        composable(
            route = "${Routes.SET_PASSWORD}/{${Routes.ARG_TOKEN}}",
            arguments = listOf(navArgument(Routes.ARG_TOKEN) { type = NavType.StringType }),
        ) { entry ->
            SetPasswordScreen(auth = repository, token = entry.arguments?.getString(Routes.ARG_TOKEN).orEmpty(), onDone = { navController.toLoginFresh() })
        }
        composable(
            route = "${Routes.ACCEPT}/{${Routes.ARG_TOKEN}}",
            arguments = listOf(navArgument(Routes.ARG_TOKEN) { type = NavType.StringType }),
        ) { entry ->
            AcceptInvitationScreen(auth = repository, token = entry.arguments?.getString(Routes.ARG_TOKEN).orEmpty(), onContinue = { navController.toLoginFresh() })
        }
    }
}

private fun NavHostController.toLoginFresh() {
    // Pops everything up to and including the graph's start destination, so back from login can't
    // return to a used token screen.
    navigate(Routes.LOGIN) { popUpTo(graph.startDestinationId) { inclusive = true }; launchSingleTop = true }
}
