/*
 * Records each OkHttp call as an "xhr" tracing span, or lets it pass untouched when telemetry or
 * HTTP instrumentation is off or no tracer is available. When a click root span name is set in
 * `IMQA`, the call becomes a child of that root span. The root span is then ended and the shared
 * name cleared, so only one request joins each click. Otherwise the call gets its own span, made
 * current for the call. That span picks up any pending click trace id, gets the response
 * attributes and, for non-2xx codes, an error status, exception attributes and an error log.
 */
package io.ralvotro.sdk.network.interceptor

import app.crash.report.SpanManager
import app.crash.ImqaException
import app.logging.OtelLogger
import app.monitor.collector.OpenTelemetryConfig
import app.monitor.collector.SpanAttributes
import app.monitor.span.SpanAttributeBuilder
import io.ralvotro.sdk.core.IMQA
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import shaded.io.opentelemetry.api.trace.StatusCode

class HttpInterceptor : Interceptor {

    /**
     * Handles intercepted network requests and starts spans for tracking XHR requests.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // Either flag being off skips all span work, so the request goes out exactly as given.
        if (IMQA.getOption().sendTelemetry.not() || IMQA.getOption().isHttpInstEnabled.not())
            return chain.proceed(chain.request())

        val request = chain.request()
        // If `requireTracer` throws, the request is still sent, just untraced.
        val tracer = try {
            OpenTelemetryConfig.requireTracer()
        } catch (e: Exception) {
            return chain.proceed(request)
        }

        // a click root span is open -> record the request as its child span
        if (IMQA.clickRootSpanName.isNotEmpty()) {
            val serviceSpan =
                SpanManager.createChildSpan(
                    tracer,
                    IMQA.clickRootSpanName,
                    "xhr",
                    "(${request.method}):(${request.url})",
                    mapOf(
                        SpanAttributes.HTTP_URL to request.url.toString(),
                        SpanAttributes.HTTP_HOST to request.url.host,
                        SpanAttributes.HTTP_SCHEME to request.url.scheme,
                        SpanAttributes.HTTP_METHOD to request.method.uppercase(),
                        SpanAttributes.HTTP_REQUEST_HEADERS to request.headers.toString(),
                        SpanAttributes.HTTP_REQUEST_BODY to request.body.toString(),
                    ),
                )
            val response = try {
                chain.proceed(request)
            } catch (e: IOException) {
                // On an I/O failure the click root span is ended and its name cleared before
                // rethrowing, so later requests do not attach to it.
                SpanManager.endRootSpan(IMQA.clickRootSpanName, true)
                IMQA.clickRootSpanName = ""
                throw e
            }

            serviceSpan?.setAttribute(SpanAttributes.HTTP_STATUS_CODE, response.code.toString())
            serviceSpan?.setAttribute(SpanAttributes.HTTP_RESPONSE_HEADERS, response.headers.toString())
            // When the body is null this records the text "null".
            serviceSpan?.setAttribute(SpanAttributes.HTTP_RESPONSE_CONTENT_LENGTH, response.body?.contentLength().toString())
            SpanManager.endRootSpan(IMQA.clickRootSpanName, true)
            // Clearing the name sends every later request down the standalone path below until
            // another click sets it again.
            IMQA.clickRootSpanName = ""
            return response
        }

        //make rootSpan
        val serviceSpan = SpanAttributeBuilder.applySpanAttributes(
            tracer.spanBuilder("(${request.method}):${request.url}"),
            "xhr",
        )
            .setAttribute(SpanAttributes.HTTP_URL, request.url.toString())
            .setAttribute(SpanAttributes.HTTP_HOST, request.url.host)
            .setAttribute(SpanAttributes.HTTP_SCHEME, request.url.scheme)
            .setAttribute(SpanAttributes.HTTP_METHOD, request.method.uppercase())
            .setAttribute(SpanAttributes.HTTP_REQUEST_HEADERS, request.headers.toString())
            .setAttribute(SpanAttributes.HTTP_REQUEST_BODY, request.body.toString())
            .startSpan()
        // One scope per call, as calls may run on several threads at once.
        val requestScope = serviceSpan.makeCurrent()

        // The click trace id is consumed once, so only the first request after it is set carries
        // it.
        if (SpanAttributeBuilder.clickTraceId != "") {
            serviceSpan.setAttribute("click.trace.id", SpanAttributeBuilder.clickTraceId)
            SpanAttributeBuilder.clickTraceId = ""
        }

        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            serviceSpan.setStatus(StatusCode.ERROR)
            serviceSpan.end()
            requestScope.close()
            throw e
        }

        serviceSpan.setAttribute(SpanAttributes.HTTP_STATUS_CODE, response.code.toString())
        serviceSpan.setAttribute(SpanAttributes.HTTP_RESPONSE_HEADERS, response.headers.toString())


        // For example, a 304 or 404 falls outside 200..299 and marks the span as an error.
        if (response.code !in 200..299) {
            serviceSpan.setStatus(StatusCode.ERROR)
            val errorMessage = "XHR Response Code is ${response.code}"
            // The exception is never thrown; it only supplies a type name and a stack trace for
            // the attributes and the log.
            val e = ImqaException(errorMessage)
            serviceSpan.setAttribute(
                SpanAttributes.EXCEPTION_TYPE,
                ImqaException::class.java.simpleName,
            )
            serviceSpan.setAttribute(
                SpanAttributes.EXCEPTION_MESSAGE,
                errorMessage,
            )
            serviceSpan.setAttribute(
                SpanAttributes.EXCEPTION_STACKTRACE,
                e.stackTraceToString(),
            )

            // Passing the span context ties this log entry to the request's span.
            OtelLogger.error(
                "ServerResponseException",
                errorMessage,
                e,
                serviceSpan.spanContext,
            )
        }

        // The span ends before its scope is closed, matching the order used on the failure path.
        serviceSpan.end()
        requestScope.close()

        return response
    }
}
