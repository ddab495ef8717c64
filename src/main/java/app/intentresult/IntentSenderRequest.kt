/*
 * Carries an IntentSender together with an optional fill-in Intent and a pair of flag ints, and
 * lets the whole request cross process or state boundaries as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel form a pair that must agree on field order.
 */
package app.intentresult

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

/**
 * Request object for composing data into a [android.content.IntentSender].
 */
class IntentSenderRequest(
    val intentSender: IntentSender,
    val fillInIntent: Intent?,
    val flagsMask: Int,
    val flagsValues: Int
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order of sender, fill-in intent, mask and values is the exact order
     * createFromParcel reads back, so both must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(intentSender, flags)
        dest.writeParcelable(fillInIntent, flags)
        dest.writeInt(flagsMask)
        dest.writeInt(flagsValues)
    }

    companion object {
        @JvmField
        @Suppress("deprecation")
        val CREATOR: Parcelable.Creator<IntentSenderRequest> = object : Parcelable.Creator<IntentSenderRequest> {
            override fun createFromParcel(source: Parcel): IntentSenderRequest {
                // A null first parcelable makes the !! throw NullPointerException, while
                // fillInIntent may come back null.
                return IntentSenderRequest(
                    intentSender = source.readParcelable(IntentSenderRequest::class.java.classLoader)!!,
                    fillInIntent = source.readParcelable(IntentSenderRequest::class.java.classLoader),
                    flagsMask = source.readInt(),
                    flagsValues = source.readInt()
                )
            }

            override fun newArray(size: Int): Array<IntentSenderRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
