/*
 * Extension functions on PembelianViewModel that drive the purchase screen's transaction actions
 * by replacing the immutable `state` through copy. Loading history turns the filter label into a
 * date range, reads one page of 15 rows from the local repository, sorts it newest first and
 * recomputes the summary totals. Saving builds a header and numbered detail lines from the cart,
 * persists them, and then starts a background upload. Editing, deleting and undeleting go through
 * checkAuthorization. It runs the action at once when the session has "Editing", and otherwise
 * stores it in pendingAuthAction and opens a prompt listing eligible users.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlin.time.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * Transaction-related actions for Pembelian:
 * loading history, saving, opening details, editing, deleting, and authorization.
 */

// ── Load purchase history ─────────────────────────────────────────────────────
fun PembelianViewModel.loadHistory() {
    // The caller returns at once; loading runs in a coroutine, so delete and undelete only start
    // the refresh and don't wait for it.
    scope.launch { internalLoadHistory() }
}

private suspend fun PembelianViewModel.internalLoadHistory() {
    state = state.copy(isLoading = true)
    try {
        // With no session email, loading stops quietly and the existing historyData stays as it
        // was.
        if (sessionManager.muEmail == null) { state = state.copy(isLoading = false); return }
        val tz      = TimeZone.currentSystemDefault()
        val today   = Clock.System.now().toLocalDateTime(tz).date
        val df = mapLabelToDateFilter(state.historyDateFilter)
        // The filter label, today's date and the custom start and end dates together give the from
        // and to bounds passed to the query.
        val dateRange = resolveDateRange(df, today, state.historyStartDate, state.historyEndDate)

        // Load from the local repository for the resolved date range
        val localResult = localBeliRepository.getRecentPurchases(
            page = state.currentPage, pageSize = 15,
            search = state.searchTerm,
            startDate = dateRange.from,
            endDate = dateRange.to
        )

        // A null result only clears the loading flag, so the previously shown history remains.
        if (localResult == null) {
            state = state.copy(isLoading = false)
            return
        }

        // first() takes one snapshot of the cached heads instead of collecting later updates.
        val localBeliHead = localBeliRepository.beliHeadFlow.first()

        // Each row's id becomes the id of the cached head whose id equals the row's noTrx; a row
        // that none matches keeps its own id.
        val updatedItems = localResult.items?.map { item ->
            val localMatch = localBeliHead.find { it.id == item.noTrx }
            // For example, a row with id "7" and noTrx "B01" becomes id "B01" when a cached head
            // has id "B01".
            item.copy(id = localMatch?.id ?: item.id)
        }?.sortedByDescending { it.tanggal }
        val updatedResult = localResult.copy(items = updatedItems)
        state = state.copy(
            isLoading   = false,
            historyData = updatedResult,
        )

        // Recalculate summary totals over the non-deleted items
        val items = updatedResult.items ?: emptyList()
        // Each row adds its net amount, with nulls counted as zero; total 100000, discount 5000
        // and discAkhir 2000 add 93000.
        var totalAll = 0.0
        items.filterNot { it.isDeleted }.forEach { 
            totalAll += (it.total ?: 0.0) - (it.discount ?: 0.0) - (it.discAkhir ?: 0.0)
        }
        
        // Paid amount is cash plus non-cash for each row.
        var tunaiAll = 0.0
        items.filterNot { it.isDeleted }.forEach { 
            tunaiAll += (it.tunai ?: 0.0) + (it.nonTunai ?: 0.0)
        }

        var sisaAll = 0.0
        items.filterNot { it.isDeleted }.forEach {
            sisaAll += (it.sisa ?: 0.0)
        }

        // Totals are written in a second update after historyData, so they cover only the current
        // page of at most 15 rows.
        state = state.copy(
            historySumTotal = totalAll,
            historySumBayar = tunaiAll,
            historySumSisa = sisaAll
        )
    } catch (ex: Exception) {
        // On failure loading is cleared, but the earlier history totals are not reset.
        state = state.copy(
            isLoading    = false,
            toastMessage = "Gagal memuat riwayat: ${ex.message}",
            toastLevel   = ToastLevel.Danger,
        )
    }
}

