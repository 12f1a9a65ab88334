/*
 * Keeps named root spans and the child spans started under them in two process-wide maps, both
 * keyed by the root name's hash code. createRootSpan must run before createChildSpan for the same
 * name; otherwise the child call returns null. endChildSpan ends one child and drops it from the
 * list, and endRootSpan ends the root and, on request, every child still listed. When the
 * sendTelemetry option is off, each call does nothing, and both create calls return null.
 */
package app.crash.report

import android.util.Log
import app.monitor.collector.OpenTelemetryConfig
import app.monitor.span.SpanAttributeBuilder
import io.ralvotro.sdk.core.IMQA
import shaded.io.opentelemetry.api.common.AttributeKey
import shaded.io.opentelemetry.api.common.AttributeType
import shaded.io.opentelemetry.api.trace.Span
import shaded.io.opentelemetry.api.trace.Tracer
import shaded.io.opentelemetry.context.Context

object SpanManager {

    /**
     * Keys are String.hashCode(), so two names with equal hashes share a slot. Creating a root
     * under a name that is already present overwrites the stored span without ending it.
     */
    private val rootSpans = mutableMapOf<Int, Span>()
    /**
     * Holds the started children of each root key that have not yet been ended. It is reset to an
     * empty list whenever that root is created.
     */
    private val childSpans = mutableMapOf<Int, MutableList<Span>>()

    /**
     * With the default endChildSpans = false, children are neither ended nor removed, so they stay
     * in childSpans after the root is gone.
     */
    fun endRootSpan(rootSpanName:String,endChildSpans: Boolean = false){
        if(IMQA.getOption().sendTelemetry) {
            rootSpans[rootSpanName.hashCode()]?.end()
            rootSpans.remove(rootSpanName.hashCode())
            if(endChildSpans) {
                if (IMQA.getOption().sendTelemetry) {
                    childSpans[rootSpanName.hashCode()]?.forEach { it.end() }
                    childSpans.remove(rootSpanName.hashCode())
                    Log.d("SpanManager", "ChildSpans cleared for RootSpan name: $rootSpanName")
                }
            }
            Log.d("SpanManager", "RootSpan and related ChildSpans cleared for name: $rootSpanName")
        }
    }

    /**
     * The tracer default is evaluated on each call, and the !! throws if null is passed.
     * Attributes are chosen by the value's runtime class, so an Int value such as 5 is not a Long:
     * it is logged and skipped.
     */
    fun createRootSpan(tracer: Tracer? = OpenTelemetryConfig.requireTracer(), rootSpanName: String, spanType: String, name: String, attributes: Map<AttributeKey<*>, Any> = mapOf()): Span? {
        if(IMQA.getOption().sendTelemetry) {
            val spanBuilder = tracer!!.spanBuilder(name)
            attributes.forEach { (key, value) ->
                when (value) {
                    is String -> spanBuilder.setAttribute(key as AttributeKey<String>, value)
                    is Long -> spanBuilder.setAttribute(key as AttributeKey<Long>, value)
                    is Double -> spanBuilder.setAttribute(key as AttributeKey<Double>, value)
                    is Boolean -> spanBuilder.setAttribute(key as AttributeKey<Boolean>, value)
                    else -> Log.w("SpanManager", "Unsupported attribute type for key: $key")
                }
            }
            // Registering the root also replaces any child list under the same key, without ending
            // the spans in it.
            SpanAttributeBuilder.applySpanAttributes(spanBuilder, spanType).startSpan().also {
                rootSpans[rootSpanName.hashCode()] = it
                childSpans[rootSpanName.hashCode()] = mutableListOf()
                Log.d("SpanManager", "RootSpan created: $it with name: $rootSpanName")
                return it
            }
        }else{
            return null
        }
    }

    /**
     * Unlike createRootSpan, attributes here are dispatched on the key's declared type, and the
     * value is cast with as. A STRING key holding a Long throws ClassCastException.
     */
    fun createChildSpan(tracer: Tracer? = OpenTelemetryConfig.requireTracer(),rootSpanName: String,spanType:String, name: String, attributes: Map<AttributeKey<*>, Any> = mapOf()): Span? {
        if(IMQA.getOption().sendTelemetry){
            // parentSpan을 먼저 가져와서 null 체크
            val parentSpan = rootSpans[rootSpanName.hashCode()] ?: run {
                Log.e("SpanManager", "ParentSpan with name $rootSpanName is null. Cannot create ChildSpan for: $name")
                return null
            }

            // The root span is set as parent on top of the current context, so the child joins the
            // root's trace even when some other span is current.
            val spanBuilder = tracer!!.spanBuilder(name)
                .setParent(Context.current().with(parentSpan))

            attributes.forEach { (key, value) ->
                when (key.type) {
                    AttributeType.STRING -> spanBuilder.setAttribute(key as AttributeKey<String>, value as String)
                    AttributeType.LONG -> spanBuilder.setAttribute(key as AttributeKey<Long>, value as Long)
                    AttributeType.DOUBLE -> spanBuilder.setAttribute(key as AttributeKey<Double>, value as Double)
                    AttributeType.BOOLEAN -> spanBuilder.setAttribute(key as AttributeKey<Boolean>, value as Boolean)
                    else -> Log.w("SpanManager", "Unsupported attribute type for key: $key")
                }
            }

            SpanAttributeBuilder.applySpanAttributes(spanBuilder, spanType).startSpan().also { newSpan ->
                childSpans[rootSpanName.hashCode()]?.add(newSpan)
                Log.d("SpanManager", "ChildSpan created: $newSpan under RootSpan name: $rootSpanName")
                return newSpan
            }
        }else{
            return null;
        }
    }

    /**
     * The span is ended even if it is not in the root's list; the remove is then a no-op. When
     * telemetry is off, the span is not ended at all.
     */
    fun endChildSpan(rootSpanName: String,span: Span?) {
        if(IMQA.getOption().sendTelemetry){
            if (span != null) {
                span.end()
                childSpans[rootSpanName.hashCode()]?.remove(span)
                Log.d("SpanManager","ChildSpan ended - rootSpanName : $rootSpanName / childSpan : $span")
            } else {
                Log.e("SpanManager", "Cannot end a null ChildSpan for RootSpan name: $rootSpanName")
            }
        }
    }

}
