/*
 * Extension functions on PenjualanViewModel that run a sale from start to finish: loading
 * reference data, resetting the form, listing history and pending sales, restoring a saved sale,
 * saving, and printing receipts. Every change replaces the immutable `state` with a `copy`, and
 * repository work runs in coroutines launched on `scope`, some of them switching to
 * Dispatchers.Main before writing state. A save goes from savePendingTransaction, which checks the
 * cart and the payment, or from confirmPendingSave, into executeSaveTransaction. That function
 * builds the header and line rows from state before it launches, then saves, updates customer
 * points, starts postSaveUpdate, prints and opens the drawer. clear cancels `scope`, which stops
 * the work these functions launched.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.math.floor
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptItem
import snr.keikopos.models.toModel
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * Gathers EDC banks, location codes, PPOB types and a new transaction number, then writes them to
 * state in one copy. If any step throws, the error is printed, loading is cleared and
 * newTransaction resets the form, which generates the number again.
 */
fun PenjualanViewModel.loadInitialData() {
    scope.launch {
        try {
            // A null bank becomes an empty string, so the list keeps one entry for each EDC row.
            val edcList = edcRepository.getEDCList().map { it.bank ?: "" }
            val rawLokasiList = lokasiRepository.getLokasiList()
                .map { it.kode }
            // With no stored locations the only choice is "TK", so the location list is never
            // empty.
            val lokasiList = if (rawLokasiList.isEmpty()) listOf("TK") else rawLokasiList
            val defaultLokasi = sessionManager.lokasi
            // The session location is used only if it is in the list. For example, with the list
            // [A, B] and session location C, A is chosen.
            val selectedLokasi = if (lokasiList.contains(defaultLokasi)) {
                defaultLokasi
            } else {
                lokasiList.firstOrNull() ?: "TK"
            }
            val priceList = DatabaseHelper.database.moPulPriceListDao().selectAllList()
                .map { it.toModel() }
            // PPOB types are deduplicated case-insensitively (keeping the first spelling), blank
            // and excluded types are dropped, and each is paired with its display name and sorted
            // by raw type. For example, ["Pulsa", "pulsa ", "PDAM", "Data"] gives Data then Pulsa.
            val excludedForPrepaid = listOf("pdam", "pbb", "finance", "internet", "tv")
            val ppobItems = priceList.map { it.tipe }
                .distinctBy { it.lowercase().trim() }
                .filter { it.isNotBlank() && it.lowercase().trim() !in excludedForPrepaid }
                .map { tipe -> tipe to getMopulDisplayName(tipe) }
                .sortedWith(compareBy<Pair<String, String>> { it.first }.thenBy { it.second })
            val nextNo = IdGenerator.generateTrxNo(TransactionType.PENJUALAN)
            // State is written on the main dispatcher so the UI sees one complete update.
            withContext(Dispatchers.Main) {
                state = state.copy(
                    customerKode = "000",
                    customerNama = "UMUM",
                    noTrx = nextNo,
                    edcOptions = edcList,
                    lokasi = lokasiList,
                    ppobTypes = ppobItems,
                    lokasiInput = selectedLokasi,
                    lokasiDefault = selectedLokasi,
                    discAkhirInput = "",
                    discPercentAkhir = "0",
                    showCancelHistory = sessionManager.showHistoryCancel,
                    activeTab = PenjualanTab.TRANSACTION,
                    isLoading = false,
                    // Focus on the Kode field
                    focusTarget = PenjualanState.FocusTarget.Kode
                )
            }
        } catch (e: Exception) {
            println("Error loadInitialData: ${e.message}")
            state = state.copy(isLoading = false)
            newTransaction()
        }
    }
}

/**
 * Clears the cart, customer (back to "000"/"UMUM"), payment, discount, calculator history and
 * every dialog flag, and sets a fresh number. Location options and lokasiDefault are kept, and the
 * add-item input starts at the default location. If number generation throws, state is left as it
 * was and a danger toast is shown.
 */