// ── Save transaction ──────────────────────────────────────────────────────────
fun PembelianViewModel.saveTransaction() {
    // An empty cart saves nothing and shows no message.
    if (state.cartItems.isEmpty()) return
    
    // For supplier code "000" a remaining balance is refused. Cash is set to grandTotal and
    // non-cash to 0, so the next save goes through fully paid.
    if (state.beliHead.kodeSupplier == "000" && state.sisa > 0.0) {
        state = state.copy(
            beliHead     = state.beliHead.copy(
                tunai = state.grandTotal,
                nonTunai = 0.0
            ),
            toastMessage = "Tidak diizinkan Kurang Bayar",
            toastLevel   = ToastLevel.Warning,
        )
        return
    }

    // isSaving is raised before the email check, so that check must clear it again on its early
    // return.
    state = state.copy(isSaving = true)
    val muEmail = sessionManager.muEmail
    if (muEmail.isNullOrBlank()) {
        state = state.copy(
            isSaving     = false,
            toastMessage = "Email belum tersedia. Silakan login ulang.",
            toastLevel   = ToastLevel.Danger,
        )
        return
    }

    val tz        = TimeZone.currentSystemDefault()
    val now       = Clock.System.now().toLocalDateTime(tz)
    val nowDate   = now.date
    val nowStr    = DateTimeUtils.getCurrentDateTimeString()
    // A null noTrx becomes an empty string, which then also prefixes every detail id.
    val trxId     = state.beliHead.noTrx ?: ""
    // The due date is today plus inputJatuhTempoDays when sisa is positive, such as 30 days ahead;
    // otherwise it is today.
    val jTempoStr = if (state.sisa > 0) nowDate.plus(state.inputJatuhTempoDays, DateTimeUnit.DAY).toString() else nowDate.toString()

    // lunas is true only when sisa is zero or below.
    val header = state.beliHead.copy(
        noTrx       = trxId,

        tanggal     = nowStr,
        tgl3        = jTempoStr,
        subTotal    = state.subtotalAll,
        discount    = state.discountAll,
        total       = state.subtotalAll,
        totalTagihan = state.sisa,
        sisa        = state.sisa,
        lunas       = state.sisa <= 0.0,
    )

    // Detail ids are the transaction number plus the 1-based cart position, for example "B01-1"
    // and "B01-2".
    val details = state.cartItems.mapIndexed { index, item ->
        item.copy(id = "$trxId-${index + 1}", noTrx = trxId)
    }
    
    // Empty pending update lists are passed as null
    val payload = PembelianPayload(
        header = header,
        details = details,
        barangUpdates = state.pendingBarangUpdates.ifEmpty { null },
        barangMultiPriceUpdates = state.pendingBarangMultiPriceUpdates.ifEmpty { null },
    )

    // Persistence is asynchronous, so this function returns while isSaving is still true; the
    // finally block clears it.
    scope.launch {
        try {
            beliRepository.saveTransaction(
                header = header,
                details = payload.details,
                barangUpdates = payload.barangUpdates,
                barangMultiPriceUpdates = payload.barangMultiPriceUpdates,
            )
            
            // Attempt immediate sync (fire-and-forget)
            scope.launch {
                // The upload runs in its own coroutine, so it doesn't delay the success message;
                // its failures are only printed.
                try { beliRepository.uploadUnsynced() } catch (e: Exception) { 
                    println("Immediate sync failed: ${e.message}")
                }
            }

            // Open cash drawer if configured; failures are ignored
            try {
                // The drawer call receives the header's cash amount, with null treated as 0.
                PeripheralManager.openCashDrawerIfConfigured((header.tunai ?: 0.0), sessionManager)
            } catch (_: Exception) {
            }

            state = state.copy(
                toastMessage = "Transaksi berhasil disimpan",
                toastLevel   = ToastLevel.Success,
                isSavedSuccess = true,
                savedDetails = payload.details,
            )
            
            // The view is switched only after a save succeeds; on failure the cart stays open for
            // another try.
            toggleView() 
        } catch (e: Exception) {
            state = state.copy(
                toastMessage = "Error: ${e.message}",
                toastLevel   = ToastLevel.Danger,
            )
        } finally {
            // isSaving is cleared on both the success path and the failure path.
            state = state.copy(isSaving = false)
        }
    }
}

// ── Detail popup ──────────────────────────────────────────────────────────────
fun PembelianViewModel.openDetail(item: BeliHeadModel) {
    scope.launch {
        val details = try {
            // A failed detail read is treated as no details rather than as an error.
            localBeliRepository.getBeliDetails(item.noTrx ?: "")
        } catch (e: Exception) {
            null
        }
        // The map key prefers the id and falls back to noTrx; a later open replaces the earlier
        // entry with the same key.
        val key = if (item.id.isNotBlank()) item.id else item.noTrx ?: ""
        state = state.copy(
            historyDetails = state.historyDetails + (key to (details ?: emptyList())),
            isHistoryDetailOpen = true, detailItem = item,
        )
    }
}

