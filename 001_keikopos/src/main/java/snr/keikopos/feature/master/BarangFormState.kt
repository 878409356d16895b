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
 * The Barang screen's form: the barang being edited (kode, nama, satuan and its multi-price units
 * in [barang]; harga and hpp as typed text), the list of saved barang and the toast. The suspend
 * members are the ones the screen hands to the Barang action classes.
 */
internal class BarangFormState(private val repository: BarangRepository) {
    val barang = mutableStateOf(BarangModel())
    var hargaText by mutableStateOf("")
    var hppText by mutableStateOf("")
    var rows by mutableStateOf(emptyList<v_BarangModel>())
        private set
    var toastMessage by mutableStateOf<String?>(null)
    var toastLevel by mutableStateOf(ToastLevel.Info)
        private set

    // The kode the form was last filled for; leaving the kode field again without changing it
    // keeps what has been typed since.
    private var checkedKode: String? = null

    /** A new barang under the next free number. */
    suspend fun getNum() {
        show(BarangModel(kode = repository.getNum()))
    }

    /** Loads the barang of the typed kode; an unknown kode starts a new barang under that kode. */
    suspend fun checkBarang() {
        val kode = barang.value.kode
        if (kode == checkedKode) return
        show(repository.getBarangByKode(kode) ?: BarangModel(kode = kode))
    }

    /** Loads a barang picked from a list. */
    suspend fun pick(kode: String) {
        repository.getBarangByKode(kode)?.let { show(it) }
    }

    suspend fun refresh() {
        rows = repository.getBarangList()
    }

    suspend fun saveBarang() {
        val current = barang.value
        if (current.kode.isBlank() || current.nama.isBlank()) {
            toast("Kode dan nama barang harus diisi", ToastLevel.Warning)
            return
        }
        try {
            val saved = current.copy(
                harga = toDoubleLocale(hargaText),
                hpp = toDoubleLocale(hppText),
                lastModified = DateTimeUtils.getCurrentDateTimeString()
            )
            repository.saveBarang(saved)
            show(saved)
            refresh()
            toast("Barang ${saved.kode} disimpan", ToastLevel.Success)
        } catch (e: Exception) {
            toast("Gagal menyimpan barang: ${e.message}", ToastLevel.Danger)
        }
    }

    suspend fun deleteBarang() {
        val kode = barang.value.kode
        if (kode.isBlank() || repository.getBarangByKode(kode) == null) {
            toast("Barang $kode belum tersimpan", ToastLevel.Warning)
            return
        }
        try {
            repository.deleteBarang(kode)
            show(BarangModel())
            refresh()
            toast("Barang $kode dihapus", ToastLevel.Success)
        } catch (e: Exception) {
            toast("Gagal menghapus barang: ${e.message}", ToastLevel.Danger)
        }
    }

    /** Adds the unit, or replaces the one with its id; a unit without an id gets a new one. */
    fun putUnit(unit: BarangMultiPriceModel) {
        val units = barang.value.multiPrices.orEmpty()
        val withId = if (unit.id.isBlank()) unit.copy(id = UUID.randomUUID().toString()) else unit
        val updated = if (units.any { it.id == withId.id }) units.map { if (it.id == withId.id) withId else it } else units + withId
        barang.value = barang.value.copy(multiPrices = updated)
    }

    fun removeUnit(unit: BarangMultiPriceModel) {
        barang.value = barang.value.copy(multiPrices = barang.value.multiPrices.orEmpty().filterNot { it.id == unit.id })
    }

    private fun show(model: BarangModel) {
        barang.value = model
        hargaText = model.harga?.let { formatInputNumber(it) } ?: ""
        hppText = model.hpp?.let { formatInputNumber(it) } ?: ""
        checkedKode = model.kode
    }

    private fun toast(message: String, level: ToastLevel) {
        toastMessage = message
        toastLevel = level
    }
}
