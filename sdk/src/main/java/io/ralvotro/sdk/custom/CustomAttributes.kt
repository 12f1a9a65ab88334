package io.ralvotro.sdk.custom

/**
 * Values the app sets about its user; every span and log record carries them.
 */
class CustomAttributes {
    var userId: String = ""
        private set

    val areaCode: String = ""

    fun setupUserId(userId: String) {
        this.userId = userId
    }
}
