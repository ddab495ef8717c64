package app.intentresult

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

/**
 * Result of an [Activity]: its result code and optional data.
 *
 * @property resultCode code returned by the child activity through its
 * [Activity.setResult] method.
 * @property data an Intent, which can return result data to the caller.
 */
class ActivityResult(val resultCode: Int, val data: Intent?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        // Only the two standard codes get names. Any other code, including app-defined ones,
        // prints as its number.
        return "ActivityResult{resultCode=${when (resultCode) {
            Activity.RESULT_OK -> "RESULT_OK"
            Activity.RESULT_CANCELED -> "RESULT_CANCELED"
            else -> resultCode.toString()
        }}, data=$data}"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        // A 0/1 presence flag comes before the Intent so the reader knows whether one follows. The
        // order resultCode, flag, Intent must match createFromParcel.
        dest.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        @Suppress("deprecation")
        val CREATOR: Parcelable.Creator<ActivityResult> = object : Parcelable.Creator<ActivityResult> {
            override fun createFromParcel(source: Parcel): ActivityResult {
                return ActivityResult(
                    source.readInt(),
                    if (source.readInt() == 0) null else Intent.CREATOR.createFromParcel(source)
                )
            }

            override fun newArray(size: Int): Array<ActivityResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
