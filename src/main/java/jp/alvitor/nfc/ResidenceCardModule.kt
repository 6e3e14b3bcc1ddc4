/*
 * Bridges a JavaScript call to a blocking ResidenceCardReader read. A missing foreground activity
 * or NFC adapter rejects at once, and each NfcException becomes a CodedException with the same
 * code and message.
 */
package jp.alvitor.nfc

import android.nfc.NfcAdapter
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** The JavaScript side's `ResidenceCard.read(pin)`: reads the residence card tapped on the phone. */
class ResidenceCardModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("ResidenceCard")

        AsyncFunction("read") { pin: String ->
            val activity = appContext.currentActivity
                ?: throw CodedException("no_activity", "No foreground activity", null)
            val adapter = NfcAdapter.getDefaultAdapter(activity)
                ?: throw CodedException("nfc_unavailable", "NFC is not available on this device", null)
            try {
                // The reader waits here for a card to be tapped. Per the tests, a malformed PIN is
                // refused as invalid_pin before any wait.
                ResidenceCardReader(activity, adapter).readBlocking(pin).toBridgeMap()
            } catch (e: ResidenceCardReader.NfcException) {
                throw CodedException(e.code, e.message, e)
            }
        }
    }
}
