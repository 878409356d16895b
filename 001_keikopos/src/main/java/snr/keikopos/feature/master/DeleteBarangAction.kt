/*
 * Suspend action that runs deleteBarang once per call, ignoring the given scope.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class DeleteBarangAction(
    private val deleteBarang: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        deleteBarang()
    }
}
