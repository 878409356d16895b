/*
 * Suspend action that calls saveBarang once per invocation; the passed CoroutineScope goes unused.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class SaveBarangOnClickAction(
    private val saveBarang: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        saveBarang()
    }
}
