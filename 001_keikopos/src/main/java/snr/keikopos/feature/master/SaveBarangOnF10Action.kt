/*
 * Suspend action wrapping saveBarang: each invocation awaits one save, ignoring the scope
 * argument.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class SaveBarangOnF10Action(
    private val saveBarang: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        saveBarang()
    }
}
