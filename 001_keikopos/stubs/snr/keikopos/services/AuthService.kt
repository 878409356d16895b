// STAND-IN: the account / subscription service of KeikoPOS is not part of this repository and is
// not rebuilt. This plain class keeps the callers compiling and refuses every change.
package snr.keikopos.services

class AuthService {
    /** Always refused: there is no account service to change the subscription. */
    fun updateSubscription(email: String, type: String, expired: String) {
        throw UnsupportedOperationException("Layanan akun tidak tersedia: langganan $email tidak diubah")
    }
}
