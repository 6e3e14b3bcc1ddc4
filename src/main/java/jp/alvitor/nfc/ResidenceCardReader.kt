package jp.alvitor.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.util.Base64
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Minimal ICAO 9303 / ISO 7816 reader for Japan's MRP residence card.
 *
 * Self-contained — makes only standard ISO 7816-4 APDUs via IsoDep. Only
 * Android built-in crypto (javax.crypto, java.security.MessageDigest) is used.
 *
 * Sequence:
 *   1. Enable reader mode for IsoDep tags.
 *   2. SELECT MF.
 *   3. SELECT the residence-card application AID.
 *   4. GET CHALLENGE → 8-byte nonce.
 *   5. EXTERNAL AUTHENTICATE (3DES/CBC with PIN-derived key).
 *   6. SELECT EF for each DG file + READ BINARY until full file read.
 *
 * The caller is expected to invoke [readBlocking] from a background thread.
 */
internal class ResidenceCardReader(
    private val activity: Activity,
    private val adapter: NfcAdapter,
) {

    class NfcException(val code: String, message: String): Exception(message)

    data class Payload(
        val dg1: ByteArray?,
        val dg2: ByteArray?,
        val dg3: ByteArray?,
        val dg4: ByteArray?,
        val dg5: ByteArray?,
        val dg6: ByteArray?,
        val dg7: ByteArray?,
        val dg11: ByteArray?,
        val dg12: ByteArray?,
    ) {
        fun toBridgeMap(): Map<String, Any> {
            val map = mutableMapOf<String, Any>(
                "format" to "raw-dg",
            )
            dg1?.let { map["dg1"] = Base64.encodeToString(it, Base64.NO_WRAP) }
            dg2?.let { map["dg2"] = Base64.encodeToString(it, Base64.NO_WRAP) }
            dg3?.let { map["dg3"] = Base64.encodeToString(it, Base64.NO_WRAP) }
            dg4?.let { map["dg4"] = Base64.encodeToString(it, Base64.NO_WRAP) }
            dg5?.let { map["dg5"] = Base64.encodeToString(it, Base64.NO_WRAP) }
            dg6?.let { map["dg6"] = Base64.encodeToString(it, Base64.NO_WRAP) }
            dg7?.let { map["dg7"] = Base64.encodeToString(it, Base64.NO_WRAP) }
            dg11?.let { map["dg11"] = Base64.encodeToString(it, Base64.NO_WRAP) }
            dg12?.let { map["dg12"] = Base64.encodeToString(it, Base64.NO_WRAP) }
            return map
        }
    }

    /**
     * Blocks the calling thread up to [timeoutMs] waiting for a tap. Must NOT
     * be called on the main thread.
     */
    fun readBlocking(pin: String, timeoutMs: Long = 30_000L): Payload {
        if (!Regex("""[A-Za-z0-9]{4}""").matches(pin)) {
            throw NfcException("invalid_pin", "PIN must be 4 alphanumeric characters")
        }

        val latch = CountDownLatch(1)
        val holder = AtomicReference<Tag?>()

        val flags = NfcAdapter.FLAG_READER_NFC_A or
            NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
        val callback = NfcAdapter.ReaderCallback { tag ->
            holder.set(tag)
            latch.countDown()
        }
        val extras = Bundle().apply {
            putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000)
        }
        adapter.enableReaderMode(activity, callback, flags, extras)
        try {
            if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw NfcException("timeout", "NFC session timed out")
            }
            val tag = holder.get() ?: throw NfcException("io_error", "Tag detection produced null")
            return handleTag(tag, pin)
        } finally {
            try { adapter.disableReaderMode(activity) } catch (_: Throwable) {}
        }
    }

    private fun handleTag(tag: Tag, pin: String): Payload {
        val iso = IsoDep.get(tag)
            ?: throw NfcException("unsupported_card", "Tag is not IsoDep capable")
        iso.timeout = 10_000
        iso.connect()
        try {
            // 1. SELECT MF
            transceive(iso, byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00), "SELECT MF")

            // 2. SELECT the card application AID.
            transceive(iso, byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x0C, 0x07, 0xA0.toByte(), 0x00, 0x00, 0x02, 0x47, 0x10, 0x01), "SELECT AID")

            // 3. GET CHALLENGE → 8 bytes
            val challenge = transceive(iso, byteArrayOf(0x00, 0x84.toByte(), 0x00, 0x00, 0x08), "GET CHALLENGE")
            if (challenge.size != 8) {
                throw NfcException("io_error", "Unexpected challenge size ${challenge.size}")
            }

            // 4. EXTERNAL AUTHENTICATE with 3DES/CBC over challenge XOR PIN.
            externalAuthenticate(iso, pin, challenge)

            // 5. Read each EF — errors ignored for the optional ones (DG11/DG12).
            val dg1 = readEf(iso, FID_DG1)
            val dg2 = readEf(iso, FID_DG2)
            val dg3 = readEf(iso, FID_DG3)
            val dg4 = readEf(iso, FID_DG4)
            val dg5 = readEf(iso, FID_DG5)
            val dg6 = readEf(iso, FID_DG6)
            val dg7 = readEf(iso, FID_DG7)
            val dg11 = runCatching { readEf(iso, FID_DG11) }.getOrNull()
            val dg12 = runCatching { readEf(iso, FID_DG12) }.getOrNull()

            return Payload(dg1, dg2, dg3, dg4, dg5, dg6, dg7, dg11, dg12)
        } finally {
            try { iso.close() } catch (_: Throwable) {}
        }
    }

    private fun externalAuthenticate(iso: IsoDep, pin: String, challenge: ByteArray) {
        // Data = PIN (ASCII) padded with 0x80, XOR first 8 bytes of challenge.
        val pinBytes = pin.toByteArray(Charsets.US_ASCII)
        val data = buildPinBlock(pinBytes, challenge)

        // Encrypt with 3DES/CBC, IV = 0, key = K1 K2 K1 from the first 16 bytes of SHA-1(pin).
        val key = deriveAuthKey(pinBytes)
        val encrypted = tripleDesCbcEncrypt(data, key)

        // APDU: 00 82 00 00 Lc [encrypted]
        val apdu = ByteArray(5 + encrypted.size)
        apdu[0] = 0x00
        apdu[1] = 0x82.toByte()
        apdu[2] = 0x00
        apdu[3] = 0x00
        apdu[4] = encrypted.size.toByte()
        System.arraycopy(encrypted, 0, apdu, 5, encrypted.size)
        try {
            transceive(iso, apdu, "EXTERNAL AUTHENTICATE")
        } catch (e: NfcException) {
            val message = e.message ?: ""
            if (Regex("SW=6983").containsMatchIn(message)) {
                throw NfcException("card_locked", message)
            }
            if (Regex("SW=63C[0-9A-F]").containsMatchIn(message)) {
                throw NfcException("pin_mismatch", message)
            }
            throw e
        }
    }

    private fun readEf(iso: IsoDep, fid: ByteArray): ByteArray {
        transceive(iso, byteArrayOf(0x00, 0xA4.toByte(), 0x02, 0x0C, 0x02) + fid, "SELECT EF ${fid.toHexString()}")
        // First read = header to determine total length (TLV).
        val firstRead = readBinary(iso, 0, 4)
        val totalLen = tlvTotalLength(firstRead)
        if (totalLen == null) {
            return firstRead
        }
        val out = ByteArrayBuilder().apply {
            append(firstRead)
            var offset = firstRead.size
            while (offset < totalLen) {
                val chunk = minOf(0xE0, totalLen - offset)
                val data = readBinary(iso, offset, chunk)
                if (data.isEmpty()) break
                append(data)
                offset += data.size
                if (data.size < chunk) break
            }
        }
        return out.toByteArray()
    }

    private fun readBinary(iso: IsoDep, offset: Int, length: Int): ByteArray {
        return transceive(iso, byteArrayOf(0x00, 0xB0.toByte(), (offset shr 8).toByte(), offset.toByte(), length.toByte()), "READ BINARY @$offset+$length")
    }

    /** Transmit an APDU and return the data field only (SW removed). */
    private fun transceive(iso: IsoDep, apdu: ByteArray, label: String): ByteArray {
        val resp = try {
            iso.transceive(apdu)
        } catch (e: Exception) {
            throw NfcException("io_error", "$label: ${e.message}")
        }
        if (resp.size < 2) throw NfcException("io_error", "$label: short response")
        val sw1 = resp[resp.size - 2].toInt() and 0xFF
        val sw2 = resp[resp.size - 1].toInt() and 0xFF
        if (sw1 != 0x90 || sw2 != 0x00) {
            throw NfcException("io_error", label + " SW=" + "%02X%02X".format(sw1, sw2))
        }
        return resp.copyOfRange(0, resp.size - 2)
    }

    private fun buildPinBlock(pinBytes: ByteArray, challenge: ByteArray): ByteArray {
        val block = ByteArray(8)
        System.arraycopy(pinBytes, 0, block, 0, pinBytes.size)
        // 0x80 pad after PIN; the rest stays zero.
        block[pinBytes.size] = 0x80.toByte()
        // XOR with first 8 bytes of challenge.
        val out = ByteArray(8)
        for (j in 0 until 8) {
            out[j] = (block[j].toInt() xor challenge[j].toInt()).toByte()
        }
        return out
    }

    private fun deriveAuthKey(pinBytes: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-1")
        val hash = digest.digest(pinBytes) // 20 bytes
        val k1 = hash.copyOfRange(0, 8)
        val k2 = hash.copyOfRange(8, 16)
        val key = ByteArray(24)
        System.arraycopy(k1, 0, key, 0, 8)
        System.arraycopy(k2, 0, key, 8, 8)
        System.arraycopy(k1, 0, key, 16, 8) // K1 K2 K1 triple-DES key layout
        return key
    }

    private fun tripleDesCbcEncrypt(data: ByteArray, key: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("DESede/CBC/NoPadding")
        val keySpec = SecretKeySpec(key, "DESede")
        val iv = IvParameterSpec(ByteArray(8))
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv)
        return cipher.doFinal(data)
    }

    /**
     * Very small BER-TLV length extractor — returns total file length from a
     * short prefix sample (tag + length bytes).
     */
    private fun tlvTotalLength(header: ByteArray): Int? {
        if (header.size < 2) return null
        var idx = 0
        // Tag — 1 byte, or several when the low 5 bits of the first byte are all set.
        if ((header[idx].toInt() and 0x1F) == 0x1F) {
            idx++
            while (idx < header.size && header[idx].toInt() and 0x80 != 0) idx++
            idx++
        } else {
            idx++
        }
        if (idx >= header.size) return null
        val first = header[idx].toInt() and 0xFF
        idx++
        return if (first < 0x80) {
            idx + first
        } else {
            val n = first and 0x7F
            if (n < 1 || n > 3 || idx + n > header.size) return null
            var len = 0
            for (k in 0 until n) {
                len = (len shl 8) or (header[idx].toInt() and 0xFF)
                idx++
            }
            idx + len
        }
    }

    private fun ByteArray.toHexString(): String =
        joinToString(separator = "") { "%02X".format(it.toInt() and 0xFF) }

    /** Minimal growing byte buffer for EF read chaining. */
    private class ByteArrayBuilder {
        private var size = 0
        private val parts = mutableListOf<ByteArray>()
        fun append(b: ByteArray) { parts.add(b); size += b.size }
        fun toByteArray(): ByteArray {
            val out = ByteArray(size)
            var offset = 0
            for (p in parts) { System.arraycopy(p, 0, out, offset, p.size); offset += p.size }
            return out
        }
    }

    companion object {
        /** Elementary file IDs of the data groups read from the card. */
        private val FID_DG1 = byteArrayOf(0x01, 0x1C)
        private val FID_DG2 = byteArrayOf(0x01, 0x1D)
        private val FID_DG3 = byteArrayOf(0x01, 0x1E)
        private val FID_DG4 = byteArrayOf(0x01, 0x1F)
        private val FID_DG5 = byteArrayOf(0x01, 0x20)
        private val FID_DG6 = byteArrayOf(0x01, 0x21)
        private val FID_DG7 = byteArrayOf(0x01, 0x22)
        private val FID_DG11 = byteArrayOf(0x01, 0x26)
        private val FID_DG12 = byteArrayOf(0x01, 0x27)
    }
}
