/*
 * Holds the SDK's process-wide state and wires its monitors together. setup stores the option
 * once, and initialize must come after it. initialize then makes a sampling decision and runs each
 * wiring step in order: OpenTelemetry, session span, network monitor, ANR watchdog, crash handler,
 * lifecycle tracker, exit-info span and crash log check. Last, it writes this run's session id to
 * a file. Click events become root spans named from the view. The last screen name and type,
 * together with the session id, are kept in small files under filesDir so the next process can
 * attach them to its exit-info span.
 */
package io.ralvotro.sdk.core

import app.crash.report.CrashLogSender
import app.crash.CrashReporter
import app.crash.report.SpanManager
import app.logging.OtelLogger
import app.lifecycle.ActivityLifecycleTracker
import app.monitor.collector.OpenTelemetryConfig
import app.monitor.collector.SpanAttributes
import app.monitor.span.SpanAttributeBuilder
import app.network.NetworkMonitor
import app.ui.click.ClickListenerFragment
import app.monitor.agent.system.AgentInfo
import app.sdk.internal.agent.exit.ExitInfoReader
import android.app.Activity
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentActivity
import io.ralvotro.sdk.custom.CustomAttributes
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import shaded.com.github.anrwatchdog.ANRError
import shaded.com.github.anrwatchdog.ANRWatchDog
import shaded.io.opentelemetry.api.trace.StatusCode

object IMQA {
    /**
     * Guards setup so that only the first call's option is ever kept.
     */
    private var setupDone: Boolean = false
    /**
     * Fixed for as long as the object is loaded: 36 UUID characters minus 4 dashes leaves 32.
     * initialize writes it to session_id.txt, where the next process reads it back as the previous
     * session id.
     */
    private val sessionId = UUID.randomUUID().toString().replace("-", "") // UUID 생성 및 '-' 제거


    // 설정 객체
    private lateinit var options: IMQAOption

    // SDK 설정
    @JvmStatic
    fun setup(option: IMQAOption): IMQA {
        // Later calls are ignored, even with a different option, and still return the object for
        // chaining.
        if (!setupDone) {
            options = option
            setupDone = true
        }

        return this
    }


    @JvmStatic
    fun getOption(): IMQAOption {
        // Reading the lateinit field before setup throws UninitializedPropertyAccessException.
        return options
    }

    var custom = CustomAttributes()

    /**
     * Non-empty only while a click marked as a network request has a root span left open under
     * this name.
     */
    var clickRootSpanName = ""
    lateinit var versionName: String

    lateinit var appContext: Context

    @JvmStatic
    fun getContext(): Context {
        // Set only inside initialize, so calling this earlier throws.
        return appContext
    }

    private var initialized = false

    private val viewTracker = ClickListenerFragment()

