package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.EDCModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.SupplierModel

interface CustomerRepository {
    suspend fun getCustomerByKode(kode: String): CustomerModel?
    /** Customers whose kode or nama contain [search]. */
    suspend fun getCustomerList(search: String = ""): List<CustomerModel>
    suspend fun saveCustomer(customer: CustomerModel)
}

interface SupplierRepository {
    /** All suppliers, re-emitted after every save. */
    fun getSupplierFlow(): Flow<List<SupplierModel>>
    suspend fun saveSupplier(supplier: SupplierModel)
}

interface LokasiRepository {
    suspend fun getLokasiList(): List<LokasiModel>
}

interface EDCRepository {
    suspend fun getEDCList(): List<EDCModel>
}

interface UserRepository {
    suspend fun getAllUsers(): List<UserEntity>
}

interface HakAksesRepository {
    suspend fun getAllHakAkses(): List<HakAksesEntity>
}

/** PPOB prepaid / postpaid services: no caller uses a member yet. */
interface MopulPrepaidRepository

interface MopulPostpaidRepository
