/*
 * Loads the data-group files from a directory into a StandInCard and starts the module's read on
 * the host's queue. It then taps the card once the reader is waiting and prints either each
 * resolved key and value or the rejection's code and message.
 */
package jp.alvitor.nfc

import android.nfc.NfcAdapter
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.concurrent.ExecutionException
import jp.alvitor.nfc.stubs.ExpoHost
import jp.alvitor.nfc.stubs.ShadowCardIsoDep
import jp.alvitor.nfc.stubs.StandInCard
import jp.alvitor.nfc.stubs.phoneWithNfc
import jp.alvitor.nfc.stubs.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start (README): JavaScript's `ResidenceCard.read(pin)` with the PIN typed as -Dpin, while the
 * stand-in card of -Dcard.dir (files dg1 … dg12, each an EF's bytes) holding -Dcard.pin is tapped.
 * Prints what JavaScript receives. An example, not a test: run it with -Dtest=ReadCardExample.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCardIsoDep::class])
class ReadCardExample {
    @Test
    fun read() {
        val dir = File(System.getProperty("card.dir", "stubs/sample-card"))
        // A data group whose file is missing is left out of the card, as a card lacking it would
        // be; only dg1 to dg12 are looked for.
        val efs = (1..12).mapNotNull { dg -> File(dir, "dg$dg").takeIf { it.isFile }?.let { StandInCard.fidOfDg(dg) to it.readBytes() } }
        val card = StandInCard(System.getProperty("card.pin", "1234"), efs.toMap())

        val activity = phoneWithNfc()
        // The call must start before tap(), which polls up to ten seconds for the reader to enter
        // reader mode and fails if it never does.
        val result = ExpoHost(activity).callAsync("read", System.getProperty("pin", ""))
        tap(NfcAdapter.getDefaultAdapter(activity), card)
        try {
            (result.get() as Map<*, *>).forEach { (key, value) -> println("$key: $value") }
        } catch (e: ExecutionException) {
            // The host's Future wraps the module's CodedException in an ExecutionException.
            val rejection = e.cause as CodedException
            println("rejected: ${rejection.code}: ${rejection.message}")
        }
    }
}
