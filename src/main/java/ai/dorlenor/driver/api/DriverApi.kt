/*
 * Declares the Retrofit endpoints the app calls: the sign-in steps, the account and session
 * actions, and the signed-in driver's data under api/driver/me. Each call suspends and returns a
 * Retrofit Response, so HTTP error codes come back as a value the caller must check rather than as
 * an exception. Paths have no leading slash, so they resolve under the base URL's path.
 */
package ai.dorlenor.driver.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** The driver backend's REST surface, relative to the store's base URL. */
interface DriverApi {
    /**
     * Password sign-in, token sign-in and code entry all answer with AuthResponse, so each caller
     * must handle both a token and the e-mailed-code outcome.
     */
    @POST("api/driver/login")
    suspend fun login(@Body body: LoginRequest): Response<AuthResponse>

    @POST("api/driver/login/token")
    suspend fun loginWithToken(@Body body: TokenLoginRequest): Response<AuthResponse>

    @POST("api/driver/email-otp")
    suspend fun submitOtp(@Body body: OtpRequest): Response<AuthResponse>

    @POST("api/driver/email-otp/resend")
    suspend fun resendOtp(): Response<ApiResult>

    @POST("api/driver/set-password")
    suspend fun setPassword(@Body body: SetPasswordRequest): Response<ApiResult>

    @POST("api/driver/accept-invitation")
    suspend fun acceptInvitation(@Body body: AcceptInvitationRequest): Response<ApiResult>

    @POST("api/driver/signup")
    suspend fun signup(@Body body: SignupRequest): Response<ApiResult>

    @POST("api/driver/request-link")
    suspend fun requestLink(@Body body: RequestLinkRequest): Response<ApiResult>

    @POST("api/driver/trust-device")
    suspend fun trustDevice(@Body body: TrustDeviceRequest): Response<TrustDeviceResponse>

    @POST("api/driver/logout")
    suspend fun logout(): Response<ApiResult>

    @GET("api/driver/me")
    suspend fun me(): Response<DriverMe>

    @GET("api/driver/me/assignment")
    suspend fun assignment(): Response<Assignment>

    /**
     * Same path as setTracking: the GET reads the current tracking view, and the POST changes it
     * and also answers with a TrackingView.
     */
    @GET("api/driver/me/tracking")
    suspend fun getTracking(): Response<TrackingView>

    @POST("api/driver/me/tracking")
    suspend fun setTracking(@Body body: TrackingRequest): Response<TrackingView>

    @GET("api/driver/me/profile")
    suspend fun profile(): Response<DriverProfile>

    @POST("api/driver/me/leave-company")
    suspend fun leaveCompany(@Body body: LeaveCompanyRequest): Response<ApiResult>

    @GET("api/driver/me/sessions")
    suspend fun listSessions(): Response<SessionsResponse>

    @POST("api/driver/me/sessions/revoke-others")
    suspend fun revokeOtherSessions(): Response<ApiResult>

    @POST("api/driver/me/location")
    suspend fun postLocation(@Body body: LocationPost): Response<LocationResponse>

    @POST("api/driver/me/status")
    suspend fun setStatus(@Body body: StatusRequest): Response<ApiResult>

    /**
     * Takes no body; DriverEventService sends it on the schedule HeartbeatPolicy decides.
     */
    @POST("api/driver/me/heartbeat")
    suspend fun heartbeat(): Response<ApiResult>
}
