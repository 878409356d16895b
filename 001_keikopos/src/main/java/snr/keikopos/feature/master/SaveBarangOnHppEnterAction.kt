/*
 * Delegates straight to saveBarang and suspends until it returns; scope is unused.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class SaveBarangOnHppEnterAction(
    private val saveBarang: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        saveBarang()
    }
}
