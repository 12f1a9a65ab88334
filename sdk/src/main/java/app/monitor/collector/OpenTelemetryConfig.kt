/*
 * Builds and holds the single OpenTelemetry SDK that sends traces, metrics and logs over OTLP HTTP
 * to one collector base endpoint, and tracks the current screen name and type. initialize must run
 * before tracer, requireTracer, findTracer or findLogger return anything. It stores a device
 * snapshot in SystemInfoManager, starts MetricsPoller once, builds a resource from service, app,
 * SDK and device attributes, and connects three exporters to a new OpenTelemetrySdk. Calling it
 * again closes the earlier SDK and builds a fresh one, but the first device snapshot and poller
 * stay.
 */
package app.monitor.collector

import android.app.Activity
import android.os.Build
import android.provider.Settings
import androidx.fragment.app.Fragment
import app.monitor.agent.system.AgentInfo
import app.monitor.collector.attributes.IMQAAttributes
import app.system.SystemInfoManager
import app.system.DeviceInfo
import io.ralvotro.sdk.core.IMQA
import io.ralvotro.sdk.core.IMQAOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import shaded.io.opentelemetry.api.OpenTelemetry
import shaded.io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator
import shaded.io.opentelemetry.api.common.Attributes
import shaded.io.opentelemetry.api.common.AttributesBuilder
import shaded.io.opentelemetry.api.logs.Logger
import shaded.io.opentelemetry.api.trace.Tracer
import shaded.io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator
import shaded.io.opentelemetry.context.propagation.ContextPropagators
import shaded.io.opentelemetry.context.propagation.TextMapPropagator
import shaded.io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporter
import shaded.io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporter
import shaded.io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter
import shaded.io.opentelemetry.sdk.OpenTelemetrySdk
import shaded.io.opentelemetry.sdk.logs.SdkLoggerProvider
import shaded.io.opentelemetry.sdk.logs.export.BatchLogRecordProcessor
import shaded.io.opentelemetry.sdk.metrics.SdkMeterProvider
import shaded.io.opentelemetry.sdk.metrics.export.PeriodicMetricReader
import shaded.io.opentelemetry.sdk.resources.Resource
import shaded.io.opentelemetry.sdk.trace.SdkTracerProvider
import shaded.io.opentelemetry.sdk.trace.export.BatchSpanProcessor
import shaded.io.opentelemetry.semconv.ServiceAttributes

internal object OpenTelemetryConfig {
    private var option: IMQAOption = IMQA.getOption()
    private var serviceName = ""

    /**
     * Null until initialize finishes; each later initialize replaces it with a new SDK instance.
     */
    var openTelemetry: OpenTelemetry? = null
        private set

    /**
     * These hold the parts built by the most recent initialize call; the providers are the same
     * instances handed to the SDK.
     */
    private var resourceAttrs: AttributesBuilder? = null
    private var resource: Resource? = null
    private var tracerProvider: SdkTracerProvider? = null
    private var meterProvider: SdkMeterProvider? = null
    private var loggerProvider: SdkLoggerProvider? = null

    /**
     * Resolved on first access. Until initialize has run, each access throws
     * IllegalStateException. Once resolved, it keeps that tracer even if openTelemetry changes
     * later, when the SDK it came from is closed and its spans are no longer recorded.
     */
    val tracer: Tracer by lazy {
        openTelemetry?.getTracer("imqa-sdk-android", AgentInfo.version) ?: throw IllegalStateException("OpenTelemetry is not initialized")
    }

    /**
     * Both stay noscreen until setActivityScreen or setFragmentScreen runs, and each of those
     * calls overwrites both together.
     */
    var screenName = "noscreen"
    var screenType = "noscreen"

    /**
     * Uses the runtime class's simple name, so a subclass reports its own name, and passes the
     * pair on to IMQA.writeLastScreenName and writeLastScreenType.
     */
    fun setActivityScreen(activity: Activity) {
        screenName = activity.javaClass.simpleName
        screenType = "activity"
        IMQA.writeLastScreenName(screenName)
        IMQA.writeLastScreenType(screenType)
    }

    fun setFragmentScreen(fragment: Fragment) {
        screenName = fragment.javaClass.simpleName
        screenType = "fragment"
        IMQA.writeLastScreenName(screenName)
        IMQA.writeLastScreenType(screenType)
    }

    /**
     * Guards only the MetricsPoller launch; the rest of initialize runs again on every call.
     */
    private var initialized = false

