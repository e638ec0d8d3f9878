/*
 * Connection kinds sent to network listeners; UNDEFINED stands in when no type is known.
 */
package app.state

enum class ConnectionType {
    WIFI,
    CELLULAR,
    UNDEFINED;
}
