/*
 * Holds the item master form's Compose state and the suspend actions that read and write it
 * through BarangRepository. The screen writes barang directly as fields change, while harga and
 * HPP stay as typed text until saveBarang parses them. show() is the one path that loads a model:
 * it refills both texts and checkedKode together. Each save or delete goes through write(), which
 * refreshes rows and sets the toast message and level that the screen displays. Unit edits change
 * only the in-memory barang until the next save.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.util.DateTimeUtils

/**
 * A null value gives an empty field instead of a formatted number.
 */
internal fun numText(d: Double?) = d?.let(::formatInputNumber) ?: ""

internal class BarangFormState(private val repository: BarangRepository) {
    val barang = mutableStateOf(BarangModel())
    var hargaText by mutableStateOf("")
    var hppText by mutableStateOf("")
    var rows by mutableStateOf(emptyList<v_BarangModel>())
    var toastMessage by mutableStateOf<String?>(null)
    var toastLevel by mutableStateOf(ToastLevel.Info)

    // Leaving the kode field again without changing it keeps what has been typed since.
    private var checkedKode: String? = null

    suspend fun getNum() = show(BarangModel(repository.getNum()))

    /** An unknown kode starts a new barang under that kode. */
    suspend fun checkBarang() {
        val kode = barang.value.kode
        // Example: after show() loads kode "A01", leaving the kode field with "A01" unchanged does
        // nothing, but typing "A02" and leaving looks it up. An unknown kode is shown as a fresh
        // model carrying that kode.
        if (kode != checkedKode) show(repository.getBarangByKode(kode) ?: BarangModel(kode))
    }

    /**
     * An unknown kode returns null and leaves the form as it is.
     */
    suspend fun pick(kode: String) = repository.getBarangByKode(kode)?.let(::show)

    suspend fun refresh() {
        rows = repository.getBarangList()
    }

    suspend fun saveBarang() {
        // The texts are parsed and the timestamp set before validation, but nothing is written if
        // kode or nama is blank.
        val b = barang.value.copy(harga = toDoubleLocale(hargaText), hpp = toDoubleLocale(hppText), lastModified = DateTimeUtils.getCurrentDateTimeString())
        if (b.kode.isBlank() || b.nama.isBlank()) return toast("Kode dan nama barang harus diisi", ToastLevel.Warning)
        // show(b) after the save sets checkedKode to the saved kode, so the next focus loss on
        // kode does not reload it.
        write("Barang ${b.kode} disimpan") { repository.saveBarang(b); show(b) }
    }

    suspend fun deleteBarang() {
        val kode = barang.value.kode
        // Deleting a kode that has never been saved only warns and leaves the form unchanged.
        if (repository.getBarangByKode(kode) == null) return toast("Barang $kode belum tersimpan", ToastLevel.Warning)
        write("Barang $kode dihapus") { repository.deleteBarang(kode); show(BarangModel()) }
    }

    /** Adds or replaces the unit; a unit without an id gets a new one. */
    fun putUnit(unit: BarangMultiPriceModel) {
        val u = if (unit.id.isBlank()) unit.copy(id = UUID.randomUUID().toString()) else unit
        // Replacing drops the old entry and appends the new one, so an edited unit moves to the
        // end of the list.
        setUnits(barang.value.multiPrices.orEmpty().filterNot { it.id == u.id } + u)
    }

    /**
     * Removes only the first unit equal to the given one, and only from the form until the barang
     * is saved.
     */
    fun removeUnit(unit: BarangMultiPriceModel) = setUnits(barang.value.multiPrices.orEmpty() - unit)

    private fun setUnits(units: List<BarangMultiPriceModel>) {
        barang.value = barang.value.copy(multiPrices = units)
    }

    private suspend fun write(done: String, block: suspend () -> Unit) = try {
        // refresh and the success toast run only when the block returns; any Exception becomes a
        // Danger toast with its message.
        block(); refresh(); toast(done, ToastLevel.Success)
    } catch (e: Exception) { toast("Gagal: ${e.message}", ToastLevel.Danger) }

    private fun show(model: BarangModel) {
        barang.value = model
        hargaText = numText(model.harga)
        hppText = numText(model.hpp)
        checkedKode = model.kode
    }

    private fun toast(message: String, level: ToastLevel) {
        toastMessage = message
        toastLevel = level
    }
}
