/*
 * Round-trips notification tone choices through their string encoding, and checks that strings it
 * does not recognise decode to null.
 */
package dev.nortetra.app.data.prefs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ToneChoiceTest {
    @Test fun encodeDecodeRoundTrips() {
        listOf(
            ToneChoice.Silent,
            ToneChoice.Bundled("tone_alt_bell"),
            ToneChoice.System("content://media/internal/audio/media/12?title=a|b", "Bell | Two & more"),
        ).forEach { assertEquals(it, ToneChoice.decode(it.encode())) }
        // A System tone encodes as "uri:", the form-encoded title (space as +), a pipe, then the
        // raw URI. The round trip above shows that pipes and ampersands in either part survive.
        assertEquals("uri:Old+Phone|content://x/1", ToneChoice.System("content://x/1", "Old Phone").encode())
    }

    @Test fun unknownFormsDecodeToNull() {
        // "Silent" in this case is not the encoding of ToneChoice.Silent, and a uri: string
        // without a pipe cannot be split into title and URI, so both give null.
        listOf(null, "", "loud", "uri:no-separator", "Silent").forEach { assertNull(it, ToneChoice.decode(it)) }
    }
}
