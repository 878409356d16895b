package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase

/**
 * Hands out the repositories under the names the view models read. The local ones work on [db];
 * jualRepository and beliRepository are the ones used for writes and sync (local too, until a
 * remote source is handed in).
 */
class RepositorySwitcher(db: KeikoDatabase) {
    val localJualRepository: JualRepository = LocalJualRepository(db)
    val jualRepository: JualRepository = localJualRepository
    val localBeliRepository: BeliRepository = LocalBeliRepository(db)
    val beliRepository: BeliRepository = localBeliRepository
    val barangRepository: BarangRepository = LocalBarangRepository(db)
    val customerRepository: CustomerRepository = LocalCustomerRepository(db)
    val supplierRepository: SupplierRepository = LocalSupplierRepository(db)
    val EDCRepository: EDCRepository = LocalEDCRepository(db)
    val lokasiRepository: LokasiRepository = LocalLokasiRepository(db)
    val mopulPrepaidRepository: MopulPrepaidRepository = LocalMopulPrepaidRepository()
    val mopulPostpaidRepository: MopulPostpaidRepository = LocalMopulPostpaidRepository()
    val userRepository: UserRepository = LocalUserRepository(db)
    val hakAksesRepository: HakAksesRepository = LocalHakAksesRepository(db)
}
