/*
 * Pairs a local page with a server document, which may be null.
 */
package app.sync.changes

import app.cloud.nimbus.NimbusPage

data class PageConflict(val localPage: NimbusPage, val serverDocument: NimbusDocument?)
