/*
 * Defines login outcome events, whose only case signals successful authentication.
 */
package ai.dorlenor.driver.ui

sealed interface LoginEvent {
    data object Authenticated : LoginEvent
}
