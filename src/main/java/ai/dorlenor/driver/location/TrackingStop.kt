package ai.dorlenor.driver.location

/** Why tracking stopped, surfaced to the UI. */
enum class TrackingStop {
    /** A 401: access token dead. */
    Unauthorized,

    /** A 403: forbidden. */
    Forbidden,
}