fun PenjualanViewModel.newTransaction() {
    scope.launch {
        try {
            val nextNo = IdGenerator.generateTrxNo(TransactionType.PENJUALAN)
            withContext(Dispatchers.Main) {
                state = state.copy(
                    cartItems = emptyList(),
                    selectedCartIndex = null,
                    customerKode = "000",
                    customerNama = "UMUM",
                    customerModel = null,
                    customerPoint = 0.0,
                    noTrx = nextNo,
                    isPending = false,
                    isEditing = false,
                    addItem = CartItemInput(lokasi = state.lokasiDefault),
                    kodeErr = false,
                    isPrepaidAddMode = false,
                    isPpobAddMode = false,
                    pointPayInput = "",
                    discAkhirInput = "",
                    discPercentAkhir = "0",
                    isDiscInPercent = false,
                    calculationHistory = emptyList(),
                    showCalcHistory = false,
                    showPaymentDialog = false,
                    showSuccessDialog = false,
                    cashInput = "",
                    cardInput = "",
                    isSplitPayment = false,
                    validationError = false,
                    showPendingSaveDialog = false,
                    showTimeoutDialog = false,
                    isRefreshingStock = false,
                    successChange = null,
                    skipNextPriceTypeUpdate = false,
                    // Focus on the Kode field
                    focusTarget = PenjualanState.FocusTarget.Kode
                )
            }
        } catch (e: Exception) {
            notify("Gagal generate nomor transaksi", ToastLevel.Danger)
        }
    }
}

fun PenjualanViewModel.loadTransactions() {
    // The loading flag is set before the coroutine starts so the UI shows loading at once. Cached
    // lines are dropped (and the open row closed), so expand and reprint read the stored lines again.
    state = state.copy(isHistoryLoading = true, historyDetails = emptyMap(), expandedHistoryId = null)
    // The date range comes from the filter label and today's date in the system time zone, and is
    // fixed before the coroutine starts. The search query is read later, inside it.
    val tz = TimeZone.currentSystemDefault()
    val today = Clock.System.now().toLocalDateTime(tz).date
    val filter = mapLabelToDateFilter(state.historyDateFilter)
    val range = resolveDateRange(
        filter,
        today,
        state.historyStartDate,
        state.historyEndDate
    )
    scope.launch {
        try {
            // Takes only the first page of at most 50 sales in the range. Pending sales use the
            // same query but no date range, and null results become empty lists.
            val result = localJualRepository.getRecentSales(
                1,
                50,
                state.historySearchQuery,
                range.from,
                range.to
            )
            val pendingItems = localJualRepository.getPendingSales(state.historySearchQuery)
            state = state.copy(
                isHistoryLoading = false,
                historyList = result?.items ?: emptyList(),
                pendingList = pendingItems ?: emptyList()
            )
        } catch (e: Exception) {
            state = state.copy(
                isHistoryLoading = false,
                error = "Gagal memuat riwayat: ${e.message}",
                errorLevel = ToastLevel.Danger
            )
        }
    }
}

/**
 * Restores a pending sale into the form by its id: its header fills customer and payment fields,
 * and its lines replace the cart. Split payment turns on when the non-cash amount is above zero. A
 * missing header gives a toast and leaves state unchanged.
 */
fun PenjualanViewModel.loadPendingFromServer(item: JualHeadModel) {
    val id = item.id
    scope.launch {
        try {
            val result = localJualRepository.getPendingLoad(id)
            if (result?.head != null) {
                val head = result.head!!
                val details = result.details ?: emptyList()
                state = state.copy(
                    noTrx = head.noTrx,
                    customerKode = head.customer ?: "",
                    customerNama = head.namaCustomer ?: "",
                    cartItems = details,
                    showPendingSaveDialog = false,
                    isSplitPayment = (head.nonTunai ?: 0.0) > 0.0,
                    cashInput = formatInputNumber(head.tunai ?: 0.0),
                    cardInput = formatInputNumber(head.nonTunai ?: 0.0),
                    discAkhirInput = formatInputNumber(head.discAkhir ?: 0.0),
                    focusTarget = PenjualanState.FocusTarget.Kode
                )
            } else {
                notify("Gagal memuat data pending", ToastLevel.Danger)
            }
        } catch (e: Exception) {
            notify("Error: ${e.message}", ToastLevel.Danger)
        }
    }
}

/**
 * Loads the stored lines of a finished sale by its transaction number into the cart, and copies
 * customer and payment values from the given header row, with isPending set to false.
 */
