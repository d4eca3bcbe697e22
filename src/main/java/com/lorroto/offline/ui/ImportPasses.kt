package com.lorroto.offline.ui

import androidx.compose.runtime.MutableState
import com.lorroto.offline.HospitalViewModel
import java.util.concurrent.CancellationException

/** Parses the pasted import text and adds the passes it holds. */
internal suspend fun importPasses(
    vm: HospitalViewModel,
    text: String,
    onDone: () -> Unit,
    onError: (String) -> Unit,
    onBusy: (Boolean) -> Unit
) {
    try {
        // Parsing runs before adding, so a parse failure adds no passes.
        val result = vm.parseImport(text)
        vm.addPasses(result)
        onDone()
    } catch (e: CancellationException) {
        // A cancelled caller is not an import error.
        throw e
    } catch (e: Throwable) {
        // Catches every Throwable. A missing message falls back to fixed text.
        onError(e.message ?: "Could not read that.")
    } finally {
        // Busy is cleared on success and on failure alike.
        onBusy(false)
    }
}
