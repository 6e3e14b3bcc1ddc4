// Stand-in for the residence card, a device: it answers the reader's ISO 7816-4 APDUs for real.
// ShadowCardIsoDep lets Robolectric's IsoDep reach the card in the field, and tap() presents it to the phone.
package jp.alvitor.nfc.stubs

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBasicTagTechnology

/** A card holding [pin] and, inside the application, its EFs by FID. */
class StandInCard(private val pin: String, private val efs: Map<Int, ByteArray>) {
    private var inApplication = false
    private var currentEf: ByteArray? = null
    private var challenge: ByteArray? = null
    private var authenticated = false
    private var triesLeft = 3

    fun process(apdu: ByteArray): ByteArray {
        val ins = apdu[1].toInt() and 0xFF
        val p1 = apdu[2].toInt() and 0xFF
        val data = if (apdu.size > 5) apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF)) else ByteArray(0)
        return when (ins) {
            0xA4 -> select(p1, data)
            0x84 -> ByteArray(8).also { SecureRandom().nextBytes(it); challenge = it } + OK
            0x82 -> externalAuthenticate(data)
            0xB0 -> readBinary(((p1 shl 8) or (apdu[3].toInt() and 0xFF)), apdu[4].toInt() and 0xFF)
            else -> sw(0x6D00)
        }
    }

    private fun select(p1: Int, data: ByteArray): ByteArray {
        when (p1) {
            0x00 -> { inApplication = false; currentEf = null }
            0x04 -> if (data.contentEquals(AID)) inApplication = true else return sw(0x6A82)
            0x02 -> currentEf = efs[fidOf(data)]?.takeIf { inApplication } ?: return sw(0x6A82)
            else -> return sw(0x6A86)
        }
        return OK
    }

    private fun externalAuthenticate(cryptogram: ByteArray): ByteArray {
        val expected = challenge?.let { cryptogram(pin, it) }
        challenge = null
        if (triesLeft == 0) return sw(0x6983)
        if (expected != null && expected.contentEquals(cryptogram)) {
            triesLeft = 3
            authenticated = true
            return OK
        }
        triesLeft--
        return if (triesLeft == 0) sw(0x6983) else sw(0x63C0 or triesLeft)
    }

    private fun readBinary(offset: Int, length: Int): ByteArray {
        if (!authenticated) return sw(0x6982)
        val ef = currentEf ?: return sw(0x6986)
        if (offset > ef.size) return sw(0x6B00)
        return ef.copyOfRange(offset, minOf(ef.size, offset + length)) + OK
    }

    companion object {
        private val AID = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x02, 0x47, 0x10, 0x01)
        private val OK = sw(0x9000)

        /** The FID of data group [dg]: DG1 is 011C, DG12 is 0127. */
        fun fidOfDg(dg: Int) = 0x011B + dg

        private fun fidOf(bytes: ByteArray) = ((bytes[0].toInt() and 0xFF) shl 8) or (bytes[1].toInt() and 0xFF)

        private fun sw(word: Int) = byteArrayOf((word shr 8).toByte(), word.toByte())

        /** 3DES/CBC, zero IV, key K1 K2 K1 from SHA-1 of the PIN, over (PIN, 0x80, zeros) XOR challenge. */
        private fun cryptogram(pin: String, challenge: ByteArray): ByteArray {
            val pinBytes = pin.toByteArray(Charsets.US_ASCII)
            val block = (pinBytes + 0x80.toByte()).copyOf(8)
            for (i in 0 until 8) block[i] = (block[i].toInt() xor challenge[i].toInt()).toByte()
            val hash = MessageDigest.getInstance("SHA-1").digest(pinBytes)
            val key = hash.copyOf(16) + hash.copyOf(8)
            val cipher = Cipher.getInstance("DESede/CBC/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "DESede"), IvParameterSpec(ByteArray(8)))
            return cipher.doFinal(block)
        }
    }
}

/** Robolectric's IsoDep, wired to the card in the phone's field. */
@Implements(IsoDep::class)
class ShadowCardIsoDep : ShadowBasicTagTechnology() {
    @Implementation
    protected fun transceive(data: ByteArray): ByteArray = (inField ?: throw TagLostException()).process(data)

    @Implementation
    protected fun setTimeout(timeout: Int) {}

    companion object {
        @Volatile
        var inField: StandInCard? = null
    }
}

/** Holds [card] to the phone once the reader waits for it: a tag of technology [tech]. */
fun tap(adapter: NfcAdapter, card: StandInCard, tech: Int = TagTechnology.ISO_DEP) {
    val nfc = shadowOf(adapter)
    val deadline = System.currentTimeMillis() + 10_000
    while (!nfc.isInReaderMode) {
        check(System.currentTimeMillis() < deadline) { "the reader never waited for a card" }
        Thread.sleep(10)
    }
    ShadowCardIsoDep.inField = card
    nfc.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(tech), arrayOf(Bundle()), 0L))
}
