/*
 * Adapts several callback interfaces in one object; only convert depends on kind, which is its
 * sole state, so the other methods may be called in any order. When kind is 1, convert turns a
 * ProfileName into a string; any other kind turns ProfileData into a ProfileSummary. accept sends
 * a callback binder to a remote service. select prefers a remote provider load over a local one.
 * onResult maps install result codes to names and logs them.
 */
package profile

import android.content.Context
import android.os.SystemClock
import android.util.Log
import cache.TypefaceCacheKey
import callback.CallbackRegistrar
import app.camera.CameraFileHelper
import com.google.android.gms.common.api.internal.RemoteCall
import comparators.ProfileComparator
import coroutines.CoroutineNameHolder
import coroutines.CoroutineScopeFactory
import data.Converter
import data.ProfileData
import dispatch.DispatcherProvider
import java.util.ArrayList
import java.util.Objects
import lifecycle.LifecycleObserver
import model.ProfileName
import model.ProfileSummary
import profileservice.ProfileCallback
import profileservice.ProfileServiceClient
import profileservice.ProfileServiceConstants
import profileservice.ProfileServiceHolder
import profileservice.ProfileServiceStub
import provider.ProviderLoader
import provider.ProviderResult
import provider.ProviderStatusListener
import result.ResultListener
import tasks.TaskCompletionSource
import typeface.TypefaceCache
import typeface.TypefaceCallback
import typeface.TypefaceContext
import typeface.TypefaceLoader
import typeface.TypefaceRequestParams
import util.ListUtils

open class ProfileInstallTask(
    @JvmField val kind: Int,
) : Converter,
    ProviderStatusListener,
    LifecycleObserver,
    TypefaceCallback,
    ResultListener,
    RemoteCall<ProfileServiceClient, TaskCompletionSource>,
    CallbackRegistrar {
    /**
     * Fixes kind at 10, so convert takes the ProfileData path.
     */
    constructor(cameraFileHelper: CameraFileHelper, requestParams: TypefaceRequestParams) : this(
        kind = 10,
    ) {
        val typefaceRequestCache: TypefaceCacheKey = TypefaceCache.requestCache
        val asyncTypefaceCache = TypefaceCache.asyncCache
        CoroutineScopeFactory.create(
            TypefaceContext.context.plus(DispatcherProvider.dispatcher).plus(CoroutineNameHolder(null)),
        )
        TypefaceLoader(1)
    }

    /**
     * Fixes kind at 13, which also selects the ProfileData path in convert.
     */
    constructor(profileServiceHolder: ProfileServiceHolder) : this(kind = 13)

    override fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

    /**
     * The completion source is not completed here; it is wrapped in a ProfileCallback whose binder
     * is written into the parcel before transaction code 1 is sent.
     */
    override fun accept(
        client: ProfileServiceClient,
        completionSource: TaskCompletionSource,
    ) {
        val profileServiceStub = client.getService() as ProfileServiceStub
        val profileCallback = ProfileCallback(1, completionSource)
        val parcel = profileServiceStub.obtainParcel()
        val marker: Int = ProfileServiceConstants.marker
        parcel.writeStrongBinder(profileCallback)
        profileServiceStub.transact(1, parcel)
    }

    /**
     * Throws for null or for any value that is not a ByteArray.
     */
    override fun apply(obj: Any?): Any? {
        return obj as ByteArray
    }

    override fun select(
        context: Context,
        str: String,
        providerLoader: ProviderLoader,
    ): ProviderResult {
        // The remote result wins: remote 2 gives selection 1 and leaves localResult unset, while
        // remote 0 and local 3 give selection -1. If both are 0, selection keeps ProviderResult's
        // default.
        val providerResult = ProviderResult()
        val remote: Int = providerLoader.loadRemote(context, str, true)
        providerResult.remoteResult = remote
        if (remote != 0) {
            providerResult.selection = 1
        } else {
            val local: Int = providerLoader.loadLocal(context, str)
            providerResult.localResult = local
            if (local != 0) {
                providerResult.selection = -1
            }
        }
        return providerResult
    }

    override fun convert(obj: Any?): Any? {
        val result: Any?
        if (kind != 1) {
            val profileData = obj as ProfileData
            result = ProfileSummary(
                profileData.id,
                profileData.name,
                profileData.label,
                profileData.detail,
            )
            // Entries are sorted with ProfileComparator after the summary is built, and a null
            // list is swapped for a new empty one.
            ListUtils.sort(
                profileData.entries ?: ArrayList(),
                ProfileComparator(),
            )
        } else {
            // A null name value becomes the empty string, so this path never returns null.
            result = (obj as ProfileName).value as String?
            return result ?: ""
        }
        return result
    }

    override fun onDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onResult(
        resultCode: Int,
        obj: Any?,
    ) {
        // Codes 9, 12 and any unknown code map to an empty name and are logged at debug level.
        val resultName: String =
            when (resultCode) {
                1 -> "RESULT_INSTALL_SUCCESS"
                2 -> "RESULT_ALREADY_INSTALLED"
                3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                4 -> "RESULT_NOT_WRITABLE"
                5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                7 -> "RESULT_IO_EXCEPTION"
                8 -> "RESULT_PARSE_EXCEPTION"
                10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                else -> ""
            }
        // Failure codes carry a Throwable and are logged as errors
        if (resultCode == 6 ||
            resultCode == 7 ||
            resultCode == 8
        ) {
            // obj must be a Throwable or null here, or the cast throws.
            Log.e("ProfileInstaller", resultName, obj as Throwable?)
        } else {
            Log.d("ProfileInstaller", resultName)
        }
    }

    companion object {
        @JvmStatic
        fun toCharSequence(obj: Any?): CharSequence {
            Objects.requireNonNull(obj)
            if (obj is CharSequence) {
                return obj
            }
            return obj.toString()
        }
    }
}