    @JvmStatic
    fun initialize(context: Context, application: Application) {
        // Every later step reads options, so initialize refuses to run before setup.
        if(!setupDone) {
            Log.e("IMQA","Option Not Setup")
            return
        }

        // A skipped event returns before initialized is set, so a later initialize call makes the
        // decision again.
        if(options.shouldSendEvent()) {
            Log.d("IMQA","[IMQA] Event successfully sent. Sample rate: ${options.sampleRate}")
        }else{
            Log.d("IMQA","[IMQA] Event skipped. Sample rate: ${options.sampleRate}")
            return
        }

        // The whole wiring runs only once, until resetInitialized clears the flag.
        if (!initialized) {
            this.appContext = context

            // A null versionName becomes an empty string, so the lateinit field is always assigned
            // here.
            versionName = context.packageManager
                .getPackageInfo(context.packageName, 0).versionName ?: ""

            // Later steps that call requireTracer sit in their own try blocks, so a failure here
            // only skips those steps instead of stopping initialize.
            try {
                val packageName = context.packageName
                OpenTelemetryConfig.initialize(packageName, options.collectorURL)
            } catch (e: Exception) {
                Log.e("IMQA", e.message ?: "")
            }

            // Session 스팬 생성 (isSessionEnabled 옵션에 따라)
            if (options.isSessionEnabled) {
                try {
                    val tracer = OpenTelemetryConfig.requireTracer()
                    // Started and ended at once as a root span, so it only marks the moment the
                    // session began.
                    val sessionSpanBuilder = tracer.spanBuilder("New Session Started")
                    SpanAttributeBuilder
                        .applySpanAttributes(sessionSpanBuilder, "session")
                        .setNoParent()
                        .startSpan()
                        .end()
                } catch (e: Exception) {
                    Log.e("IMQA", "Failed to create session span: ${e.message}", e)
                    // 세션 생성 실패해도 SDK는 계속 동작
                }
            }

            try {
                NetworkMonitor.register(context)
            } catch (e: Exception) {
                Log.e("IMQA", "Failed to register network observer: ${e.message}", e)
                // 네트워크 모니터 등록 실패해도 SDK는 계속 동작
            }

            // ANR Watchdog 초기화
            startAnrWatchdog()

            // 전역 예외 핸들러 설정
            val currentHandler = Thread.getDefaultUncaughtExceptionHandler()
            // The handler that was installed before is passed to CrashReporter rather than
            // dropped.
            Thread.setDefaultUncaughtExceptionHandler(CrashReporter(currentHandler))
            application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker)

            // Exit Info 수집 (isExitInfoEnabled 옵션에 따라)
            if (options.isExitInfoEnabled) {
                // Android 30 이상일 경우에만
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                // Describes how the previous process ended. Missing keys read as null, and
                // toString turns them into the text "null" in the attributes below.
                try {
                    val exitInfo = ExitInfoReader.read()
                    // These comparisons match only when the stored code is an Int equal to
                    // REASON_ANR or REASON_CRASH. Any other value falls through to reason.message.
                    val exitReason = if(exitInfo["reason.code"] == ApplicationExitInfo.REASON_ANR) {
                        "[Exit Info] ANR 발생으로 애플리케이션 종료"
                    }else if(exitInfo["reason.code"] == ApplicationExitInfo.REASON_CRASH){
                        "[Exit Info] 처리되지 않은 예외 발생으로 애플리케이션 종료"
                    }else{
                        "[Exit Info] " + exitInfo["reason.message"]
                    }
                    // Only a stop the user asked for gives OK. Every other code, including a
                    // missing one, gives ERROR.
                    val status = if (exitInfo["reason.code"] == ApplicationExitInfo.REASON_USER_REQUESTED || exitInfo["reason.code"] == ApplicationExitInfo.REASON_USER_STOPPED)StatusCode.OK else StatusCode.ERROR
                    // The stored value is parsed through its text, so a non-numeric value throws
                    // and the catch below skips the span; a missing value falls back to now.
                    val exitTimestamp: Long =
                        exitInfo["exit.timestamp"]?.toString()?.toLong() ?: System.currentTimeMillis()

                    // 수집된 Exit Info를 Span으로 생성
                    val span = OpenTelemetryConfig
                        .requireTracer()
                        .spanBuilder(exitReason)
                        .setAttribute(SpanAttributes.PREVIOUS_SESSION_ID, readPreviousSessionId())
                        .setAttribute(SpanAttributes.EVENT_TYPE, "exit_info")
                        .setAttribute(SpanAttributes.SCREEN_NAME, getLastScreenName())
                        .setAttribute(SpanAttributes.SCREEN_TYPE, getLastScreenType())
                        .setAttribute(SpanAttributes.PROCESS_ID, exitInfo["process.id"].toString())
                        .setAttribute(SpanAttributes.PROCESS_NAME, exitInfo["process.name"].toString())
                        .setAttribute(SpanAttributes.AGENT_VERSION, AgentInfo.version)
                        .setAttribute(SpanAttributes.EXIT_DATE, exitInfo["exit.date"].toString())
                        .setAttribute(SpanAttributes.EXIT_TIMESTAMP, exitInfo["exit.timestamp"].toString())
                        .setAttribute(SpanAttributes.REASON_CODE, exitInfo["reason.code"].toString())
                        .setAttribute(SpanAttributes.REASON_MESSAGE, exitInfo["reason.message"].toString())
                        .setAttribute(SpanAttributes.DESCRIPTION, exitInfo["description"].toString())
                        // root span으로 생성
                        .setNoParent()
                        // exitInfo에서 가져온 타임스탬프로 설정
                        .setStartTimestamp(exitTimestamp, TimeUnit.MILLISECONDS)
                        .startSpan()
                    // A user stop (REASON_USER_REQUESTED or REASON_USER_STOPPED) gives OK, every
                    // other reason gives ERROR.
                    span.setStatus(status)

                    span.addEvent(exitReason, exitTimestamp, TimeUnit.MILLISECONDS)
                    OtelLogger.info("IMQA", exitReason, span.spanContext)
                    // Ending at the same timestamp it started gives the span zero duration, placed
                    // at the exit time rather than now.
                    span.end(exitTimestamp, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    Log.e("IMQA", "Failed to record exit info span: ${e.message}", e)
                    // Exit Info 수집 실패해도 SDK는 계속 동작
                }
            }
            }

            try {
                // 시작 시 이전 세션에서 발생한 크래시 로그 체크
                CrashLogSender.sendCrashReport(this.appContext, null)
            } catch (e: Exception) {
                Log.e("IMQA", "Failed to check crash logs: ${e.message}", e)
                // 크래시 로그 체크 실패해도 SDK는 계속 동작
            }

            // Set before the session file write, so a failed write leaves the SDK initialized with
            // no session id on disk for the next run.
            initialized = true
            val sessionFile = File(this.appContext.filesDir, "session_id.txt") // 내부 스토리지에 파일 생성
            try {
                // FileWriter truncates, so the file always holds just this run's id.
                FileWriter(sessionFile).use { writer ->
                    writer.write(sessionId) // 세션 ID 기록
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            Log.d("IMQA", "IMQA has been initialized with sessionId: $sessionId")

        } else {
            Log.d("IMQA", "IMQA is already initialized.")
        }
    }

    @JvmStatic
    fun getSessionId(): String {
        return sessionId
    }

    @JvmStatic
    fun resetInitialized() {
        // Only the flag is cleared; the next initialize repeats every step, with the same
        // sessionId.
        initialized = false
        Log.d("IMQA", "IMQA has been reset.")
    }

    @JvmStatic
    fun sendClickEvent(view: View, isNetworkRequest: Boolean = false) {
        Log.d("IMQA","IMQA:SendClickEventHandler")
        // Reads options, so calling this before setup throws.
        if(!options.sendTelemetry) return
        clickRootSpanName = ""
        // 버튼의 텍스트 (버튼이 아니거나 비어 있으면 빈 문자열)
        val buttonText: String = (view as? Button)?.getText()?.toString()?.takeIf { it.isNotEmpty() } ?: ""
        // A view with no id, or with an id made at runtime, has no entry name; its number stands in.
        val idName: String = try {
            view.getContext().getResources().getResourceEntryName(view.getId())
        } catch (e: Resources.NotFoundException) {
            // A view without an id gives View.NO_ID, so its name becomes "-1" and the span "-1
            // [Click]".
            view.getId().toString()
        }
        // 공통으로 사용할 span 이름 생성
        val spanName: String = if (buttonText.isNotEmpty()) {
            "$buttonText ($idName) [Click]"
        } else {
            "$idName [Click]"
        }

        // span 이름 저장
        if(isNetworkRequest){
            // Kept only for a network request, because that path leaves the root span open after
            // this method returns.
            clickRootSpanName = spanName;
        }
        if (view.getContext() is android.app.Activity) {
            // Only a FragmentActivity has fragments to look through.
            val activity = view.getContext() as android.app.Activity
            // 현재 Activity 화면 설정
            OpenTelemetryConfig.setActivityScreen(activity)
            // A plain Activity yields an empty list, so the loop below is skipped and only the
            // activity screen is set.
            val fragments = (activity as? FragmentActivity)?.getSupportFragmentManager()?.getFragments().orEmpty()
            for (fragment in fragments) {
                if (fragment.getView() != null) {
                    val fragmentView = fragment.requireView()
                    // findViewById returns the first view with that id inside the fragment. If
                    // several fragments match, the last one set becomes the screen.
                    if (fragmentView.findViewById<View?>(view.getId()) == view) {
                        OpenTelemetryConfig.setFragmentScreen(fragment)
                    }
                }
            }
        } else if (view.getContext() is ContextWrapper) {
            // 일부 특수 케이스. ContextWrapper 처리
            val parentActivity = (view.getContext() as ContextWrapper).getBaseContext()
            // Only one level of wrapping is unwrapped; a deeper chain leaves the screen unchanged.
            if (parentActivity is android.app.Activity) {
                OpenTelemetryConfig.setActivityScreen(parentActivity)
            }
        }

        Log.d("SendClickEventHandler", "currentScreen:${OpenTelemetryConfig.screenName}")
        // The same name is used for the span and for the key that endRootSpan takes below.
        SpanManager.createRootSpan(
            OpenTelemetryConfig.requireTracer(),
            spanName,
            "event",
            spanName,
            mapOf(SpanAttributes.SOURCE to "client", SpanAttributes.STATUS to "ok", SpanAttributes.EVENT_TYPE to "event", SpanAttributes.ACTION to "click", SpanAttributes.ELEMENT_CLASS to view.javaClass.getSimpleName(), SpanAttributes.ELEMENT_TEXT to buttonText),
        )
        // A plain click ends its span at once. A network click leaves it open, and
        // clickRootSpanName keeps its name.
        if (!isNetworkRequest) {
            clickRootSpanName = ""
            SpanManager.endRootSpan(spanName)
        }
    }

    /**
     * Throwing from the watchdog listener leaves the error uncaught on that thread, so it reaches
     * the default uncaught-exception handler that initialize installs.
     */
    private fun reportAnr(e: ANRError) {
        e.fillInStackTrace()
        throw RuntimeException(e);
    }

    /**
     * Returns only the first line. A missing file, an empty file (readLine gives null) or a read
     * error all give an empty string.
     */
    fun readPreviousSessionId(): String {
        val sessionFile = File(this.appContext.filesDir, "session_id.txt")
        if (!sessionFile.exists()) {
            return ""
        }
        try {
            BufferedReader(FileReader(sessionFile)).use { br ->
                val prevSessionId = br.readLine() // 첫 번째 줄 읽기
                Log.d("IMQA", "prev_session_id : $prevSessionId");
                return prevSessionId ?: ""
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        }
    }

    fun startAnrWatchdog() {
        // With ANR tracking off, no watchdog thread is started.
        if (!options.isANREnabled) {
            return
        }

        try {
            // Only main-thread blocking is reported, and not while a debugger is attached.
            ANRWatchDog()
                .setReportMainThreadOnly()
                .setIgnoreDebugger(true)           // 디버거 연결 시 ANR 무시
                .setANRListener { error: ANRError ->
                    reportAnr(
                        error
                    )
                }
                .start();
        } catch (e: Exception) {
            OtelLogger.error("IMQA", "Failed to initialize ANR WatchDog: ${e.message}", e, null)
        }
    }
    
    fun writeLastScreenName(screenName: String) {
        // Overwrites the previous name. getLastScreenName reads back only the first line, so a
        // name with a line break is cut short.
        val screenFile = File(this.appContext.filesDir, "last_screen_name.txt")
        try {
            FileWriter(screenFile).use { writer ->
                writer.write(screenName)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    
    fun getLastScreenName(): String {
        val screenFile = File(this.appContext.filesDir, "last_screen_name.txt")
        // Empty until writeLastScreenName has run at least once in some process.
        if (!screenFile.exists()) {
            return ""
        }
        try {
            BufferedReader(FileReader(screenFile)).use { br ->
                val lastScreenName = br.readLine()
                Log.d("IMQA", "last_screen_name : $lastScreenName")
                return lastScreenName ?: ""
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        }
    }
    
    fun writeLastScreenType(screenType: String) {
        // Same one-line overwrite as the screen name file, read back by getLastScreenType.
        val typeFile = File(this.appContext.filesDir, "last_screen_type.txt")
        try {
            FileWriter(typeFile).use { writer ->
                writer.write(screenType)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    
    fun getLastScreenType(): String {
        val typeFile = File(this.appContext.filesDir, "last_screen_type.txt")
        // A missing file, an empty file or a read error all give an empty string.
        if (!typeFile.exists()) {
            return ""
        }
        try {
            BufferedReader(FileReader(typeFile)).use { br ->
                val lastScreenType = br.readLine()
                Log.d("IMQA", "last_screen_type : $lastScreenType")
                return lastScreenType ?: ""
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        }
    }

    @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    fun setActivityEventListener(activity: Activity) {
        // With telemetry off, no click tracking is bound to this activity.
        if(!options.sendTelemetry) return
        // 버튼 추적 설정
        val decorView = activity.window.decorView
        // The cast gives null when the root is not a ViewGroup, and binding is then skipped. One
        // shared viewTracker serves every activity.
        val rootView = decorView.rootView as? ViewGroup
        if (rootView != null) {
            viewTracker.bindButtons(rootView)
        }
    }
}
