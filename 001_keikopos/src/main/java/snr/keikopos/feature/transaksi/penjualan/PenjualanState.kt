package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.util.DateFilter

/**
 * Tabs of the sales screen; label is the text shown for each.
 */
enum class PenjualanTab(val label: String) { TRANSACTION("Transaksi"), PENDING("Pending"), HISTORY("Riwayat") }

/**
 * A line being typed before it enters the cart; qty stays text and starts at "1".
 */
data class CartItemInput(val kode: String = "", val qty: String = "1", val lokasi: String = "")

/**
 * The values historySearchCategory is compared with in visibleHistory. "No. Transaksi" and
 * "Pelanggan" pick the field to search. "Semua" matches neither branch, so the search yields null,
 * `?.contains(...) != false` is true, and the search term filters nothing. A blank query matches
 * every row, since contains("") is true.
 */
internal val HISTORY_SEARCH_CATEGORIES = listOf("Semua", "No. Transaksi", "Pelanggan")

/**
 * Every inputs-as-text field reads as 0.0 while blank or invalid, so an empty payment field never
 * breaks the totals.
 */
data class PenjualanState(
    val noTrx: String = "", val isLoading: Boolean = false, val activeTab: PenjualanTab = PenjualanTab.TRANSACTION,
    val focusTarget: FocusTarget = FocusTarget.Kode, val isPending: Boolean = false, val isEditing: Boolean = false,
    val autoQty: Boolean = true, val autoDisc: Boolean = false, val manualPrice: Boolean = false,
    val isCustomerInfoExpanded: Boolean = true, val isPpobExpanded: Boolean = false, val ket: String = "",
    val kodeErr: Boolean = false, val addItem: CartItemInput = CartItemInput(),
    val lokasi: List<String> = emptyList(), val lokasiInput: String? = null, val lokasiDefault: String = "",
    val cartItems: List<JualDetailModel> = emptyList(), val selectedCartIndex: Int? = null,
    val calculationHistory: List<String> = emptyList(), val showCalcHistory: Boolean = false,
    val isRefreshingStock: Boolean = false, val skipNextPriceTypeUpdate: Boolean = false,
    val customerKode: String = "000", val customerNama: String = "UMUM", val customerModel: CustomerModel? = null,
    val customerPoint: Double = 0.0, val customerDiscount: Double = 0.0,
    val customerList: List<CustomerModel> = emptyList(), val customerSearchQuery: String = "",
    val showCustomerModal: Boolean = false, val showAddCustomerDialog: Boolean = false,
    val addCustomerInput: CustomerModel = CustomerModel(kode = "", nama = ""),
    val ppobTypes: List<Pair<String, String>> = emptyList(), val selectedPpobProvider: String = "",
    val selectedPpobProviderCode: String = "", val ppobNominal: String = "0", val activeMopulProduct: String? = null,
    val isPrepaidAddMode: Boolean = false, val isPpobAddMode: Boolean = false,
    val edcOptions: List<String> = emptyList(), val selectedEdc: String = "", val cashInput: String = "",
    val cardInput: String = "", val pointPayInput: String = "", val kredit: String = "0", val voucher: String = "0",
    val isComplimentary: Boolean = false, val usePoints: Boolean = false, val isSplitPayment: Boolean = false,
    val discAkhirInput: String = "", val discPercentAkhir: String = "0", val isDiscInPercent: Boolean = false,
    val validationError: Boolean = false, val showPaymentDialog: Boolean = false, val isSaving: Boolean = false,
    val isProcessing: Boolean = false, val pendingSaveAndPrint: Boolean = false,
    val showPendingSaveDialog: Boolean = false, val showSuccessDialog: Boolean = false,
    val successChange: Double? = null, val showTimeoutDialog: Boolean = false, val showUpgradeDialog: Boolean = false,
    val showItemNameUpgradeDialog: String? = null, val historyList: List<JualHeadModel> = emptyList(),
    val pendingList: List<JualHeadModel> = emptyList(),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(), val expandedHistoryId: String? = null,
    val isHistoryLoading: Boolean = false, val historyDateFilter: String = DateFilter.TODAY.label,
    val historyStartDate: String = "", val historyEndDate: String = "", val historySearchQuery: String = "",
    val historySearchCategory: String = "Semua", val showCancelHistory: Boolean = false,
    val voidReason: String = "", val voidNoTrx: String? = null, val showSupervisorPinDialog: Boolean = false,
    val supervisorPin: String = "", val supervisorPinError: String? = null, val error: String? = null,
    val errorLevel: ToastLevel = ToastLevel.Info
) {
    // Kode is the only focus target.
    enum class FocusTarget { Kode }

    // Cart lines with a null subTotal add 0.0.
    val subtotal: Double get() = cartItems.sumOf { it.subTotal ?: 0.0 }
    // Typed in Indonesian style: "5.000" gives 5000.0, "" gives 0.0.
    val discAkhir: Double get() = toDoubleLocale(discAkhirInput)
    // For example, subtotal 50000 and discAkhirInput "5.000" give 45000.
    val grandTotal: Double get() = subtotal - discAkhir

    // Cash, card and point payments minus grandTotal. Cash "50.000" against 45000 gives 5000, and
    // a negative result means the payments fall short.
    val kembali: Double
        get() = toDoubleLocale(cashInput) + toDoubleLocale(cardInput) + toDoubleLocale(pointPayInput) - grandTotal

    /** The listed history rows with their historyList index; deleted sales only with showCancelHistory. */
    val visibleHistory: List<IndexedValue<JualHeadModel>>
        get() = historyList.withIndex().filter { (_, item) ->
            (showCancelHistory || !item.isDeleted) && when (historySearchCategory) {
                "No. Transaksi" -> item.noTrx
                "Pelanggan" -> item.namaCustomer ?: ""
                else -> null
            }?.contains(historySearchQuery.trim(), ignoreCase = true) != false
        }
}
