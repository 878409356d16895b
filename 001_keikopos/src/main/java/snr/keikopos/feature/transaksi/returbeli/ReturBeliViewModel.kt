package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.db.dao.ReturDao
import snr.keikopos.feature.transaksi.returjual.ReturJualViewModel
import snr.keikopos.util.DateFilter

/** Purchase-return history: the returns from startDate to endDate (blank: today) whose noTrx or supplier contain the search term. */
class ReturBeliViewModel(returDao: ReturDao) : ReturJualViewModel(returDao, DateFilter.CUSTOM.label, returDao::selectReturBeli)
