/*
 * Holds the local database versions of the master-data repositories: customers, suppliers,
 * locations, EDC terminals, users and access rights. Each one maps rows to models with plain SQL
 * through KeikoDatabase. Suppliers are the only ones exposed as a Flow, which re-runs its query
 * whenever a save on the same instance bumps a counter.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dbl
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.int
import snr.keikopos.db.long
import snr.keikopos.db.str
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.EDCModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.SupplierModel

class LocalCustomerRepository(private val db: KeikoDatabase) : CustomerRepository {
    /**
     * The arguments are positional, so they must follow CustomerModel's constructor order.
     */
    private fun row(rs: java.sql.ResultSet) = CustomerModel(
        rs.getString("kode"), rs.getString("nama"), rs.str("alamat"), rs.str("telp"), rs.dbl("point"), rs.int("nonPoint")
    )

    /**
     * Returns null when no customer has this kode.
     */
    override suspend fun getCustomerByKode(kode: String): CustomerModel? =
        db.query("SELECT * FROM customer WHERE kode = ?", kode, map = ::row).firstOrNull()

    /**
     * The same pattern is matched against kode and nama, so an empty search lists every customer.
     */
    override suspend fun getCustomerList(search: String): List<CustomerModel> =
        db.query("SELECT * FROM customer WHERE kode LIKE ? OR nama LIKE ? ORDER BY kode", "%$search%", "%$search%", map = ::row)

    override suspend fun saveCustomer(customer: CustomerModel) {
        // A row that clashes on a unique key of the table is replaced, not duplicated.
        db.update(
            "INSERT OR REPLACE INTO customer (kode, nama, alamat, telp, point, nonPoint) VALUES (?, ?, ?, ?, ?, ?)",
            customer.kode, customer.nama, customer.alamat, customer.telp, customer.point, customer.nonPoint
        )
    }
}

class LocalSupplierRepository(private val db: KeikoDatabase) : SupplierRepository {
    /**
     * The value only works as a change signal. Each new number makes getSupplierFlow query again.
     */
    private val changes = MutableStateFlow(0)

    /**
     * The query runs once when collection starts and again for each value the collector sees.
     * StateFlow conflates, so several quick saves may yield one query that already holds all of
     * them. Writes made outside saveSupplier on this instance do not trigger a re-query.
     */
    override fun getSupplierFlow(): Flow<List<SupplierModel>> = changes.map {
        db.query("SELECT * FROM supplier ORDER BY kode") { rs ->
            SupplierModel(rs.getString("kode"), rs.getString("nama"), rs.str("alamat"), rs.str("telp"))
        }
    }

    override suspend fun saveSupplier(supplier: SupplierModel) {
        db.update(
            "INSERT OR REPLACE INTO supplier (kode, nama, alamat, telp) VALUES (?, ?, ?, ?)",
            supplier.kode, supplier.nama, supplier.alamat, supplier.telp
        )
        // The counter is bumped after the write, so the query it triggers sees the new row.
        changes.value++
    }
}

class LocalLokasiRepository(private val db: KeikoDatabase) : LokasiRepository {
    override suspend fun getLokasiList(): List<LokasiModel> =
        db.query("SELECT kode, nama FROM lokasi ORDER BY kode") { LokasiModel(it.getString("kode"), it.str("nama")) }
}

class LocalEDCRepository(private val db: KeikoDatabase) : EDCRepository {
    override suspend fun getEDCList(): List<EDCModel> =
        db.query("SELECT kode, bank FROM edc ORDER BY kode") { EDCModel(it.getString("kode"), it.str("bank")) }
}

class LocalUserRepository(private val db: KeikoDatabase) : UserRepository {
    override suspend fun getAllUsers(): List<UserEntity> =
        db.query("SELECT * FROM users WHERE IFNULL(isDeleted, 0) = 0 ORDER BY userName") {
            UserEntity(
                it.getString("id"), it.str("userId"), it.str("userName"), it.str("password"), it.str("level"),
                it.long("rowVersion"), it.int("isDeleted"), it.getInt("isSynced")
            )
        }
}

class LocalHakAksesRepository(private val db: KeikoDatabase) : HakAksesRepository {
    override suspend fun getAllHakAkses(): List<HakAksesEntity> =
        db.query("SELECT level, akses FROM hak_akses") { HakAksesEntity(it.getString("level"), it.getString("akses")) }
}

/**
 * The interface has no members, so there is nothing to implement.
 */
class LocalMopulPrepaidRepository : MopulPrepaidRepository

class LocalMopulPostpaidRepository : MopulPostpaidRepository
