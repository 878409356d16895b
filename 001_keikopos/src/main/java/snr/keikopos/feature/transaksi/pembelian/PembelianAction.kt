/*
 * Drives a purchase-entry screen by updating the view model's immutable `state` through `copy`. An
 * item code is looked up and loads the item into the input fields. The chosen unit sets a
 * conversion factor, and `addItem` either adds the line to the cart or first opens a price-update
 * modal when the entered cost differs from the stored cost. The modal's outcomes queue item price
 * changes as pending payload or skip them; each outcome then adds the line or only resets input.
 * Cart lines store quantity and cost in base units and are converted back to the line's unit for
 * editing.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils

  /**
   * Uses the explicit `kode`, otherwise the typed input; a blank code returns without touching
   * state. The lookup runs inside `scope`, so its state changes happen after this function
   * returns.
   */
  fun PembelianViewModel.checkBarang(kode: String? = null) {
    val searchKode = kode ?: state.inputKodeBrg
    if (searchKode.isBlank()) return
    scope.launch {
    try {
    val barang = barangRepository.getBarangByKode(searchKode)
    if (barang != null) {
    // A null price list counts as empty, which also sends focus to Qty instead of Satuan.
    val multi = barang.multiPrices ?: emptyList()

    // Starts each item in its base unit with conversion 1.0 and quantity 1. `initialHPP` and
    // `inputHPP` both take the stored cost, so `addItem` sees no price change until the user edits
    // it.
    state = state.copy(
    selectedBarang = barang,
    listMultiPrice = multi,
    satuan2 = barang.satuan,
    konversi = 1.0,
    inputQty = 1.0,
    inputDiscount = 0.0,
    initialHPP = barang.hpp ?: 0.0,
    inputHPP = barang.hpp ?: 0.0,
    inputKodeBrg = barang.kode, // Set barcode/kode di kolom input
    focusTarget = if (multi.isNotEmpty()) PembelianState.FocusTarget.Satuan else PembelianState.FocusTarget.Qty
    )
    } else {
    state = state.copy(
    toastMessage = "Barang tidak ditemukan",
    toastLevel = ToastLevel.Warning,
    showAddBarangModal = true,
    notFoundKode = searchKode // Simpan kode untuk ditawarkan daftarkan
    )
    }
    } catch (e: Exception) {
    // Any lookup exception becomes a Danger toast, and the other input fields are left as they
    // were.
    state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
    }
    }
    }

    fun PembelianViewModel.openFindBarang() {
    state = state.copy(showFindBarangModal = true)
    }

    fun PembelianViewModel.closeFindBarang() {
    state = state.copy(showFindBarangModal = false)
    }

    fun PembelianViewModel.openFindSupplier() {
    state = state.copy(showFindSupplierModal = true)
    }

    fun PembelianViewModel.closeFindSupplier() {
    state = state.copy(showFindSupplierModal = false)
    }

    /**
     * Clears `notFoundKode`, so a manually opened modal carries no code, unlike the not-found path
     * in `checkBarang`.
     */
    fun PembelianViewModel.openAddBarang() {
    state = state.copy(showAddBarangModal = true, notFoundKode = null)
    }

    fun PembelianViewModel.closeAddBarang() {
    state = state.copy(showAddBarangModal = false, notFoundKode = null)
    }

    fun PembelianViewModel.onSupplierSelected(supplier: SupplierModel) {
    state = state.copy(
    beliHead = state.beliHead.copy(kodeSupplier = supplier.kode, supplier = supplier.nama),
    showFindSupplierModal = false
    )
    updateFocusTarget(PembelianState.FocusTarget.Barcode)
    }


    /**
     * Closes the search modal, then runs the chosen code through the same lookup as a scanned
     * code.
     */
    fun PembelianViewModel.onBarangSelected(barang: v_BarangModel) {
    state = state.copy(showFindBarangModal = false)
    checkBarang(kode = barang.kode)
    }

    /**
     * Cost is shown per selected unit. With a base cost of 1000 and a box entry with qty 12,
     * `inputHPP` becomes 12000. A unit missing from `listMultiPrice` leaves state unchanged, and
     * choosing the base unit restores conversion 1.0.
     */
    fun PembelianViewModel.onSatuanChange(satuan: String) {
    val barang = state.selectedBarang ?: return
    if (satuan != barang.satuan) {
    val mp = state.listMultiPrice.find { it.satuan == satuan }
    if (mp != null) {
    val conv = mp.qty ?: 1.0
    state = state.copy(
    satuan2 = satuan,
    konversi = conv,
    inputHPP = (barang.hpp ?: 0.0) * conv
    )
    }
    } else {
    state = state.copy(
    satuan2 = satuan,
    konversi = 1.0,
    inputHPP = barang.hpp ?: 0.0
    )
    }
    }

    fun PembelianViewModel.onQtyChange(value: Double) {
    state = state.copy(inputQty = value)
    }

    fun PembelianViewModel.onHPPChange(value: Double) {
    state = state.copy(inputHPP = value)
    }

    fun PembelianViewModel.onDiscountChange(value: Double) {
    state = state.copy(inputDiscount = value)
    }

    /**
     * Header-level amounts are written into `beliHead`, while per-line inputs stay as top-level
     * fields.
     */
    fun PembelianViewModel.onDiscAkhirChange(value: Double) {
    state = state.copy(beliHead = state.beliHead.copy(discAkhir = value))
    }

    fun PembelianViewModel.onTunaiChange(value: Double) {
    state = state.copy(beliHead = state.beliHead.copy(tunai = value))
    }

    fun PembelianViewModel.onNonTunaiChange(value: Double) {
    state = state.copy(beliHead = state.beliHead.copy(nonTunai = value))
    }

    fun PembelianViewModel.onJatuhTempoDaysChange(value: Int) {
    state = state.copy(
    inputJatuhTempoDays = value,
    )
    }

    /**
     * Price changes are appended to pending lists in state; no repository write happens here.
     * `wasEditing` is read before launching because both branches clear the flag before `finally`
     * chooses the next step.
     */
    fun PembelianViewModel.executeUpdateBarang(hargaUtama: Double, multiPriceList: List<BarangMultiPriceModel>) {
    val barang = state.selectedBarang ?: return
    val wasEditing = state.isEditingPriceUpdate
    scope.launch {
    // Cost is converted back to the base unit: 12000 entered for a unit of 12 stores 1000.
    try {
    // Buat objek BarangModel baru dengan harga dari Modal
    val updatedBarang = barang.copy(
    hpp = state.inputHPP / state.konversi, // Kembalikan ke Base Unit
    harga = hargaUtama,
    lastModified = DateTimeUtils.getCurrentDateTimeString()
    )

    // Tambahkan ke LIST pending
    val currentPendingBarang = state.pendingBarangUpdates + updatedBarang
    // Entries with a null price are dropped. Both lists are only appended to, so an earlier
    // pending entry for the same item stays in the list.
    val currentPendingMulti = state.pendingBarangMultiPriceUpdates + multiPriceList.filter { it.harga != null }

    state = state.copy(
    showPriceUpdateModal = false,
    isEditingPriceUpdate = false,
    pendingBarangUpdates = currentPendingBarang,
    pendingBarangMultiPriceUpdates = currentPendingMulti,
    toastMessage = "Perubahan harga disimpan ke payload transaksi",
    toastLevel = ToastLevel.Info
    )
    } catch (e: Exception) {
    // On failure the modal closes without queuing anything, and `finally` still continues the
    // flow.
    state = state.copy(
    showPriceUpdateModal = false,
    isEditingPriceUpdate = false,
    toastMessage = "Error update harga: ${e.message}",
    toastLevel = ToastLevel.Danger
    )
    } finally {
    // Selalu panggil salah satu fungsi untuk melanjutkan flow normal
    if (!wasEditing) addItemToCart() else resetInput()
    }
    }
    }

    /**
     * Compares the cost per base unit with the loaded cost using exact Double equality. For
     * example, 12500 for a unit of 12 gives about 1041.67, which is not 1000, so the modal opens
     * and the cart add waits until `executeUpdateBarang`, `addWithoutUpdate` or
     * `closePriceUpdateModal` continues it.
     */
    fun PembelianViewModel.addItem() {
    val barang = state.selectedBarang ?: return
    val currentHPPPerUnit = state.inputHPP / state.konversi

    if (currentHPPPerUnit != state.initialHPP) {
    state = state.copy(
    showPriceUpdateModal = true,
    pendingHarga = barang.harga ?: 0.0
    )
    return
    }

    addItemToCart()
    }

    /**
     * Continues without queuing a price change. In the edit flow the cart line is already saved,
     * so only the input is reset.
     */
    fun PembelianViewModel.addWithoutUpdate() {
    val wasEditing = state.isEditingPriceUpdate
    state = state.copy(showPriceUpdateModal = false, isEditingPriceUpdate = false)
    if (!wasEditing) addItemToCart() else resetInput()
    }

    /**
     * Lines merge only when both the item code and the unit match; the same item in another unit
     * becomes a separate line.
     */
    fun PembelianViewModel.addItemToCart() {
    val barang = state.selectedBarang ?: return
    val existingIndex = state.cartItems.indexOfFirst {
    it.kodeBarang == barang.kode && it.satuan2 == state.satuan2
    }

    if (existingIndex != -1) {
    val existingItem = state.cartItems[existingIndex]
    // Cart qty and hpp are kept in base units: 2 boxes of 12 add 24 to qty. The line takes the
    // entered price; subTotal is recomputed from it, the merged qty and the summed discounts.
    val updatedItem = existingItem.copy(
    qty = (existingItem.qty ?: 0.0) + (state.inputQty * state.konversi),
    hpp = state.inputHPP / state.konversi,
    subDiscount = (existingItem.subDiscount ?: 0.0) + state.inputDiscount,
    subTotal = ((state.inputHPP / state.konversi) * ((existingItem.qty ?: 0.0) + (state.inputQty * state.konversi))) -
    ((existingItem.subDiscount ?: 0.0) + state.inputDiscount)
    )
    // Replaces just the merged line, keeping the other lines and their order.
    state = state.copy(
    cartItems = state.cartItems.mapIndexed { index, detail -> if (index == existingIndex) updatedItem else detail }
    )
    } else {
    // The id joins the session id and transaction number, so it is the same for every line of one
    // transaction; `noUrut` is the next position. The subtotal uses the entered unit: 12000 × 2 −
    // 500 = 23500, the same as 1000 × 24 − 500.
    val newItem = BeliDetailModel(
    id = (sessionManager.id ?: "") + (state.beliHead.noTrx ?: ""),
    noTrx = state.beliHead.noTrx,
    noUrut = state.cartItems.size + 1,
    trxDate = DateTimeUtils.getCurrentDateTimeString(),
    kodeBarang = barang.kode,
    namaBarang = barang.nama,
    hpp = state.inputHPP / state.konversi,
    qty = state.inputQty * state.konversi,
    satuan1 = barang.satuan,
    satuan2 = state.satuan2,
    konversi = state.konversi,
    subDiscount = state.inputDiscount,
    subTotal = (state.inputHPP * state.inputQty) - state.inputDiscount,
    lokasi = state.selectedLokasi
    )
    state = state.copy(cartItems = state.cartItems + newItem)
    }

    resetInput()
    // Returns focus to the barcode field for the next scan.
    updateFocusTarget(PembelianState.FocusTarget.Barcode)
    }

    /**
     * Closing the modal behaves like `addWithoutUpdate`.
     */
    fun PembelianViewModel.closePriceUpdateModal() {
    val wasEditing = state.isEditingPriceUpdate
    state = state.copy(showPriceUpdateModal = false, isEditingPriceUpdate = false)
    if (!wasEditing) addItemToCart() else resetInput()
    }

    fun PembelianViewModel.removeItem(index: Int) {
    // Builds a new list without that line, and the remaining lines keep their `noUrut`.
    val newList = state.cartItems.toMutableList().apply { removeAt(index) }
    state = state.copy(cartItems = newList)
    }

    /**
     * An out-of-range index does nothing. The item is reloaded to rebuild its unit choices, which
     * replace `listMultiPrice`, the same list that `onSatuanChange` and `saveEditItem` search.
     */
    fun PembelianViewModel.openEditItem(index: Int) {
    if (index !in state.cartItems.indices) return
    val item = state.cartItems[index]
    scope.launch {
    // A null item code is looked up as an empty string.
    val barangRaw = barangRepository.getBarangByKode(item.kodeBarang ?: "")
    val mp = (barangRaw?.multiPrices ?: emptyList()).toMutableList()

    // Tambahkan opsi base unit (satuan utama barang) di paling atas
    if (barangRaw != null) {
    val baseSatuan = barangRaw.satuan ?: ""
    // Inserts the base unit at the top with qty 1.0, so it can be reselected with conversion 1.0.
    if (baseSatuan.isNotBlank() && mp.none { it.satuan == baseSatuan }) {
    mp.add(0, BarangMultiPriceModel(
    id      = "BASE-${item.kodeBarang}",
    satuan  = baseSatuan,
    kode    = item.kodeBarang ?: "",
    qty     = 1.0,
    harga   = barangRaw.harga,
    modal   = barangRaw.hpp,
    barcode = ""
    ))
    }
    }

    // Hitung nilai tampil dalam satuan item (satuan2)
    val uConv = item.konversi ?: 1.0
    // Converts the stored base values back to the line's unit: qty 24 with conversion 12 shows 2,
    // and cost 1000 shows 12000.
    val qtyInUnit = (item.qty ?: 0.0) / uConv
    val hppInUnit = (item.hpp ?: 0.0) * uConv

    // Whole numbers drop the ".0", so 2.0 shows as "2" while 2.5 stays "2.5". The discount field
    // is truncated to a whole number, so 500.75 shows as "500".
    val qtyStr = if (qtyInUnit % 1.0 == 0.0) qtyInUnit.toLong().toString() else qtyInUnit.toString()
    val hppStr = if (hppInUnit == hppInUnit.toLong().toDouble()) hppInUnit.toLong().toString() else hppInUnit.toString()

    state = state.copy(
    showEditItemModal    = true,
    editItemIndex        = index,
    editQtyInput         = qtyStr,
    editHPPInput         = hppStr,
    editDiscountInput    = (item.subDiscount ?: 0.0).toLong().toString(),
    editSatuanInput      = item.satuan2 ?: "",
    editLokasiInput      = item.lokasi ?: "",
    listMultiPrice       = mp
    )
    }
    }

    fun PembelianViewModel.saveEditItem() {
    val idx = state.editItemIndex
    if (idx !in state.cartItems.indices) {
    closeEditItem()
    return
    }

    val qtyAtUnit = toDoubleLocale(state.editQtyInput)
    val hppAtUnit = toDoubleLocale(state.editHPPInput)
    val disc = toDoubleLocale(state.editDiscountInput)

    val updatedList = state.cartItems.toMutableList()
    val item = updatedList[idx]

    // Lookup multi-price entry yang dipilih untuk dapat nilai konversi
    val mp = state.listMultiPrice.find { it.satuan == state.editSatuanInput }
    // Conversion comes from the chosen unit's entry, otherwise the line's previous conversion,
    // otherwise 1.0.
    val conv = mp?.qty ?: item.konversi ?: 1.0

    // Hitung nilai base-unit untuk disimpan ke model
    val qtyInBase = qtyAtUnit * conv
    val hppInBase = hppAtUnit / conv
    // The subtotal is computed in the chosen unit, as in a newly added line.
    val newSubTotal = (hppAtUnit * qtyAtUnit) - disc

    updatedList[idx] = item.copy(
    qty      = qtyInBase,
    hpp      = hppInBase,
    subDiscount = disc,
    subTotal = newSubTotal,
    satuan2  = state.editSatuanInput,
    konversi = conv,
    lokasi   = state.editLokasiInput
    )

    state = state.copy(
    cartItems = updatedList,
    showEditItemModal = false,
    editItemIndex = -1
    )
    resetInput()

    scope.launch {
    // `item` is the pre-edit copy, so this is the old cost per base unit.
    val currentHppPerBase = item.hpp ?: 0.0
    val newHppPerBase = hppAtUnit / conv
    // A cost change above 0.001 per base unit reloads the item. If no item is selected, it opens
    // the price modal in editing mode, so the modal's outcome only resets input instead of adding
    // the line again.
    if (Math.abs(newHppPerBase - currentHppPerBase) > 0.001) {
    val barangRaw = barangRepository.getBarangByKode(item.kodeBarang ?: "")
    if (barangRaw != null && state.selectedBarang == null) {
    state = state.copy(
    selectedBarang       = barangRaw,
    konversi             = conv,
    inputHPP             = hppAtUnit,
    initialHPP           = barangRaw.hpp ?: 0.0,
    pendingHarga         = barangRaw.harga ?: 0.0,
    showPriceUpdateModal = true,
    isEditingPriceUpdate = true
    )
    }
    }
    }
    }

    fun PembelianViewModel.removeCartItem(index: Int) {
    // An out-of-range index is ignored here.
    if (index !in state.cartItems.indices) return
    val updatedList = state.cartItems.toMutableList()
    updatedList.removeAt(index)
    state = state.copy(cartItems = updatedList)
    }

    fun PembelianViewModel.resetBarcodeAfterSave() {
    // Only clears `shouldResetBarcode`; none of these functions set it to true.
    state = state.copy(shouldResetBarcode = false)
    }
