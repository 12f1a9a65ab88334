/*
 * Stand-in for an OpenTelemetry collector, which can't be had here: a small OTLP/HTTP receiver on
 * 127.0.0.1. It answers 200 to every request, decodes the protobuf POSTed to /v1/traces, /v1/logs
 * and /v1/metrics with the served opentelemetry-proto classes, prints one line per span and per log
 * record, and keeps them so that tests can read them.
 */
package stubs.collector

import com.sun.net.httpserver.HttpServer
import io.opentelemetry.proto.collector.logs.v1.ExportLogsServiceRequest
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.common.v1.AnyValue
import io.opentelemetry.proto.common.v1.KeyValue
import io.opentelemetry.proto.logs.v1.LogRecord
import io.opentelemetry.proto.resource.v1.Resource
import io.opentelemetry.proto.trace.v1.Span
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class Collector(port: Int = 0) : AutoCloseable {
    val spans = CopyOnWriteArrayList<Span>()
    val logs = CopyOnWriteArrayList<LogRecord>()
    val resources = CopyOnWriteArrayList<Resource>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes()
            when (exchange.requestURI.path) {
                "/v1/traces" -> ExportTraceServiceRequest.parseFrom(body).resourceSpansList.forEach { resourceSpans ->
                    resources += resourceSpans.resource
                    resourceSpans.scopeSpansList.flatMap { it.spansList }.forEach { span ->
                        val attributes = attributes(span.attributesList)
                        println("span  ${span.name} type=${attributes["span.type"]} status=${span.status.code} ${oneLine(attributes)}")
                        spans += span
                    }
                }
                "/v1/logs" -> ExportLogsServiceRequest.parseFrom(body).resourceLogsList.forEach { resourceLogs ->
                    resourceLogs.scopeLogsList.flatMap { it.logRecordsList }.forEach { record ->
                        println("log   ${record.severityText} ${text(record.body)} ${oneLine(attributes(record.attributesList))}")
                        logs += record
                    }
                }
                "/v1/metrics" -> ExportMetricsServiceRequest.parseFrom(body)
            }
            // Every request, on any path, gets 200 with no body here. An OTLP/HTTP collector
            // instead answers a successful export with an encoded Export…ServiceResponse body, and
            // an unknown path with 404.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

fun attributes(list: List<KeyValue>): Map<String, String> = list.associate { it.key to text(it.value) }

private fun oneLine(attributes: Map<String, String>) = attributes.toString().replace("\n", "\\n")

fun text(value: AnyValue): String = when {
    value.hasStringValue() -> value.stringValue
    value.hasBoolValue() -> value.boolValue.toString()
    value.hasIntValue() -> value.intValue.toString()
    value.hasDoubleValue() -> value.doubleValue.toString()
    else -> value.toString().trim()
}

fun main(args: Array<String>) {
    val collector = Collector(args.firstOrNull()?.toInt() ?: 4318)
    println("collector stand-in listening on ${collector.url}")
}