fun PenjualanViewModel.loadHistoryDetails(item: JualHeadModel) {
    scope.launch {
        try {
            val details = localJualRepository.getJualDetails(item.noTrx)
            state = state.copy(
                cartItems = details,
                customerKode = item.customer ?: "",
                customerNama = item.namaCustomer ?: "",
                noTrx = item.noTrx,
                isPending = false,
                isSplitPayment = (item.nonTunai ?: 0.0) > 0.0,
                cashInput = formatInputNumber(item.tunai ?: 0.0),
                cardInput = formatInputNumber(item.nonTunai ?: 0.0),
                discAkhirInput = formatInputNumber(item.discAkhir ?: 0.0),
                focusTarget = PenjualanState.FocusTarget.Kode
            )
        } catch (e: Exception) {
            notify("Gagal memuat detail transaksi: ${e.message}", ToastLevel.Danger)
        }
    }
}

/**
 * An index outside historyList returns silently. Lines come from the historyDetails cache; on a
 * miss the row is expanded in a coroutine and the cache is read again. If the id is still missing
 * after onHistoryExpand returns, the failure toast is shown.
 */
fun PenjualanViewModel.reprintHistory(index: Int) {
    val item = state.historyList.getOrNull(index) ?: return
    val details = state.historyDetails[item.id]

    if (details == null) {
        notify("Memuat detail untuk cetak ulang...", ToastLevel.Info)
        scope.launch {
            onHistoryExpand(item.id)
            val loadedDetails = state.historyDetails[item.id]
            if (loadedDetails != null) {
                printReceipt(
                    noTrx = item.noTrx,
                    customerNama = item.namaCustomer ?: "UMUM",
                    cartItems = loadedDetails,
                    subtotal = loadedDetails.sumOf { it.subTotal ?: 0.0 },
                    discAkhir = item.discAkhir ?: 0.0,
                    grandTotal = item.total ?: 0.0,
                    cash = item.tunai ?: 0.0,
                    card = item.nonTunai ?: 0.0,
                    kembali = item.kembali ?: 0.0,
                    user = item.userId ?: "",
                    isReprint = true
                )
            } else {
                notify("Gagal memuat detail transaksi", ToastLevel.Danger)
            }
        }
    } else {
        // The subtotal is the sum of the line subtotals, while discount, total, payments and
        // change come from the stored header.
        printReceipt(
            noTrx = item.noTrx,
            customerNama = item.namaCustomer ?: "UMUM",
            cartItems = details,
            subtotal = details.sumOf { it.subTotal ?: 0.0 },
            discAkhir = item.discAkhir ?: 0.0,
            grandTotal = item.total ?: 0.0,
            cash = item.tunai ?: 0.0,
            card = item.nonTunai ?: 0.0,
            kembali = item.kembali ?: 0.0,
            user = item.userId ?: "",
            isReprint = true
        )
    }
}

/**
 * Builds ReceiptData from session store details and the arguments. Each line is shown in its
 * selling unit: qty is divided by konversi and harga multiplied by it. For example, qty 24,
 * konversi 12 and harga 1000 print as qty 2 at 12000. The customer address comes from the current
 * state's customerModel, not from the arguments.
 */
fun PenjualanViewModel.printReceipt(
    noTrx: String, customerNama: String, cartItems: List<JualDetailModel>, subtotal: Double,
    discAkhir: Double, grandTotal: Double, cash: Double, card: Double, kembali: Double, user: String, isReprint: Boolean
) {
    // The due date is looked up in historyList by transaction number, so it is null for a sale not
    // in that list. A line counts as BKP only when bkp is 1; lines with bkp 0 or null add to
    // nonBkpTotal.
    val data = ReceiptData(
        storeName = sessionManager.storeName,
        storeAddress = sessionManager.storeAddress,
        storePhone = sessionManager.storePhone,
        storeNpwp = sessionManager.storeNpwp,
        noNota = noTrx,
        tanggal = receiptService.getCurrentDateTimeStr(),
        customerNama = customerNama,
        customerAlamat = state.customerModel?.alamat,
        items = cartItems.mapIndexed { index, detail ->
            ReceiptItem(
                no = index + 1,
                kode = detail.kodeBarang ?: "",
                nama = detail.namaBarang ?: "",
                qty = (detail.qty ?: 0.0) / (detail.konversi ?: 1.0),
                satuan = detail.satuan ?: "",
                harga = (detail.harga ?: 0.0) * (detail.konversi ?: 1.0),
                subTotal = detail.subTotal ?: 0.0,
                discount = detail.subDiscount ?: 0.0,
                lokasi = detail.lokasi,
                bkp = (detail.bkp ?: 0) == 1,
                konversi = detail.konversi ?: 1.0
            )
        },
        subTotal = subtotal,
        discAkhir = discAkhir,
        sumDiscount = cartItems.sumOf { it.subDiscount ?: 0.0 },
        nonBkpTotal = cartItems.filter { (it.bkp ?: 0) == 0 }.sumOf { it.subTotal ?: 0.0 },
        grandTotal = grandTotal,
        bayarCash = cash,
        bayarEdc = card,
        kembali = kembali,
        userName = user,
        isReprint = isReprint,
        tanggalJT = state.historyList.find { it.noTrx == noTrx }?.jTempo,
        printerFormat = sessionManager.printerFormat
    )
    
    receiptService.printReceipt(data)
    // Only a reprint shows a toast here; a new sale reports success through the success dialog
    // instead.
    if (isReprint) {
        notify("Mencetak ulang nota...", ToastLevel.Success)
    }
}

