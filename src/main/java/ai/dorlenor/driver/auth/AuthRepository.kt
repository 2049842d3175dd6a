package ai.dorlenor.driver.auth

import ai.dorlenor.driver.api.AcceptInvitationRequest
import ai.dorlenor.driver.api.ApiClient
import ai.dorlenor.driver.api.ApiResult
import ai.dorlenor.driver.api.AuthResponse
import ai.dorlenor.driver.api.DriverApi
import ai.dorlenor.driver.api.LoginRequest
import ai.dorlenor.driver.api.OtpRequest
import ai.dorlenor.driver.api.RequestLinkRequest
import ai.dorlenor.driver.api.SetPasswordRequest
import ai.dorlenor.driver.api.SignupRequest
import ai.dorlenor.driver.api.TokenLoginRequest
import ai.dorlenor.driver.api.TrustDeviceRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository(private val store: SessionStore) {

    /**
     * Outcome of a sign-in attempt. [AuthOutcome] covers the login, token login and
     * OTP flows; [TokenOutcome] covers the token-based flows (password setup,
     * invitation claim), where the backend answers a plain ok/error envelope and
     * no session is stored.
     */
    sealed interface AuthOutcome {
        data class Success(val body: AuthResponse?) : AuthOutcome
        data object OtpRequired : AuthOutcome
        data class Error(val code: Int, val message: String?) : AuthOutcome
    }

    sealed interface TokenOutcome {
        data object Ok : TokenOutcome
        data class Error(val code: Int, val message: String?) : TokenOutcome
    }

    /**
     * Each access asks ApiClient for the api with this store rather than holding one instance.
     */
    private val api: DriverApi get() = ApiClient.driverApi(store)

    /**
     * The email is trimmed but the password is sent as typed, so its spaces are kept.
     */
    suspend fun login(email: String, password: String): AuthOutcome = io {
        val resp = api.login(LoginRequest(email.trim(), password))
        mapAuth(resp)
    }

    /** Redeems a login token. */
    suspend fun loginWithToken(token: String): AuthOutcome = io {
        val resp = api.loginWithToken(TokenLoginRequest(token.trim()))
        mapAuth(resp)
    }

    /** Submits the OTP code. */
    suspend fun submitOtp(code: String): AuthOutcome = io {
        val resp = api.submitOtp(OtpRequest(code.trim()))
        mapAuth(resp)
    }

    /** Sets a password using a token. */
    suspend fun setPassword(token: String, password: String): TokenOutcome = io {
        // As in login, only the token is trimmed, never the password.
        val resp = api.setPassword(SetPasswordRequest(token.trim(), password))
        mapToken(resp)
    }

    /** Accepts an invitation token. */
    suspend fun acceptInvitation(token: String): TokenOutcome = io {
        val resp = api.acceptInvitation(AcceptInvitationRequest(token.trim()))
        mapToken(resp)
    }

    /** Asks the server to re-send the OTP code. True when accepted. */
    suspend fun resendOtp(): Boolean = io { api.resendOtp().isSuccessful }

    /** Submits the driver signup form. True when accepted. */
    suspend fun signup(firstName: String, lastName: String, email: String, phone: String): Boolean = io {
        val resp = api.signup(SignupRequest(firstName.trim(), lastName.trim(), email.trim(), phone.trim()))
        resp.isSuccessful
    }

    /** Requests a login link for the given email. True when accepted. */
    suspend fun requestLink(email: String): Boolean = io {
        val resp = api.requestLink(RequestLinkRequest(email.trim()))
        resp.isSuccessful
    }

    /** Sends the device trust choice ("trust" or "public"). True when accepted. */
    suspend fun trustDevice(trust: Boolean): Boolean = io {
        val resp = api.trustDevice(TrustDeviceRequest(if (trust) TrustDeviceRequest.TRUST else TrustDeviceRequest.PUBLIC))
        resp.isSuccessful
    }

    /**
     * The server logout goes first, while cookies and token are still attached. Its failure is
     * swallowed, so local cookies and session are cleared either way.
     */
    suspend fun logout() {
        io { runCatching { api.logout() } }   // best-effort server-side logout
        ApiClient.clearCookies()
        store.clearSession()
    }

    /** True when the store reports a persisted session. */
    val isLoggedIn: Boolean get() = store.isLoggedIn()

    private fun mapAuth(resp: retrofit2.Response<AuthResponse>): AuthOutcome = when {
        // Non-2xx responses never touch the store; the raw error body becomes the message.
        !resp.isSuccessful ->
            AuthOutcome.Error(resp.code(), errorBodyString(resp))
        // The OTP check runs before the token check, so an "email_otp_sent" outcome returns
        // OtpRequired and stores no session even if a token is also present.
        resp.body()?.outcome == "email_otp_sent" -> AuthOutcome.OtpRequired
        // A token in the response means the session is established; persist it.
        resp.body()?.token != null -> {
            store.authToken = resp.body()!!.token
            store.setLoggedIn(true)
            AuthOutcome.Success(resp.body())
        }
        else -> AuthOutcome.Error(
            resp.code(),
            resp.body()?.error ?: "Unexpected sign-in response.",
        )
    }

    private fun mapToken(resp: retrofit2.Response<ApiResult>): TokenOutcome = when {
        // Both a 2xx status and ok == true are required, so a 2xx with ok false or no body becomes
        // Error carrying that 2xx code.
        resp.isSuccessful && resp.body()?.ok == true -> TokenOutcome.Ok
        else -> TokenOutcome.Error(resp.code(), resp.body()?.error ?: errorBodyString(resp))
    }

    /**
     * All network calls and the store writes in mapAuth run on Dispatchers.IO.
     */
    private suspend fun <T> io(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { block() }

    /** Reads the error body as text; null when absent or unreadable. */
    private fun <T> errorBodyString(resp: retrofit2.Response<T>): String? =
        runCatching { resp.errorBody()?.string() }.getOrNull()
}
