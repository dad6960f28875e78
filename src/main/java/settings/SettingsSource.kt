/*
 * toMap returns a fresh HashMap copy that callers may change freely; a snapshot holds a map and
 * optional extras.
 */
package settings

class SettingsSource(private val values: Map<String, Any?>) {
    fun toMap(): Map<String, Any?> = HashMap(values)
}

class SettingsSnapshot(val map: Map<String, Any?>) {
    var extras: SnapshotExtras? = null
}

class SnapshotExtras
