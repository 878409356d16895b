package snr.keikopos.models

import snr.keikopos.db.entities.MoPulPriceListEntity

data class CustomerModel(
    val kode: String,
    val nama: String,
    val alamat: String? = null,
    val telp: String? = null,
    val point: Double? = null,
    val nonPoint: Int? = null
)

data class SupplierModel(val kode: String, val nama: String, val alamat: String? = null, val telp: String? = null)

data class LokasiModel(val kode: String, val nama: String? = null)

data class EDCModel(val kode: String, val bank: String?)

/** One PPOB product of the price list; tipe is its type (pulsa, data, pln, ...). */
data class MoPulPriceListModel(val kode: String, val tipe: String)

fun MoPulPriceListEntity.toModel() = MoPulPriceListModel(kode = kode, tipe = tipe)

/** One page of a history query. */
data class PageResult<T>(val items: List<T>?, val totalCount: Int = 0)

/** A pending sale as loaded back into the cart. */
data class PendingLoadResult(val head: JualHeadModel?, val details: List<JualDetailModel>?)
