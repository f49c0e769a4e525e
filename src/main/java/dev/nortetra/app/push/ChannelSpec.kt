package dev.nortetra.app.push

/**
 * A notification channel as it should exist on the device.
 */
data class ChannelSpec(
    val name: String,
    val version: Int,
    val label: String,
    val description: String,
    val importance: Int,
    val sound: String?,
    val vibration: LongArray?,
    val bypassDnd: Boolean,
) {
    /**
     * Derived from name and version, e.g. "critical" with version 3 gives "critical_v3".
     */
    val id: String
        get() = channelId(name, version)

    // LongArray compares by reference in a data class, so equals/hashCode/toString are written by hand.
    override fun equals(other: Any?): Boolean =
        other is ChannelSpec && other.id == id && other.sound == sound &&
                other.importance == importance && other.bypassDnd == bypassDnd &&
                other.vibration.contentEquals(vibration)

    /**
     * Hashes the id alone. Specs equal under equals share an id, so they hash alike.
     */
    override fun hashCode(): Int = id.hashCode()
    override fun toString(): String =
        "ChannelSpec(name=$name, version=$version, label=$label, description=$description, " +
                "importance=$importance, sound=$sound, vibration=${vibration?.contentToString()}, bypassDnd=$bypassDnd)"
}