    /**
     * The endpoint is used as given, with /v1/traces, /v1/metrics or /v1/logs appended: a base of
     * host/otel gives host/otel/v1/traces, and a trailing slash would give host/otel//v1/traces.
     */
    fun initialize(
        serviceName: String,
        collectorEndpoint: String
    ) {
        this.serviceName = serviceName

        // Device details are captured once. After the first snapshot is stored, later calls keep
        // it, and nothing is captured while the device info option is off.
        if (IMQA.getOption().isDeviceInfoEnabled && SystemInfoManager.deviceInfo == null) {
            if(IMQA.getOption().isDeviceInfoEnabled) {
                val deviceManufacturer = Build.MANUFACTURER // 기기 제조사
                val deviceModel = Build.MODEL
                val deviceBrand = Build.BRAND
                val deviceName = Build.DEVICE
                val deviceProduct = Build.PRODUCT
                val deviceVersionSdk = Build.VERSION.SDK_INT
                val deviceVersionRelease = Build.VERSION.RELEASE
                val deviceVersionCodeName = Build.VERSION.CODENAME
                val androidId =
                    Settings.Secure.getString(
                        IMQA.appContext.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )

                SystemInfoManager.deviceInfo = DeviceInfo(
                    manufacturer = deviceManufacturer,
                    model = deviceModel,
                    brand = deviceBrand,
                    name = deviceName,
                    product = deviceProduct,
                    versionSdk = deviceVersionSdk,
                    version = deviceVersionRelease,
                    codeName = deviceVersionCodeName,
                    androidId = androidId
                )
            }
        }

        if (!initialized) {
            initialized = true
            // The block runs on the default dispatcher in a scope tied to no lifecycle, and this
            // inside it is the coroutine scope, not OpenTelemetryConfig, so poll receives that
            // scope.
            CoroutineScope(Dispatchers.Default).launch {
                MetricsPoller.poll(this)
            }
        }

        // Each device attribute serializes deviceInfo again and reads one key; with no deviceInfo
        // or a missing key, the attribute is still set, as an empty string.
        resourceAttrs = Attributes.builder()
            .put(ServiceAttributes.SERVICE_NAME, this.serviceName)
            .put(ServiceAttributes.SERVICE_VERSION, IMQA.versionName)
            .put(IMQAAttributes.IMQA_SDK_VERSION, AgentInfo.version)
            .put(
                IMQAAttributes.OS_NAME, SystemInfoManager.deviceInfo?.toJsonObject()?.optString("osName", "").orEmpty())
            .put(IMQAAttributes.OS_VERSION, SystemInfoManager.deviceInfo?.toJsonObject()?.optString("osVersion", "").orEmpty())
            .put(IMQAAttributes.DEVICE_ID, SystemInfoManager.deviceInfo?.toJsonObject()?.optString("deviceId", "").orEmpty())
            .put(IMQAAttributes.DEVICE_MANUFACTURER, SystemInfoManager.deviceInfo?.toJsonObject()?.optString("manufacturer", "").orEmpty())
            .put(IMQAAttributes.DEVICE_BRAND, SystemInfoManager.deviceInfo?.toJsonObject()?.optString("brand", "").orEmpty())
            .put(
                IMQAAttributes.DEVICE_MODEL_IDENTIFIER, SystemInfoManager.deviceInfo?.toJsonObject()?.optString("model", "").orEmpty())

        // Attributes from the argument of merge take precedence, so the service name and version
        // here replace the SDK defaults while the other default attributes remain.
        resource = Resource.getDefault().merge(Resource.create(resourceAttrs!!.build()))

        // Spans are queued and exported in batches in the background, not one by one when each
        // span ends.
        tracerProvider = SdkTracerProvider.builder()
            .addSpanProcessor(
                BatchSpanProcessor.builder(
                    OtlpHttpSpanExporter.builder()
                        .setEndpoint("$collectorEndpoint/v1/traces")
                        .build()
                ).build()
            )
            .setResource(resource)
            .build()

        // The periodic reader collects and pushes all metrics at its default interval rather than
        // on demand.
        meterProvider = SdkMeterProvider.builder()
            .registerMetricReader(
                PeriodicMetricReader.builder(
                    OtlpHttpMetricExporter.builder()
                        .setEndpoint("$collectorEndpoint/v1/metrics")
                        .build()
                ).build()
            )
            .setResource(resource)
            .build()

        loggerProvider = SdkLoggerProvider.builder()
            .addLogRecordProcessor(
                BatchLogRecordProcessor.builder(
                    OtlpHttpLogRecordExporter.builder()
                        .setEndpoint("$collectorEndpoint/v1/logs")
                        .build()
                ).build()
            )
            .setResource(resource)
            .build()

        // Not registered as the global instance, which can be set only once per process, so a
        // second initialize call replaces the SDK of the first, which is closed. The propagators
        // carry the W3C traceparent/tracestate and baggage headers.
        (openTelemetry as? OpenTelemetrySdk)?.close()
        // The SDK is built from the three providers just created, so closing it on a later
        // initialize also shuts down their exporters.
        openTelemetry = OpenTelemetrySdk.builder()
            .setTracerProvider(tracerProvider)
            .setMeterProvider(meterProvider)
            .setLoggerProvider(loggerProvider)
            .setPropagators(
                ContextPropagators.create(
                    TextMapPropagator.composite(
                        W3CTraceContextPropagator.getInstance(),
                        W3CBaggagePropagator.getInstance()
                    )
                )
            )
            .build()
    }

    /**
     * Unlike the tracer property, it asks openTelemetry on each call, so it follows a
     * re-initialized SDK. It requests the tracer without a version and returns null with a log
     * entry when uninitialized or when getTracer throws.
     */
    fun findTracer(): Tracer? {
        return try {
            val tracer = openTelemetry?.getTracer("imqa-sdk-android")
            if (tracer == null) {
                android.util.Log.w("OpenTelemetryConfig", "OpenTelemetry is not initialized. Returning null Tracer.")
            }
            tracer
        } catch (e: Exception) {
            android.util.Log.e("OpenTelemetryConfig", "Error while getting Tracer: ${e.message}", e)
            null
        }
    }

    /**
     * Throws NullPointerException through !! before initialize; otherwise it fetches a tracer from
     * the current SDK with the same name and version as the tracer property.
     */
    fun requireTracer(): Tracer {
        return openTelemetry!!.getTracer("imqa-sdk-android", AgentInfo.version)
    }

    /**
     * Goes through the logs bridge of the current SDK. It returns null with a warning before
     * initialize, and null with an error log if building the logger throws.
     */
    fun findLogger(): Logger? {
        return try {
            val logger = openTelemetry?.logsBridge?.loggerBuilder("imqa-sdk-android")?.build()
            if (logger == null) {
                android.util.Log.w("OpenTelemetryConfig", "OpenTelemetry is not initialized. Returning null Logger.")
            }
            logger
        } catch (e: Exception) {
            android.util.Log.e("OpenTelemetryConfig", "Error while getting Logger: ${e.message}", e)
            null
        }
    }
}