fun PembelianViewModel.closeDetail() {
    // Only the popup flag is cleared; historyDetails and detailItem keep their values.
    state = state.copy(isHistoryDetailOpen = false)
}

// ── Edit purchase history ────────────────────────────────────────────────────
fun PembelianViewModel.editHistory(item: BeliHeadModel) {
    // The launch sits inside the authorized action, so when authorization is deferred nothing
    // loads until pendingAuthAction is run.
    checkAuthorization { scope.launch { applyHistory(item) } }
}

private suspend fun PembelianViewModel.applyHistory(item: BeliHeadModel) {
    state = state.copy(isLoading = true)
    try {
        // A failed detail read gives an empty cart instead of going to the outer error branch.
        val details = try {
            localBeliRepository.getBeliDetails(item.noTrx ?: "")
        } catch (_: Exception) { emptyList() }

        // The chosen purchase becomes the current header and cart, so a later saveTransaction
        // reuses its noTrx.
        state = state.copy(
            isHistoryView = false, isLoading = false,
            beliHead = item, cartItems = details,
        )
    } catch (e: Exception) {
        state = state.copy(
            isLoading     = false,
            toastMessage  = "Gagal memuat transaksi: ${e.message}", toastLevel = ToastLevel.Danger,
        )
    }
}

// ── Delete / Undelete purchase ───────────────────────────────────────────────
fun PembelianViewModel.deleteHistory(item: BeliHeadModel) {
    checkAuthorization {
        // isSaving is set synchronously when the authorized action runs, before the coroutine
        // starts.
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                try {
                    beliRepository.deleteTransaction(item.noTrx ?: "")
                    
                    // The refresh is only launched here, so it may finish after the finally block
                    // has cleared isSaving.
                    state = state.copy(
                        toastMessage = "Transaksi berhasil dihapus",
                        toastLevel   = ToastLevel.Success,
                    )
                    
                    // Refresh data
                    loadHistory()
                    
                } catch (e: Exception) {
                    // Failures are printed with the transaction number and also shown to the user.
                    println("Exception saat menghapus transaksi pembelian: ${e.message}, NoTrx=${item.noTrx}")
                    state = state.copy(
                        toastMessage = "Gagal menghapus: ${e.message}", 
                        toastLevel = ToastLevel.Danger
                    )
                }
            } finally {
                // The outer finally clears isSaving whether the delete succeeded or failed.
                state = state.copy(isSaving = false)
            }
        }
    }
}

/**
 * Same flow as deleteHistory, calling undeleteTransaction instead, with a restore message and
 * without the console log.
 */
fun PembelianViewModel.undeleteHistory(item: BeliHeadModel) {
    checkAuthorization {
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                try {
                    beliRepository.undeleteTransaction(item.noTrx ?: "")
                    state = state.copy(
                        toastMessage = "Transaksi berhasil dipulihkan",
                        toastLevel = ToastLevel.Success
                    )
                    loadHistory()
                } catch (e: Exception) {
                    state = state.copy(
                        toastMessage = "Gagal memulihkan: ${e.message}",
                        toastLevel = ToastLevel.Danger
                    )
                }
            } finally {
                state = state.copy(isSaving = false)
            }
        }
    }
}

// ── Authorization flow ───────────────────────────────────────────────────────
fun PembelianViewModel.checkAuthorization(action: () -> Unit) {
    val hakAkses = sessionManager.currentHakAkses
    // A null hakAkses makes the comparison false, so the action is deferred rather than run.
    if (hakAkses?.hasPermission("Editing") == true) {
        action()
    } else {
        // Keep the action until an authorized user confirms
        pendingAuthAction = action
        
        // Eligible users are those whose level belongs to any role with "Editing"; a null level is
        // compared as an empty string.
        scope.launch {
            val allUsers    = userRepository.getAllUsers()
            val allHakAkses = hakAksesRepository.getAllHakAkses()
            val authorizedLevels = allHakAkses
                .filter { it.hasPermission("Editing") }
                .map { it.level }
            val authUsers = allUsers.filter { (it.level ?: "") in authorizedLevels }

            // authState is copied with positional arguments, so they follow its parameter order;
            // the eligible users are rebuilt as UserEntity values with 0 as the last argument.
            state = state.copy(
                authState = state.authState.copy(
                    true,
                    authUsers.map { UserEntity(it.id, it.userId, it.userName, it.password, it.level, it.rowVersion, it.isDeleted, 0) },
                    null,
                    "",
                    null,
                ),
            )
        }
    }
}
