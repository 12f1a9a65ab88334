/*
 * Describes the device for reporting. The JSON form keeps only the OS and identity fields, always
 * names the OS Android and writes a missing Android ID as an empty string.
 */
package app.system

import org.json.JSONObject

data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val brand: String,
    val name: String,
    val product: String,
    val versionSdk: Int,
    val version: String,
    val codeName: String,
    val androidId: String?,
) {
    fun toJsonObject(): JSONObject = JSONObject()
        .put("osName", "Android")
        .put("osVersion", version)
        .put("deviceId", androidId ?: "")
        .put("manufacturer", manufacturer)
        .put("brand", brand)
        .put("model", model)
}
