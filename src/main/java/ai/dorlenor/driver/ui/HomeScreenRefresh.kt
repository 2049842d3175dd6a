package ai.dorlenor.driver.ui

import kotlinx.coroutines.delay

// Refreshes the home view model every 25 seconds until the coroutine is cancelled.
internal suspend fun refreshHome(vm: HomeViewModel) {
    // Refreshes immediately on entry, then every 25 seconds.
    while (true) {
        vm.refresh()
        delay(25_000L)
    }
}
