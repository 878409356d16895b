package snr.keikopos.shared.repository

import snr.keikopos.models.BarangModel
import snr.keikopos.models.v_BarangModel

interface BarangRepository {
    /** The barang with its multi-price units, or null when the kode is unknown. */
    suspend fun getBarangByKode(kode: String): BarangModel?
    /** Rows whose kode or nama contain [search]; all rows for a blank search. */
    suspend fun getBarangList(search: String = ""): List<v_BarangModel>
    /** The next free numeric kode. */
    suspend fun getNum(): String
    /** Inserts or replaces the barang and replaces its multi-price units. */
    suspend fun saveBarang(barang: BarangModel)
    suspend fun deleteBarang(kode: String)
}
