/*
 * Holds one process-wide debug switch, which stays false until some code sets it.
 */
package config

object AppConfig {
    var isDebug = false
}
