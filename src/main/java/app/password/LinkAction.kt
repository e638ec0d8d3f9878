/*
 * Pairs a label with a no-argument callback that LinkSpan runs on click.
 */
package app.password

class LinkAction(val label: String, val callback: () -> Unit)
