package ai.dorlenor.driver.api

/**
 * Driver availability status together with its wire value.
 */
enum class DriverStatus(val wire: String) {
    AVAILABLE("available"),
    ON_TRIP("on_trip"),
    OFF("off");

    companion object {
        /**
         * Unknown or null wire values yield null rather than throwing.
         */
        fun fromWire(v: String?): DriverStatus? = entries.firstOrNull { it.wire == v }
    }
}
