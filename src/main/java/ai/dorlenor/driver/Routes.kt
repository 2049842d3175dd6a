package ai.dorlenor.driver

/** Navigation route constants for the Compose nav graph. */
object Routes {
    /**
     * Each value must stay unique, since the nav graph tells destinations apart by these strings.
     */
    const val LOGIN = "login"
    const val SIGNUP = "signup"
    const val SET_PASSWORD = "setPassword"
    const val HOME = "home"
    const val SESSIONS = "sessions"
    const val BOOKING_SETTINGS = "bookingSettings"
    /** The Accept screen route. */
    const val ACCEPT = "accept"
    /** Nav argument name for the accept route's token. */
    const val ARG_TOKEN = "token"
}
