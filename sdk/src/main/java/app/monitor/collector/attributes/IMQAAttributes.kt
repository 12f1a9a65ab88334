/*
 * Typed OpenTelemetry attribute keys for the SDK version and for the OS and device fields. They
 * are shared constants, so every resource uses the same key instances.
 */
package app.monitor.collector.attributes

import shaded.io.opentelemetry.api.common.AttributeKey

/**
 * The keys that OpenTelemetryConfig puts on the resource of every signal.
 */
object IMQAAttributes {
    val IMQA_SDK_VERSION: AttributeKey<String> = AttributeKey.stringKey("imqa.sdk.version")
    val OS_NAME: AttributeKey<String> = AttributeKey.stringKey("os.name")
    val OS_VERSION: AttributeKey<String> = AttributeKey.stringKey("os.version")
    val DEVICE_ID: AttributeKey<String> = AttributeKey.stringKey("device.id")
    val DEVICE_MANUFACTURER: AttributeKey<String> = AttributeKey.stringKey("device.manufacturer")
    val DEVICE_BRAND: AttributeKey<String> = AttributeKey.stringKey("device.brand")
    /**
     * The tests read this key from crash spans and from the resource and expect Build.MODEL in it.
     */
    val DEVICE_MODEL_IDENTIFIER: AttributeKey<String> = AttributeKey.stringKey("device.model.identifier")
}