/** 
 * Opens the pending-save dialog, or validates the payment and saves the transaction.
 */
fun PenjualanViewModel.savePendingTransaction(isPending: Boolean = true, shouldPrint: Boolean = true) {
    // An empty cart stops both the pending and the final save.
    if (state.cartItems.isEmpty()) {
        notify("Keranjang masih kosong", ToastLevel.Warning)
        return
    }
    if (isPending) {
        openPendingSave()
    } else {
        // A negative kembali means the payment falls short, so the error flag is set and nothing
        // is saved.
        if (state.kembali < 0) {
            state = state.copy(
                validationError = true
            )
            return
        }
        executeSaveTransaction(isPending = false, shouldPrint = shouldPrint)
    }
}

/**
 * Saves as pending from the dialog without printing and without the kembali check.
 */
fun PenjualanViewModel.confirmPendingSave() {
    executeSaveTransaction(isPending = true, shouldPrint = false)
}

fun PenjualanViewModel.executeSaveTransaction(isPending: Boolean = false, shouldPrint: Boolean = true) {
    // The saving flag is set first, and every path through the coroutine clears it.
    state = state.copy(isSaving = true)
    
    // All values are taken from state now, before the launch, so edits made while saving do not
    // change the stored record.
    val trxId = state.noTrx
    val grandTotal = state.grandTotal
    val cash = toDoubleLocale(state.cashInput)
    val card = toDoubleLocale(state.cardInput)
    val pointPay = toDoubleLocale(state.pointPayInput)
    val totalBayar = cash + card + pointPay
    // The cash recorded is the grand total minus card and points, floored at zero, not the typed
    // cash. For example, total 100000, card 30000, points 5000 and cash typed 100000 give tunai
    // 65000 and totalBayar 135000.
    val tunai = (grandTotal - card - pointPay).coerceAtLeast(0.0)
    var pointsEarned = 0.0
    // Skip point if customer is UMUM, empty, or nonPoint
    val isNotUmum = state.customerKode != "000" && state.customerKode.isNotBlank() &&
        (state.customerModel?.nonPoint ?: 0) != 1
    if (isNotUmum) {
        val konversi = sessionManager.pointKonversi
        if (konversi > 0.0) {
            val eligibleSubTotal = state.cartItems
                .filter { (it.pointEnabled ?: 1) == 1 }
                .sumOf { it.subTotal ?: 0.0 }
            // Lines with pointEnabled null count as eligible, and the points are floored. For
            // example, an eligible 125000 with konversi 10000 earns 12 points.
            pointsEarned = floor(eligibleSubTotal / konversi)
        }
    }
    // id and noTrx both take the transaction number. bayar2 and change both hold the shortfall
    // when kembali is negative, and kembali itself is stored only when positive.
    val head = JualHeadModel(
        id = trxId,
        noTrx = trxId,
        tanggal = DateTimeUtils.getCurrentDateTimeString(),
        customer = state.customerKode,
        namaCustomer = state.customerNama,
        total = grandTotal,
        bayar = totalBayar,
        bayar2 = if (state.kembali < 0) -state.kembali else 0.0,
        change = if (state.kembali < 0) -state.kembali else 0.0,
        fullPayment = state.kembali >= 0,
        tunai = tunai,
        nonTunai = card,
        nonTunaiPoint = pointPay,
        point = pointsEarned,
        kembali = if (state.kembali > 0) state.kembali else 0.0,
        discAkhir = state.discAkhir,
        userId = sessionManager.userId
    )

    // The lines are keyed to the header as "trx-1", "trx-2" and so on, with a 1-based noUrut and
    // the header's date.
    val details = state.cartItems.mapIndexed { index, detail ->
        detail.copy(
            id = "$trxId-${index + 1}",
            idHd = trxId,
            tanggalHd = head.tanggal,
            noUrut = index + 1
        )
    }

    scope.launch {
        try {
            // The pending path only stores the sale and shows success: no points, printing or cash
            // drawer.
            if (isPending) {
                jualRepository.savePendingTransaction(head, details)
                withContext(Dispatchers.Main) {
                    state = state.copy(
                        isSaving = false,
                        showSuccessDialog = true,
                        successChange = state.kembali
                    )
                }
            } else {
                jualRepository.saveTransaction(head, details)
                
                // Update the customer's point balance
                if (isNotUmum) {
                    try {
                        val currentCust = customerRepository.getCustomerByKode(state.customerKode)
                        if (currentCust != null) {
                            // New balance = stored points (null as 0) + earned − spent. For
                            // example, 50 + 12 − 5 = 57.
                            val updatedPoints = (currentCust.point ?: 0.0) + pointsEarned - pointPay
                            val updatedCust = currentCust.copy(
                                point = updatedPoints
                            )
                            customerRepository.saveCustomer(updatedCust)
                        }
                    } catch (e: Exception) {
                        // A failed point update does not fail the sale
                    }
                }

                // postSaveUpdate runs in its own child coroutine, so printing and the drawer do
                // not wait for it.
                scope.launch {
                   postSaveUpdate() 
                }
                
                // The receipt uses the numbered line rows and tunai as the cash amount. Subtotal,
                // grand total and kembali are read from state at this moment, and discAkhir is
                // parsed from the input text.
                if (shouldPrint) {
                    printReceipt(
                        noTrx = head.noTrx, customerNama = state.customerNama, cartItems = details,
                        subtotal = state.subtotal, discAkhir = toDoubleLocale(state.discAkhirInput),
                        grandTotal = state.grandTotal, cash = tunai,
                        card = card, kembali = state.kembali,
                        user = sessionManager.userName ?: "", isReprint = false
                    )
                }
                
                // The drawer check is given the cash portion computed above.
                PeripheralManager.openCashDrawerIfConfigured(tunai, sessionManager)
                state = state.copy(
                    isSaving = false,
                    showSuccessDialog = true,
                    successChange = state.kembali
                )
            }
        } catch (e: Exception) {
            // A failure in saving, printing or the drawer clears the saving flag and shows the
            // message. A failed point update was already caught above and does not reach here.
            state = state.copy(isSaving = false, error = "Gagal menyimpan transaksi: ${e.message}", errorLevel = ToastLevel.Danger)
        }
    }
}

