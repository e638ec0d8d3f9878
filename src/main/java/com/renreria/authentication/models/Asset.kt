package com.renreria.authentication.models

import org.json.JSONException
import org.json.JSONObject

/**
 * An Asset is one JSON object of the form {"subject": {...}, "payload": {...}}. Only setUuid
 * writes into subject. Every other setter writes into payload, and none writes to the top level.
 */
internal class Asset
/**
 * Builds an Asset object made of a "subject" and a "payload" JSON object.

 * @param type Type used to distinguish Assets of different nature.
 */
private constructor(type: Type) {

    private var asset: JSONObject? = null
    private var subject: JSONObject? = null
    private var payload: JSONObject? = null

    /**
     * @return A RAW json representation of this Asset object
     */
    internal fun asJson(): JSONObject? = asset

    // initAsset must run first because setType writes into payload, which is null until then. The
    // type is stored lowercased, so SMARTPAD becomes "smartpad", the same as TYPE_SMART_PAD.
    init {
        initAsset()
        val mTypeStr = type.toString()
        setType(mTypeStr.toLowerCase())
    }

    /**
     * @return A string representing the issuer of this Asset
     */
    private val payloadIssuer: String?
        get() {
            // JSONObject.get throws JSONException when the key is missing, so null here means no
            // issuer has been set, and build relies on that. Any other value is returned through
            // toString().
            try {
                if (payload == null) throw NullPointerException()
                return payload!![PAYLOAD_ISSUER_KEY].toString()
            } catch (ex: JSONException) {
                ex.printStackTrace()
                return null
            }

        }

    private fun initAsset() {
        subject = JSONObject()
        payload = JSONObject()
        asset = JSONObject()
        try {
            if (asset == null) throw NullPointerException()
            // subject and payload are put in by reference, so later writes to them show up in
            // asset without being inserted again.
            asset!!.put(ASSET_SUBJECT_KEY, subject)
            if (asset == null) throw NullPointerException()
            asset!!.put(ASSET_PAYLOAD_KEY, payload)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    // Writes the same "asset_id" key as setPayloadId, so whichever of the two runs last wins.
    private fun setAssetId(assetId: String) {
        try {
            if (payload == null) throw NullPointerException()
            payload!!.put(PAYLOAD_ASSET_ID_KEY, assetId)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

    }

    private fun setCreationDate(time: Long) {
        try {
            if (payload == null) throw NullPointerException()
            payload!!.put(PAYLOAD_CREATION_DATE_KEY, time)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

    }

    private fun setExpirationDate(time: Long) {
        try {
            if (payload == null) throw NullPointerException()
            payload!!.put(PAYLOAD_EXPIRATION_DATE_KEY, time)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

    }

    private fun setIssuedId(issuer: String) {

        try {
            if (payload == null) throw NullPointerException()
            payload!!.put(PAYLOAD_ISSUED_ASSET_ID_KEY, issuer)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

    }

    // Shares the "asset_id" key with setAssetId, and the last call overwrites the earlier one.
    private fun setPayloadId(payloadId: String) {
        try {
            if (payload == null) throw NullPointerException()
            payload!!.put(PAYLOAD_ASSET_ID_KEY, payloadId)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

    }

    private fun setPayloadIssuer(issuer: String) {
        try {
            if (payload == null) throw NullPointerException()
            payload!!.put(PAYLOAD_ISSUER_KEY, issuer)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

    }

    private fun setReceipt(receipt: String) {
        try {
            if (payload == null) throw NullPointerException()
            payload!!.put(PAYLOAD_RECEIPT_KEY, receipt)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

    }

    // Replaces any type already stored. The constructor always sets one, so Builder.setAssetType
    // overrides it.
    private fun setType(type: String) {
        try {
            if (payload == null) throw NullPointerException()
            payload!!.put(PAYLOAD_ASSET_TYPE, type)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

    }

    private fun setUuid(uuid: String) {
        try {
            if (subject == null) throw NullPointerException()
            subject!!.put(SUBJECT_UUID_KEY, uuid)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

    }

    private fun setValue(assetValue: String) {
        try {
            if (payload == null) throw NullPointerException()
            payload!!.put(PAYLOAD_ASSET_VALUE, assetValue)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

    }

    // Pretty-prints with an indent of 4 spaces. If that throws JSONException, it falls back to the
    // compact single-line form.
    override fun toString(): String {
        try {
            if (asset == null) throw NullPointerException()
            return asset!!.toString(4)
        } catch (e: JSONException) {
            e.printStackTrace()
            if (asset == null) throw NullPointerException()
            return asset!!.toString()
        }

    }

    enum class Type {
        ORDER,
        SMARTPAD,
        PROPERTY
    }

    // Holds a single Asset created in init, and every setter mutates it in place and returns this
    // for chaining.
    internal class Builder
    /**
     * Creates a builder for an Asset object.

     * @param type The type of Asset to be created. Eg. An order, a smartpad or a property.
     */
    (type: Type) {
        private val asset: Asset

        /**
         * It sets the payload ID of the asset.
         *
         * @param payloadId
         * @return this
         */
        fun setPayloadId(payloadId: String): Builder {
            asset.setPayloadId(payloadId)
            return this
        }

        /**
         * It sets the ID of the asset.
         *
         * @param assetId
         * @return this
         */
        fun setAssetId(assetId: String): Builder {
            asset.setAssetId(assetId)
            return this
        }

        /**
         * Sets the value depending on what type of Asset is built. Example: the price of a purchase.
         *
         * @param value Any string
         * @return a Builder object
         */
        fun setAssetValue(value: String): Builder {
            asset.setValue(value)
            return this
        }

        /**
         * Sets the UUID for the Asset
         *
         * @param uuid The UUID for this asset
         * @return the Builder object
         */
        fun setUuid(uuid: String): Builder {
            asset.setUuid(uuid)
            return this
        }

        /**
         * Sets the date this Asset was created
         *
         * @param time
         * @return A Builder object
         */
        fun setCreationDate(time: Long): Builder {
            asset.setCreationDate(time)
            return this
        }

        /**
         * Sets the expiration date for this Asset.
         *
         * @param time
         * @return A Builder object
         */
        fun setExpirationDate(time: Long): Builder {
            asset.setExpirationDate(time)
            return this
        }

        /**
         * Sets an issued asset ID for the Asset. This could be a reference number, a hash, etc.
         *
         * @param issuedAssetId The issued Id.
         * @return A Builder object
         */
        fun setIssuedAssetId(issuedAssetId: String): Builder {
            asset.setIssuedId(issuedAssetId)
            return this
        }

        /**
         * Sets the ID of the issuer. This is meant as a short description to identify who asserted the claims.
         *
         * @param issuer
         */
        fun setIssuer(issuer: String): Builder {
            asset.setPayloadIssuer(issuer)
            return this
        }

        /**
         * Sets the Receipt of this purchase.
         *
         * @param receipt The signed receipt in a String object
         */
        fun setReceipt(receipt: String): Builder {
            asset.setReceipt(receipt)
            return this
        }

        /**
         * Sets the type of this Asset.
         *
         * @param assetType The Type of Asset that will be built
         * @return a Builder object
         */
        fun setAssetType(assetType: Type): Builder {
            // Lowercased the same way as in the constructor, e.g. PROPERTY becomes "property".
            val typeStr = assetType.toString()
            asset.setType(typeStr.toLowerCase())
            return this
        }

        /**
         * Builds the Asset object. If no issuer was set, the Play Store issuer is used.
         *
         * @return an Asset object
         */
        fun build(): Asset {
            // The default issuer is applied only here, so setIssuer can be called in any order
            // before build. An issuer set explicitly is never replaced.
            if (asset.payloadIssuer == null) {
                asset.setPayloadIssuer(ISSUER_PLAY_STORE)
            }
            // Each call returns the same instance, so setters called after build still change the
            // Asset already returned.
            return asset
        }

        init {
            asset = Asset(type)
        }
    }

    companion object {

        /**
         * Represents an Order type
         */
        const val TYPE_ORDER = "order"
        /**
         * Represents a smartpad Asset type.
         */
        const val TYPE_SMART_PAD = "smartpad"
        /**
         * Represents a property Asset type.
         */
        const val TYPE_PROPERTY = "property"
        /**
         * ISSUER used when an Asset is issued by the Inkspace app
         */
        const val ISSUER_APPLICATION = "inkspace_app"
        /**
         * Default issuer, used when no other issuer was set.
         */
        const val ISSUER_PLAY_STORE = "playstore"

        /**
         * Assigned in the companion init, which runs before any Asset is constructed, so instance
         * code never sees them uninitialized.
         */
        private lateinit var ASSET_PAYLOAD_KEY: String
        private lateinit var ASSET_SUBJECT_KEY: String
        private lateinit var SUBJECT_UUID_KEY: String
        private lateinit var PAYLOAD_ASSET_ID_KEY: String
        private lateinit var PAYLOAD_ISSUER_KEY: String
        private lateinit var PAYLOAD_ASSET_TYPE: String
        private lateinit var PAYLOAD_ISSUED_ASSET_ID_KEY: String
        private lateinit var PAYLOAD_CREATION_DATE_KEY: String
        private lateinit var PAYLOAD_EXPIRATION_DATE_KEY: String
        private lateinit var PAYLOAD_RECEIPT_KEY: String
        private lateinit var PAYLOAD_ASSET_VALUE: String

        init {
            ASSET_PAYLOAD_KEY = "payload"
            ASSET_SUBJECT_KEY = "subject"
            PAYLOAD_ASSET_ID_KEY = "asset_id"
            PAYLOAD_ASSET_TYPE = "asset_type"
            PAYLOAD_ASSET_VALUE = "asset_value"
            PAYLOAD_CREATION_DATE_KEY = "creation_date"
            PAYLOAD_EXPIRATION_DATE_KEY = "expiration_date"
            PAYLOAD_ISSUED_ASSET_ID_KEY = "issued_asset_id"
            PAYLOAD_ISSUER_KEY = "issuer"
            PAYLOAD_RECEIPT_KEY = "receipt"
            SUBJECT_UUID_KEY = "uuid"
        }
    }

}
