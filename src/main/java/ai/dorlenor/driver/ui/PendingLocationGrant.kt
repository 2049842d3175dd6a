package ai.dorlenor.driver.ui

/** Which action a pending location-permission result belongs to. */
internal enum class PendingLocationGrant { ENABLE_SHARING, INITIAL_PROMPT }