fun PenjualanViewModel.resetTransaction() {
    newTransaction()
}

/**
 * Clears the message after the UI shows it; errorLevel is left as it was.
 */
fun PenjualanViewModel.consumeToast() {
    state = state.copy(error = null)
}

fun PenjualanViewModel.clearUpgradeDialog() {
    state = state.copy(showUpgradeDialog = false, showItemNameUpgradeDialog = null)
}

fun PenjualanViewModel.clear() {
    // Cancels every coroutine launched from these functions, including saves still in progress.
    scope.cancel()
}

/**
 * All toast levels, even success and info, go through the error field.
 */
fun PenjualanViewModel.notify(message: String, level: ToastLevel) {
    state = state.copy(
        error = message, 
        errorLevel = level 
    )
}

fun PenjualanViewModel.parseNumber(value: String): Double {
    // Zero becomes 1.0, so a parsed value such as a quantity is never zero.
    return toDoubleLocale(value).takeIf { it != 0.0 } ?: 1.0
}

// Recalculates the line totals for a new quantity, without side effects
fun JualDetailModel.recalculate(newTotalQty: Double): JualDetailModel {
    val currentHarga = harga ?: 0.0
    val currentDisc = discount ?: 0.0
    // hpp is the line's total, so it goes back to the unit hpp first (a line without qty holds it).
    val currentHpp = (hpp ?: 0.0) / (qty?.takeIf { it != 0.0 } ?: 1.0)
    val newHpp = currentHpp * newTotalQty
    // The discount is a fixed amount for the line and does not scale with quantity. For example,
    // harga 5000, discount 1000 and hpp 9000 at qty 3, with a new qty of 4, give a unit hpp of
    // 3000, new hpp 12000 and subTotal 19000.
    val newSubTotal = (currentHarga * newTotalQty) - currentDisc
    return copy(
        qty = newTotalQty,
        hpp = newHpp,
        subTotal = newSubTotal,
        subDiscount = currentDisc
    )
}
