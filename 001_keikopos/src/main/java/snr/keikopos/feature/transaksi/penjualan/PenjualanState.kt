package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.util.DateFilter

/** The tabs of the sales screen, with the text each tab shows. */
enum class PenjualanTab(val label: String) {
    TRANSACTION("Transaksi"),
    PENDING("Pending"),
    HISTORY("Riwayat")
}

/**
 * The item entry row: the typed kode and qty (text). newTransaction resets it, its lokasi back to
 * lokasiDefault; new cart lines take their lokasi from PenjualanState.lokasiInput, the picker.
 */
data class CartItemInput(val kode: String = "", val qty: String = "1", val lokasi: String = "")

/** The history search categories; "Semua" narrows nothing beyond the repository's search. */
internal val HISTORY_SEARCH_CATEGORIES = listOf("Semua", "No. Transaksi", "Pelanggan")

/**
 * Everything the sales screen shows. Typed amounts are kept as text (read with toDoubleLocale);
 * cart lines hold qty and harga in base units.
 */
data class PenjualanState(
    // Transaction
    val noTrx: String = "",
    val isLoading: Boolean = false,
    val activeTab: PenjualanTab = PenjualanTab.TRANSACTION,
    val focusTarget: FocusTarget = FocusTarget.Kode,
    val isPending: Boolean = false,
    val isEditing: Boolean = false,

    // Entry toggles and panels, read from sessionManager
    val autoQty: Boolean = true,
    val autoDisc: Boolean = false,
    val manualPrice: Boolean = false,
    val isCustomerInfoExpanded: Boolean = true,
    val isPpobExpanded: Boolean = false,

    // Item entry
    val ket: String = "",
    val kodemErr: Boolean = false,
    val addItem: CartItemInput = CartItemInput(),
    val lokasi: List<String> = emptyList(),
    val lokasiInput: String? = null,
    val lokasiDefault: String = "",

    // Cart
    val cartItems: List<JualDetailModel> = emptyList(),
    val selectedCartIndex: Int? = null,
    val calculationHistory: List<String> = emptyList(),
    val showCalcHistory: Boolean = false,
    val isRefreshingStock: Boolean = false,
    val skipNextPriceTypeUpdate: Boolean = false,

    // Customer
    val customerKode: String = "000",
    val customerNama: String = "UMUM",
    val customerModel: CustomerModel? = null,
    val customerPoint: Double = 0.0,
    val customerDiscount: Double = 0.0,
    val customerList: List<CustomerModel> = emptyList(),
    val customerSearchQuery: String = "",
    val showCustomerModal: Boolean = false,
    val showAddCustomerDialog: Boolean = false,
    val addCustomerInput: CustomerModel = CustomerModel(kode = "", nama = ""),

    // PPOB: (tipe, display name) pairs
    val ppobTypes: List<Pair<String, String>> = emptyList(),
    val selectedPpobProvider: String = "",
    val selectedPpobProviderCode: String = "",
    val ppobNominal: String = "0",
    val activeMopulProduct: String? = null,
    val isPrepaidAddMode: Boolean = false,
    val isPpobAddMode: Boolean = false,

    // Payment
    val edcOptions: List<String> = emptyList(),
    val selectedEdc: String = "",
    val cashInput: String = "",
    val cardInput: String = "",
    val pointPayInput: String = "",
    val kredit: String = "0",
    val voucher: String = "0",
    val isComplimentary: Boolean = false,
    val usePoints: Boolean = false,
    val isSplitPayment: Boolean = false,
    val discAkhirInput: String = "",
    val discPercentAkhir: String = "0",
    val isDiscInPercent: Boolean = false,
    val validationError: Boolean = false,
    val showPaymentDialog: Boolean = false,

    // Saving
    val isSaving: Boolean = false,
    val isProcessing: Boolean = false,
    val pendingSaveAndPrint: Boolean = false,
    val showPendingSaveDialog: Boolean = false,
    val showSuccessDialog: Boolean = false,
    val successChange: Double? = null,
    val showTimeoutDialog: Boolean = false,
    val showUpgradeDialog: Boolean = false,
    val showItemNameUpgradeDialog: String? = null,

    // History and pending lists; historyDetails is keyed by head id
    val historyList: List<JualHeadModel> = emptyList(),
    val pendingList: List<JualHeadModel> = emptyList(),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(),
    val expandedHistoryId: String? = null,
    val isHistoryLoading: Boolean = false,
    val historyDateFilter: String = DateFilter.TODAY.label,
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val historySearchQuery: String = "",
    val historySearchCategory: String = HISTORY_SEARCH_CATEGORIES.first(),
    val showCancelHistory: Boolean = false,

    // Void (delete) of a history sale
    val showVoidReasonDialog: Boolean = false,
    val voidReason: String = "",
    val voidNoTrx: String? = null,
    val showSupervisorPinDialog: Boolean = false,
    val supervisorPin: String = "",
    val supervisorPinError: String? = null,

    // Toast: every level goes through error (see notify)
    val error: String? = null,
    val errorLevel: ToastLevel = ToastLevel.Info
) {
    enum class FocusTarget { Kode }

    /** Sum of the cart lines (each already net of its line discount). */
    val subtotal: Double get() = cartItems.sumOf { it.subTotal ?: 0.0 }

    /** The end discount: an amount taken off the whole sale. */
    val discAkhir: Double get() = toDoubleLocale(discAkhirInput)

    val grandTotal: Double get() = subtotal - discAkhir

    /** Cash, card and points paid minus grandTotal; below zero means underpaid. */
    val kembali: Double
        get() = toDoubleLocale(cashInput) + toDoubleLocale(cardInput) + toDoubleLocale(pointPayInput) - grandTotal

    /**
     * The history rows the screen lists, each with its index in historyList (the index the
     * history callbacks take). Deleted sales are listed only with showCancelHistory.
     */
    val visibleHistory: List<IndexedValue<JualHeadModel>>
        get() {
            val query = historySearchQuery.trim()
            return historyList.withIndex().filter { (_, item) ->
                (showCancelHistory || !item.isDeleted) && when (historySearchCategory) {
                    "No. Transaksi" -> item.noTrx.contains(query, ignoreCase = true)
                    "Pelanggan" -> (item.namaCustomer ?: "").contains(query, ignoreCase = true)
                    else -> true
                }
            }
        }
}
