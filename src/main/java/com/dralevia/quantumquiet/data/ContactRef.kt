/*
 * Represents an address-book contact by name, phone numbers and lookup key, and converts it to and
 * from a JSONObject; toJson and fromJson use the same keys, and a missing name or lookupKey reads
 * back as an empty string.
 */
package com.dralevia.quantumquiet.data

import org.json.JSONArray
import org.json.JSONObject

/** A contact from the address book. */
data class ContactRef(
    val name: String,
    val numbers: List<String> = emptyList(),
    val lookupKey: String = "",
) {
    fun toJson(): JSONObject = JSONObject()
        .put("name", name).put("numbers", JSONArray(numbers)).put("lookupKey", lookupKey)

    companion object {
        fun fromJson(o: JSONObject) = ContactRef(
            name = o.optString("name"),
            numbers = strings(o.optJSONArray("numbers")),
            lookupKey = o.optString("lookupKey"),
        )
    }
}
