package ai.dorlenor.driver.ui

/** Text rules shared by the sign-in screens. */
object AuthText {
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    /** Trimmed and lower-cased, the form the backend stores. */
    fun normalizeEmail(email: String): String = email.trim().lowercase()

    fun looksLikeEmail(email: String): Boolean = EMAIL.matches(email)
}
