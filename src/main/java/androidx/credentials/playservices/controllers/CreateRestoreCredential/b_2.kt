package androidx.credentials.playservices.controllers.CreateRestoreCredential

import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback

import kotlin.jvm.internal.t_2

class b_2(
    @JvmField val l: CredentialManagerCallback<*, *>,
    @JvmField val m: Any?,
    @JvmField val k: Int
) :
    Runnable {
    /**
     * Runs the callback step chosen by k. With 0, m must be a CreateCredentialResponse; with 1, an
     * Exception; otherwise, a t_2.
     */
    override fun run() {
        when (k) {
            0 -> `CredentialProviderCreateRestoreCredentialController$invokePlayServices$1$1`.a(
                l,
                m as CreateCredentialResponse
            )
            1 -> `CredentialProviderCreateRestoreCredentialController$invokePlayServices$1$2`.a(l, m as Exception)
            else -> `CredentialProviderCreateRestoreCredentialController$invokePlayServices$2$1`.a(l, m as t_2)
        }
    }
}
