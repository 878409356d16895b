/*
 * Suspend action whose invocation only awaits saveBarang; the supplied scope is not touched.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class SaveBarangOnUnitSaveAction(
    private val saveBarang: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        saveBarang()
    }
}
