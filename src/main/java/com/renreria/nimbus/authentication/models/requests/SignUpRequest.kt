/*
 * Carries the sign-up form fields, serialized to JSON under capitalized keys by Gson and passed
 * between components as a Parcelable. writeToParcel and CREATOR must stay in the same field order.
 * All defaults are empty strings and false.
 */
package com.renreria.nimbus.authentication.models.requests

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SignUpRequest(
    @SerializedName("Email")
    val email: String = "",
    @SerializedName("Country")
    val countryCode: String = "",
    @SerializedName("Language")
    val languageCode: String = "",
    @SerializedName("FirstName")
    val firstName: String = "",
    @SerializedName("LastName")
    val lastName: String = "",
    @SerializedName("Password")
    val password: String = "",
    @SerializedName("MarketingConsent")
    val marketingConsent: Boolean = false
): Parcelable {

    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<SignUpRequest> {

            // Reads the fields in exactly the order writeToParcel wrote them. A null string
            // becomes "", so a missing email reads back as "".
            override fun createFromParcel(parcel: Parcel): SignUpRequest {
                return SignUpRequest(
                    email = parcel.readString() ?: "",
                    countryCode = parcel.readString() ?: "",
                    languageCode = parcel.readString() ?: "",
                    firstName = parcel.readString() ?: "",
                    lastName = parcel.readString() ?: "",
                    password = parcel.readString() ?: "",
                    marketingConsent = parcel.readByte() != 0.toByte()
                )
            }

            override fun newArray(size: Int): Array<SignUpRequest?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(email)
        parcel.writeString(countryCode)
        parcel.writeString(languageCode)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(password)
        // The Boolean is stored as a single byte, 1 or 0, and must be the last value written.
        parcel.writeByte(if (marketingConsent) 1 else 0)
    }
}
