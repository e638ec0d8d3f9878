/*
 * Pairs a record's local id with its server id.
 */
package migration

data class ZushiId(val localId: Long, val serverId: Long)
