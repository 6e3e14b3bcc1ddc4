/*
 * Drives the module end to end under Robolectric. Each test starts read through ExpoHost, taps a
 * StandInCard built from generated data groups, and checks the value or the rejection JavaScript
 * would get. A fresh activity, adapter and host are made before every test, but one card keeps its
 * state across reads, which the lockout test relies on.
 */
package jp.alvitor.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.tech.TagTechnology
import android.util.Base64
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import jp.alvitor.nfc.stubs.ExpoHost
import jp.alvitor.nfc.stubs.ShadowCardIsoDep
import jp.alvitor.nfc.stubs.StandInCard
import jp.alvitor.nfc.stubs.phoneWithNfc
import jp.alvitor.nfc.stubs.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCardIsoDep::class])
class ResidenceCardModuleTest {
    private lateinit var activity: Activity
    private lateinit var adapter: NfcAdapter
    private lateinit var host: ExpoHost

    @Before
    fun setUp() {
        activity = phoneWithNfc()
        adapter = NfcAdapter.getDefaultAdapter(activity)
        host = ExpoHost(activity)
    }

    /**
     * Builds a TLV with a one-byte tag and a body seeded by the tag, so a data group gets the same
     * bytes on every run. Lengths under 0x80 take one byte and larger ones take 0x82 plus two
     * bytes, e.g. 600 gives 82 02 58.
     */
    private fun tlv(tag: Int, size: Int): ByteArray {
        val body = Random(tag).nextBytes(size)
        val length = if (size < 0x80) byteArrayOf(size.toByte()) else byteArrayOf(0x82.toByte(), (size shr 8).toByte(), size.toByte())
        return byteArrayOf(tag.toByte()) + length + body
    }

    /**
     * Tag 0x60 plus the group number, e.g. DG3 gets tag 0x63 and a 23-byte body. DG2's 600 bytes
     * force the long length form and more than one READ BINARY, since the card returns at most 255
     * bytes per read.
     */
    private fun dataGroups(vararg dgs: Int) = dgs.associateWith { tlv(0x60 + it, if (it == 2) 600 else 20 + it) }

    /**
     * Keys become FIDs, the values the card selects by, e.g. DG1 becomes 0x011C.
     */
    private fun card(dgs: Map<Int, ByteArray>, pin: String = "A1b2") =
        StandInCard(pin, dgs.mapKeys { StandInCard.fidOfDg(it.key) })

    /**
     * The 20-second limit keeps a stuck read from hanging the test.
     */
    private fun read(pin: String, card: StandInCard, tech: Int = TagTechnology.ISO_DEP): Any? {
        val result = host.callAsync("read", pin)
        tap(adapter, card, tech)
        return result.get(20, TimeUnit.SECONDS)
    }

    private fun rejection(call: () -> Any?): CodedException =
        assertThrows(ExecutionException::class.java) { call() }.cause as CodedException

    @Test
    fun readsEveryDataGroupWholeAsBase64() {
        val dgs = dataGroups(1, 2, 3, 4, 5, 6, 7, 11, 12)
        val map = read("A1b2", card(dgs))
        val expected = dgs.entries.associate { "dg${it.key}" to Base64.encodeToString(it.value, Base64.NO_WRAP) }
        // Each value is the Base64 of the whole EF, tag and length included, plus format raw-dg.
        assertEquals(expected + ("format" to "raw-dg"), map)
    }

    @Test
    fun leavesOutTheOptionalDataGroupsTheCardLacks() {
        val map = read("A1b2", card(dataGroups(1, 2, 3, 4, 5, 6, 7))) as Map<*, *>
        // DG11 and DG12 are optional: when absent they are left out rather than failing the read.
        assertEquals(setOf("format", "dg1", "dg2", "dg3", "dg4", "dg5", "dg6", "dg7"), map.keys)
    }

    @Test
    fun refusesABadlyFormedPinWithoutWaitingForACard() {
        for (pin in listOf("123", "12345", "12-4")) {
            // No card is tapped, so a result within five seconds shows the PIN is checked before
            // the reader waits.
            val e = rejection { host.callAsync("read", pin).get(5, TimeUnit.SECONDS) }
            assertEquals("invalid_pin", e.code)
            assertEquals("PIN must be 4 alphanumeric characters", e.message)
        }
    }

    @Test
    fun reportsAWrongPinThenALockedCard() {
        // The card allows three tries. Each wrong PIN costs one and reports the tries left in the
        // status word, e.g. 63C2 after the first. The third gives 6983, after which even the right
        // PIN is refused as card_locked.
        val card = card(dataGroups(1, 2, 3, 4, 5, 6, 7))
        val first = rejection { read("9999", card) }
        assertEquals("pin_mismatch" to "EXTERNAL AUTHENTICATE SW=63C2", first.code to first.message)
        assertEquals("pin_mismatch", rejection { read("9999", card) }.code)
        assertEquals("card_locked", rejection { read("9999", card) }.code)
        assertEquals("card_locked", rejection { read("A1b2", card) }.code)
    }

    @Test
    fun reportsAMissingRequiredDataGroupAsIoError() {
        val e = rejection { read("A1b2", card(dataGroups(1, 2, 4, 5, 6, 7))) }
        // DG3 (FID 011E) is required: its SELECT fails with 6A82, and the reader reports io_error,
        // naming the EF and status word.
        assertEquals("io_error" to "SELECT EF 011E SW=6A82", e.code to e.message)
    }

    @Test
    fun refusesATagThatIsNotIsoDep() {
        // A tag offering only NFC-A, without IsoDep, is refused as unsupported_card.
        assertEquals("unsupported_card", rejection { read("A1b2", card(dataGroups(1)), TagTechnology.NFC_A) }.code)
    }

    @Test
    fun timesOutWhenNoCardIsTapped() {
        val e = assertThrows(ResidenceCardReader.NfcException::class.java) {
            // Calls the reader directly with no tap and a 100 ms limit, so it throws NfcException
            // itself rather than a CodedException.
            ResidenceCardReader(activity, adapter).readBlocking("A1b2", timeoutMs = 100)
        }
        assertEquals("timeout", e.code)
    }
}
