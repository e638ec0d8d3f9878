/*
 * Gson-mapped directory response; lastModified and created parse straight into Date, so their JSON
 * format must suit Gson's date handling.
 */
package app.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class DirectoryApiResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("lastModified")
    val lastModified: Date,
    @SerializedName("created")
    val created: Date,
    @SerializedName("isNew")
    val isNew: Boolean,
    @SerializedName("updatedEntries")
    val updatedEntries: Int
)
