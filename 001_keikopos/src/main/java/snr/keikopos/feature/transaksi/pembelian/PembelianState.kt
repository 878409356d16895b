/*
 * Describes everything the purchase screen shows as one immutable data class whose defaults form
 * an empty transaction, so each change is a copy with some fields replaced. The cart, entry
 * inputs, modals, pending price updates, item editing, history paging and toasts all sit side by
 * side. The totals are not stored: they are recomputed from cartItems and beliHead on every read,
 * so they always match the cart. The auth dialog's fields live in their own nested class, and the
 * payload class bundles what a save sends.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PageResult
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateFilter

/** Cart qty and hpp are per base unit; inputQty and inputHPP per satuan2 (konversi base units). */
data class PembelianState(
    val beliHead: BeliHeadModel = BeliHeadModel(), val cartItems: List<BeliDetailModel> = emptyList(),
    val listSupplier: List<SupplierModel> = emptyList(), val isSupplierInfoExpanded: Boolean = false,
    val listLokasi: List<LokasiModel> = emptyList(), val selectedLokasi: String = "TK", val inputJatuhTempoDays: Int = 0,
    val isSaving: Boolean = false, val isSavedSuccess: Boolean = false, val savedDetails: List<BeliDetailModel> = emptyList(),
    val inputKodeBrg: String = "", val selectedBarang: BarangModel? = null, val isItemSelected: Boolean = false,
    val suggestions: List<v_BarangModel> = emptyList(), val showSuggestions: Boolean = false,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(), val listSupplierPrice: List<BeliDetailModel> = emptyList(),
    val satuan2: String? = null, val konversi: Double = 1.0, val inputQty: Double = 1.0, val inputHPP: Double = 0.0,
    val inputDiscount: Double = 0.0, val initialHPP: Double = 0.0,
    val focusTarget: FocusTarget? = FocusTarget.None, val shouldResetBarcode: Boolean = false,
    val showFindBarangModal: Boolean = false, val showFindSupplierModal: Boolean = false,
    val showAddBarangModal: Boolean = false, val notFoundKode: String? = null,
    val showPriceUpdateModal: Boolean = false, val isEditingPriceUpdate: Boolean = false, val pendingHarga: Double = 0.0,
    val pendingBarangUpdates: List<BarangModel> = emptyList(),
    val pendingBarangMultiPriceUpdates: List<BarangMultiPriceModel> = emptyList(),
    val showEditItemModal: Boolean = false, val editItemIndex: Int = -1, val editQtyInput: String = "",
    val editHPPInput: String = "", val editDiscountInput: String = "", val editSatuanInput: String = "", val editLokasiInput: String = "",
    val isHistoryView: Boolean = false, val isLoading: Boolean = false, val searchTerm: String = "",
    val historyDateFilter: String = DateFilter.TODAY.label, val historyStartDate: String = "", val historyEndDate: String = "",
    val currentPage: Int = 1, val historyData: PageResult<BeliHeadModel>? = null,
    val historySumTotal: Double = 0.0, val historySumBayar: Double = 0.0, val historySumSisa: Double = 0.0,
    val historyDetails: Map<String, List<BeliDetailModel>> = emptyMap(),
    val isHistoryDetailOpen: Boolean = false, val detailItem: BeliHeadModel? = null,
    val authState: PembelianAuthState = PembelianAuthState(),
    val toastMessage: String? = null, val toastLevel: ToastLevel = ToastLevel.Info,
) {
    // Names the input that should take focus next. The field is nullable but defaults to None, so
    // a reader has to handle both null and None.
    enum class FocusTarget { None, Barcode, Satuan, Qty }
    // Sums hpp times qty over the cart, counting a missing hpp or qty as 0. Both are per base
    // unit, so their product is the line's gross value; for example, hpp 1000 and qty 3 give 3000.
    val subtotalAll get() = cartItems.sumOf { (it.hpp ?: 0.0) * (it.qty ?: 0.0) }
    // Adds each line's subDiscount as a ready amount, counting null as 0.
    val discountAll get() = cartItems.sumOf { it.subDiscount ?: 0.0 }
    // For example, a subtotal of 3000 with line discounts of 200 and a discAkhir of 300 gives
    // 2500; no floor is applied here.
    val grandTotal get() = subtotalAll - discountAll - (beliHead.discAkhir ?: 0.0)
    // The amount still owed after cash and non-cash payment, floored at 0. With a grandTotal of
    // 2500, a tunai of 2000 leaves 500, while a tunai of 3000 gives 0 rather than -500.
    val sisa get() = (grandTotal - (beliHead.tunai ?: 0.0) - (beliHead.nonTunai ?: 0.0)).coerceAtLeast(0.0)
}

/**
 * Keeps the authorization dialog's fields together; a default instance is a closed dialog with no
 * user chosen, an empty password and no error.
 */
data class PembelianAuthState(
    val isAuthOpen: Boolean = false, val authUsers: List<UserEntity> = emptyList(), val selectedAuthUser: UserEntity? = null,
    val authPasswordInput: String = "", val authError: String? = null,
)

/** saveTransaction's arguments; empty update lists are null. */
data class PembelianPayload(
    val header: BeliHeadModel, val details: List<BeliDetailModel>,
    val barangUpdates: List<BarangModel>?, val barangMultiPriceUpdates: List<BarangMultiPriceModel>?,
)
