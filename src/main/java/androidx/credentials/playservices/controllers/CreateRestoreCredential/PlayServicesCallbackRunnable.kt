package androidx.credentials.playservices.controllers.CreateRestoreCredential

import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback

import kotlin.jvm.internal.t_2

class PlayServicesCallbackRunnable(
    @JvmField val callback: CredentialManagerCallback<*, *>,
    @JvmField val value: Any?,
    @JvmField val branch: Int
) :
    Runnable {
    /**
     * Runs the callback step chosen by branch. With 0, value must be a CreateCredentialResponse;
     * with 1, an Exception; otherwise, a t_2.
     */
    override fun run() {
        when (branch) {
            0 -> `CredentialProviderCreateRestoreCredentialController$invokePlayServices$1$1`.a(
                callback,
                value as CreateCredentialResponse
            )
            1 -> `CredentialProviderCreateRestoreCredentialController$invokePlayServices$1$2`.a(callback, value as Exception)
            else -> `CredentialProviderCreateRestoreCredentialController$invokePlayServices$2$1`.a(callback, value as t_2)
        }
    }
}
