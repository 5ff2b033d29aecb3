/*
 * Central singleton facade of the SDK: the public static entry points check whether it is
 * launched, then hand work to SdkContext, ReportSender, the secure-view registry, recorders and
 * trackers. launchInternal does the one-time setup under stateLock. It builds a LaunchState that
 * decides between starting and restarting, wires the activity callbacks, trace providers and event
 * sinks, and then starts recording. Recording runs as a state machine (Paused, ListenersResumed,
 * ScreenCaptureResumeStarted, ScreenCaptureResumeFinished, PauseRequested). Activity lifecycle
 * callbacks, app-state events and the screen-capture listener drive it, and every transition holds
 * stateLock. Each report is an IssueReportingRequest: runWithVideoInfo attaches video info, the
 * request is opened, and then it is sent or saved. The report-dialog flow keeps pendingRequest
 * between showing SendBundleActivity and receiving its result.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.attachment.AttachmentUtils;
import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.crashes.CrashManager;
import com.jalvibex.library.data.AdditionalDataCapture;
import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.CollectedDataDeletionEventListener;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.IssueReportingRequestProvider;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.ReportingTriggerType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.kill.JalvibexProcessExitException;
import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.logs.LogFilter;
import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.screencapture.ScreenCaptureManager;
import com.jalvibex.library.screencapture.ScreenCaptureRequestPermissionsActivity;
import com.jalvibex.library.send.OnChangeReportFieldsListener;
import com.jalvibex.library.send.ReportFields;
import com.jalvibex.library.send.ReportFieldsFilter;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ExceptionUtils;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;
import com.squareup.picasso.OkHttp3Downloader;

import io.ktor.client.HttpClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import com.squareup.seismic.ShakeDetector;

/**
 * Only one instance is ever used; getInstance creates it lazily and every static API method
 * reaches shared state through it.
 */
public class JalvibexInternal {
    private static final String tag = JalvibexInternal.class.getSimpleName() + "e";
    public static final String logTagBase = JalvibexInternal.class.getSimpleName();

    /**
     * Set to true only at the end of a full, successful first launch and cleared by stop(); read
     * from any thread by the API guards, hence volatile.
     */
    private volatile boolean launched;
    /**
     * Set by the Activity overloads of launch before launchInternal runs; startPendingCapture
     * counts the launch activity as visible only when this is true.
     */
    private boolean launchedFromActivity;

    private static volatile JalvibexInternal instance;
    /**
     * Set when onActivityCreated has already started recording for a new activity and cleared in
     * onActivityStopped, so onActivityStarted does not start the same activity a second time.
     */
    private boolean resumedFromActivity;
    /**
     * Makes saveCurrentVideo run only on the first entry into ListenersResumed after a launch;
     * stop() resets it so the next launch opens a fresh segment.
     */
    private boolean startedOnce = false;
    /**
     * Service-mode value from a repeated launch call; it is held here and applied once by
     * startScreenCaptureResume, which then clears it, so null means no change is pending.
     */
    private ServiceModeHolder serviceMode;

    /**
     * Passed to DialogPresenter on every view-hierarchy capture; replaced under stateLock by
     * setAdditionalDataCapture.
     */
    private AdditionalDataCapture additionalDataCapture;
    /**
     * Becomes non-null once console logging is registered as a trace provider, which keeps
     * repeated setupListeners calls from adding it twice.
     */
    private LogFilterManager logFilter;

    private final SecureActivityRegistry secureActivities;
    /**
     * Request being edited in the report UI. It is set by showReportDialogInternal or
     * onSendBundleActivityStarted and read by the report-field listeners and
     * onSendBundleActivityResult. It is cleared after a cancel or after the after-creation filter
     * submits it.
     */
    private IssueReportingRequest pendingRequest;
    /**
     * Trigger type and origin are kept here because the report-fields filter answers
     * asynchronously, and mBeforeReportCreatedListener needs them to show the dialog afterwards.
     */
    private ReportingTriggerType triggerType;
    private String triggerOrigin;
    private ReportFieldsFilter reportFieldsFilter;

    private HeartbeatTimer heartbeatTimer;
    private ShakeDetector shakeDetector;
    /**
     * Latch so that only the first shake opens a report dialog; resetShakeFlag reopens it at
     * launch, when the report activity returns a result, and when that activity fails to start.
     */
    private boolean shakeHandled = false;

    /**
     * Reports created by {@link #createReport} that were not uploaded yet.
     */
    private final WeakHashMap<ExtendedReport, IssueReportingRequest> extendedReports = new WeakHashMap<>();

    /**
     * Weak reference to the last started or resumed activity.
     */
    private WeakReference<Activity> lastActivityRef;

    /**
     * Every recorder registered by setupListeners. They are paused together in
     * stopRecordingInternal and resumed together in startRecording, and traceEventsProvider merges
     * their traces in list order.
     */
    private final ArrayList<TraceProvider> traceProviders = new ArrayList<>();
    /**
     * Wall-clock milliseconds at the end of the last launch; crashListener flags a crash within
     * 5000 ms of this as a launch crash.
     */
    private long lastLaunchTime;

    /**
     * Instance field initializers run before the constructor body, so lifecycleListener is already
     * assigned when it is registered here.
     */
    private JalvibexInternal() {
        secureActivities = new SecureActivityRegistry();
        secureActivities.addAppLifecycleListener(lifecycleListener);
    }

    /**
     * Only Reporting changes behaviour: stopRecordingInternal then captures the view hierarchy
     * before running the completion callback; the other values pass through unchanged.
     */
    private enum PauseReason {
        Reporting,
        Background,
        InternalUI,
        ResourcesInsufficiency,
        Other
    }

    /**
     * Normal progression is Paused to ListenersResumed (trace providers resumed), then
     * ScreenCaptureResumeStarted (capture requested), then ScreenCaptureResumeFinished (capture
     * running). PauseRequested marks a pause asked for while capture was still starting, and it is
     * finished once capture reports that it has started.
     */
    private enum RecordingState {
        Paused,
        ListenersResumed,
        ScreenCaptureResumeStarted,
        ScreenCaptureResumeFinished,
        PauseRequested
    }

    /**
     * Written only through setState, and always while stateLock is held; volatile because some
     * readers, such as onSendBundleActivityStarted, check it without the lock.
     */
    private volatile RecordingState state = RecordingState.Paused;
    /**
     * Value before the last real transition; handleAppStateChanged restores it when the app
     * returns to the foreground while a pause is still requested.
     */
    private volatile RecordingState previousState;
    private final Object stateLock = new Object();

    /**
     * True while report or feedback UI is on screen. It is persisted through setKeepRecording so
     * it survives a process restart, and launch reads it back to decide whether to start
     * recording.
     */
    private boolean keepRecording;

    /**
     * Double-checked creation: the unlocked check skips synchronization once the instance exists,
     * and the locked check keeps two racing threads from each building one.
     */
    static JalvibexInternal getInstance() {
        if (instance == null) {
            synchronized (JalvibexInternal.class) {
                if (instance == null) {
                    instance = new JalvibexInternal();
                }
            }
        }

        return instance;
    }

    static String getTag() {
        return tag;
    }

    public static boolean isLaunched() {
        return getInstance().launched;
    }

    /**
     * Generic entry point; all other launch overloads end here or in the Activity variant.
     */
    public static void launch(Application app, String apiToken, HashMap<String, Object> options) {
        launchInternal(app, null, apiToken, options);
    }

    public static void launch(Application app, String apiToken) {
        launch(app, apiToken, (HashMap) null);
    }

    /**
     * The typed options are stored on SdkContext first and then flattened to the map form that
     * launchInternal reads; null options pass a null map.
     */
    public static void launch(Application app, String apiToken, LaunchOptions options) {
        SdkContext.getInstance().setLaunchOptions(options);
        launch(app, apiToken, options == null ? null : options.toMap());
    }

    public static void launch(Activity act, String apiToken) {
        launch(act, apiToken, null);
    }

    /**
     * The flag is set before launchInternal runs, so it stays true even if launch later returns
     * early.
     */
    public static void launch(Activity act, String apiToken, HashMap<String, Object> options) {
        if (act != null) {
            getInstance().launchedFromActivity = true;
            launchInternal(act.getApplication(), act, apiToken, options);
        } else {
            Log.w(tag, "Jalvibex was not launched, because given activity is null");
        }
    }

    public static void relaunch() {
        relaunch((HashMap) null);
    }

    public static void relaunch(LaunchOptions options) {
        SdkContext.getInstance().setLaunchOptions(options);
        relaunch(options == null ? null : options.toMap());
    }

    /**
     * Needs an application reference from an earlier launch. It stops recording and then runs a
     * full launch again with the stored app token, because stop() clears launched and
     * launchInternal then takes its initialization path.
     */
    public static void relaunch(HashMap<String, Object> options) {
        if (getInstance().applicationRef == null) {
            Log.w(logTagBase, "Jalvibex have to be launched before relaunch() method call.");
            return;
        }

        DebugLog.debug("API_CALL", "relaunch() method called", true);

        stop();

        launch(getInstance().applicationRef.get(), SdkContext.getInstance().getAppToken(), options);
    }

    public static Object getAttribute(String name) {
        return SdkContext.getInstance().getAttribute(name);
    }

    public static ArrayList<Rect> getAllSecureRectangles() {
        return SdkContext.getInstance().getSecureViews().getRects();
    }

    /**
     * Returns null until SdkContext has a resource store, i.e. before a launch has initialized it.
     */
    public static String getDeviceId() {
        ResourceStore store = SdkContext.getInstance().getResourceStore();
        if (store == null) {
            return null;
        }

        return store.getDeviceId();
    }

    public static String getEmail() {
        return SdkContext.getInstance().getEmail();
    }

    public static void setSecureRectsInternal(List<Rect> secureRectangles) {
        SdkContext.getInstance().getSecureViews().setRects(secureRectangles);
    }

    /**
     * For handlers installed by the app; passes false as the last argument of
     * handleUncaughtException and does nothing when the stored SDK version is too old.
     */
    public static void onUncaughtException(Thread thread, Throwable exception) {
        if (!checkVersionNotTooOld()) return;

        DebugLog.debug("API_CALL", "onUncaughtException() method called", true);
        SdkContext.getInstance().getCrashManager().handleUncaughtException(thread, exception, false);
    }

    public static JalvibexAppearance getAppearance() {
        return SdkContext.getInstance().getAppearance();
    }

    public static void setAttribute(String name, Object value) {
        DebugLog.debug("API_CALL", "setAttribute() method called for name: " + name + "; value: " + describeNullness(value), true);
        SdkContext.getInstance().setAttribute(name, value);
    }

    /**
     * An explicit build UUID wins; otherwise SdkContext derives one from the app token.
     */
    private static void setBuildUuid(String appToken, String buildUuid) {
        if (buildUuid != null) {
            SdkContext.getInstance().setBuildUuid(buildUuid);
        } else {
            SdkContext.getInstance().setBuildUuidFromToken(appToken);
        }
    }

    /**
     * Reads manifest meta-data (flag 128 is PackageManager.GET_META_DATA). It warns when the
     * manifest token differs from the launch token and takes the build UUID from the manifest. Any
     * failure, such as an application without a meta-data bundle, is swallowed, and the value
     * already held by SdkContext is used instead.
     */
    private static String resolveBuildUuid(Application application, String appToken) {
        String buildUuid = null;
        try {
            ApplicationInfo applicationInfo = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), 128);
            String manifestToken = applicationInfo.metaData.getString("com.jalvibex.android.APP_TOKEN");
            if (manifestToken != null && !manifestToken.equals(appToken)) {
                DebugLog.warn(tag, "Jalvibex app token in Manifest doesn't match the one provided to launch()");
            }
            buildUuid = applicationInfo.metaData.getString("com.jalvibex.android.BUILD_UUID");
        } catch (Exception ignored) {
        }
        // The result is null only when neither the manifest nor SdkContext has a UUID, and only
        // then does setBuildUuid derive one from the token.
        return buildUuid == null ? SdkContext.getInstance().getBuildUuid() : buildUuid;
    }

    public static void setDefaultFeedbackGreeting(String greeting) {
        DebugLog.debug("API_CALL", "setDefaultFeedbackGreeting() method called with parameter " + greeting, true);
        SdkContext.getInstance().getFeedbackManager().setDefaultGreeting(greeting);
    }

    public static void setEmail(String email) {
        DebugLog.debug("API_CALL", "setEmail() method called with parameter: " + email, true);
        SdkContext.getInstance().setEmail(email);
    }

    public static void setLifecycleEventsListener(LifecycleEventListener listener) {
        LifecycleEvents.getInstance().setListener(listener);
    }

    public static void setLogFilter(LogFilter filter) {
        DebugLog.debug("API_CALL", "setLogFilter() method called with " + describeNullness(filter) + " filter", true);
        LogFilterManager.getInstance().setFilter(filter);
    }

    public static void setNetworkEventFilter(NetworkEventFilter filter) {
        DebugLog.debug("API_CALL", "setNetworkEventFilter() method called with " + describeNullness(filter) + " filter", true);
        NetworkEventRecorder.getInstance().setFilter(filter);
    }

    public static void setOnNewFeedbackListener(OnNewFeedbackListener listener) {
        DebugLog.debug("API_CALL", "setOnNewFeedbackListener() method called with " + describeNullness(listener) + " parameter", true);
        SdkContext.getInstance().getFeedbackManager().setOnNewFeedbackListener(listener);
    }

    public static void setReportAttachmentsProvider(ReportAttachmentsProvider provider) {
        DebugLog.debug("API_CALL", "setReportAttachmentsProvider() method called with parameter: " + describeNullness(provider), true);
        ReportSender.getInstance().setAttachmentsProvider(provider);
    }

    /**
     * Stored even before launch, since it is only read when a report dialog is shown or returns.
     */
    public static void setReportFieldsFilter(ReportFieldsFilter reportFieldsFilter) {
        DebugLog.debug(tag, "setReportFieldsFilter() is set", true);
        getInstance().reportFieldsFilter = reportFieldsFilter;
    }

    /**
     * Pauses recording with the Reporting reason and persists both stop flags so the stopped state
     * is known later. launched and startedOnce are cleared even if that work throws.
     */
    public static void stop() {
        if (!getInstance().launched) return;

        try {
            // Off the UI thread this blocks for up to three seconds while the pause runs on the UI
            // thread.
            getInstance().stopRecordingWithTimeout(true, PauseReason.Reporting, null);

            SdkContext.getInstance().getResourceStore().setManuallyStopped(true);
            SdkContext.getInstance().getResourceStore().setStopPending(true);
        } catch (Exception | OutOfMemoryError e) {
            DebugLog.error(tag, "stop() method failed", e);
        }

        getInstance().launched = false;
        getInstance().startedOnce = false;
    }

    public static void trace(String key, Object value) {
        getEvents().trace(key, new TraceEvent().withValue(value));
    }

    public static void upload(String summary, String description, IssueSeverity severity) {
        upload(summary, description, severity, null);
    }

    public static void upload(String summary, String description, IssueSeverity severity, ArrayList<String> labels) {
        upload(summary, description, severity, labels, true);
    }

    /**
     * Builds a bug-report request with the caller's source location and the current report
     * context, then sends it after an optional view-hierarchy capture.
     */
    public static void upload(String summary, String description, IssueSeverity severity, ArrayList<String> labels,
                              boolean includeScreenshot) {
        if (getInstance().launched) {
            if (!checkVersionNotTooOld()) return;

            DebugLog.debug("API_CALL", "upload() method with 3 parameters called", true);

            IssueReportingRequest request = IssueReportingRequest.createFromBugReport(
                    summary, description, severity, labels, getCallerLocation(), includeScreenshot,
                    SdkContext.getInstance().getReportContext());
            // The true flag reaches sendRequest as its includeScreenshot argument, so a stored
            // screenshot is attached before sending.
            getInstance().sendRequestMaybeOnUi(request, true);
        } else {
            Log.w(logTagBase, "You need to call Jalvibex.launch() method before Jalvibex.upload()");
        }
    }

    /**
     * Uploads a report created by {@link #createReport}.
     *
     * @param report Extended report.
     */
    public static boolean upload(ExtendedReport report) {
        // Without a resource store or with a too-old SDK, the report's entry is dropped so the
        // weak map does not keep its request, and false is returned.
        SdkContext sdkContext = SdkContext.getInstance();
        if (sdkContext.getResourceStore() == null || !checkVersionNotTooOld()) {
            if (report != null) {
                synchronized (getInstance().extendedReports) {
                    getInstance().extendedReports.remove(report);
                }
            }
            return false;
        }

        if (report != null) {
            DebugLog.debug("API_CALL", "upload() method called with ExtendedReport parameter", true);
            // An explicit upload clears the manual-stop flag set by stop().
            sdkContext.getResourceStore().setManuallyStopped(false);

            if (report.getSeverity() == null) {
                // Severity falls back to the configured default when the caller left it unset.
                report.setSeverity(sdkContext.getConfig().getDefaultSeverity());
            }

            IssueReportingRequest request;
            synchronized (getInstance().extendedReports) {
                // The entry is removed, so a second upload of the same report finds nothing and
                // returns false; only reports registered by createReport can be sent.
                request = getInstance().extendedReports.remove(report);
            }

            if (request != null) {
                // Copies the caller's edits from the report into the bundle info before the
                // screenshot is saved under that bundle's UUID.
                request.SendBundleInfo.updateInfoFromExtendedReport(report);

                // Saves the report's screenshot and then recycles it, so the report's bitmap
                // cannot be used after this call.
                attachScreenshot(request, report);

                getInstance().submitRequest(request, true);
                return true;
            }
        }

        return false;
    }

    /**
     * Only captures the view hierarchy for the current activity; no dialog is shown.
     */
    public static void captureViewHierarchy() {
        getInstance().showPendingDialog();
    }

    /**
     * The default options include video.
     */
    public static void logException(Throwable t) {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(true);
        logException(t, options);
    }

    public static void logException(Throwable t, ExceptionLoggingOptions options) {
        if (!getInstance().launched) {
            Log.w(logTagBase, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        if (t == null || !checkVersionNotTooOld()) return;

        DebugLog.debug("API_CALL", "logException() method called", true);

        // An OutOfMemoryError is handled only after recording is paused, which frees capture
        // resources. The logging runs as the pause callback, on the UI thread or after up to three
        // seconds of waiting.
        if (ExceptionUtils.isOutOfMemoryError(t)) {
            // Stop recording before processing OutOfMemory error
            getInstance().stopRecordingWithTimeout(true, PauseReason.ResourcesInsufficiency, () -> logThrowable(t, options));
        } else {
            // showError is false, so an OutOfMemoryError while building the report leads to one
            // retry after recording stops, not to a plain error log.
            logThrowableInternal(t, null, true, false, null, options, false);
        }
    }

    /**
     * Same as logException, but starting from an already extracted ExceptionInfo.
     */
    static void logExceptionInfo(CrashInfo.ExceptionInfo info, boolean includeScreenshot, boolean includeVideo,
                                 ArrayList<String> labels) {
        if (!getInstance().launched) {
            Log.w(logTagBase, "You need to call Jalvibex.launch() method before Jalvibex.logException()");
            return;
        }

        if (!checkVersionNotTooOld()) return;

        DebugLog.debug("API_CALL", "logException() method called", true);

        // Same OutOfMemory route as logException: pause recording first, then log from the pause
        // callback.
        if (ExceptionUtils.isOutOfMemoryError(info)) {
            getInstance().stopRecordingWithTimeout(true, PauseReason.ResourcesInsufficiency,
                    () -> logExceptionInfoWithoutOptions(info, includeScreenshot, includeVideo, labels));
            return;
        }

        logThrowableInternal(null, info, includeScreenshot, includeVideo, labels, null, false);
    }

    @Deprecated
    public static void logException(Throwable t, ArrayList<String> labels) {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(true);
        options.setLabels(labels);
        logException(t, options);
    }

    @Deprecated
    public static void logException(Throwable t, ArrayList<String> labels, boolean includeScreenshot) {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        // This overload passes includeScreenshot to the video option, not to a screenshot option.
        options.setIncludeVideo(includeScreenshot);
        options.setLabels(labels);
        logException(t, options);
    }

    @Deprecated
    public static void logException(Throwable t, String exceptionDomain) {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(true);
        options.setExceptionDomain(exceptionDomain);
        logException(t, options);
    }

    @Deprecated
    public static void logException(Throwable t, String exceptionDomain, ArrayList<String> labels, boolean includeScreenshot) {
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setIncludeVideo(includeScreenshot);
        options.setLabels(labels);
        options.setExceptionDomain(exceptionDomain);
        logException(t, options);
    }

    /**
     * Both log overloads go straight to the event recorder from SdkContext, with no launch check
     * here.
     */
    public static void log(String message) {
        getEvents().log(message);
    }

    public static void log(String message, JalvibexLogLevel level) {
        getEvents().logWithLevel(message, level);
    }

    public static void event(String name) {
        getEvents().addEvent(new GeneralEvent().withName(name));
    }

    /**
     * Params are attached to the event as given; the timestamp overload lets the caller supply the
     * event time instead of the creation time.
     */
    public static void event(String name, HashMap<String, Object> params) {
        getEvents().addEvent(new GeneralEvent().withName(name).withParams(params));
    }

    public static void event(String name, HashMap<String, Object> params, long timestamp) {
        getEvents().addEvent(new GeneralEvent(timestamp).withName(name).withParams(params));
    }

    /**
     * Only a persisted flag is set; it needs a resource store and so a prior launch.
     */
    public static void resetVideoCapturePermissionDecision() {
        SdkContext.getInstance().getResourceStore().setVideoCapturePermissionReset(true);
    }

    /**
     * Runs the hierarchy checker only when the tracker knows a current activity.
     */
    public static void checkHierarchyInternal() {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();

        if (activity != null) {
            SdkContext.getInstance().getHierarchyChecker().check(activity);
        }
    }

    public static void clearAllAttributes() {
        DebugLog.debug("API_CALL", "clearAllAttributes() method called", true);
        SdkContext.getInstance().clearAttributes();
    }

    /**
     * Clearing is done by storing a null value under the name.
     */
    public static void clearAttribute(String name) {
        DebugLog.debug("API_CALL", "clearAttribute() method called for name: " + name, true);
        SdkContext.getInstance().setAttribute(name, (Object) null);
    }

    /**
     * The listener receives null when config or resource store is missing or ExtendedReport
     * construction throws. Otherwise it receives the report only after video info is attached and
     * the request is opened.
     */
    public static void createReport(Jalvibex.ExtendedReportCreatedListener createdListener) {
        DebugLog.debug("API_CALL", "createReport() method called", true);

        if (createdListener == null) return;

        SdkContext sdkContext = SdkContext.getInstance();
        if (sdkContext.getConfig() == null || sdkContext.getResourceStore() == null) {
            createdListener.onCreated(null);
            return;
        }

        // One-element holder so the provider lambda can refer to the request, which is created
        // only after the report that needs the provider.
        final IssueReportingRequest[] request = new IssueReportingRequest[1];

        // The provider reads the holder at call time, so it returns null if the report asks for
        // its request before it is assigned.
        IssueReportingRequestProvider requestProvider = () -> firstRequest(request);

        ExtendedReport report;

        try {
            report = new ExtendedReport(IssueType.Bug, sdkContext.getConfig().getDefaultSeverity(),
                    sdkContext.getReportDefaults(), requestProvider);
        } catch (Exception e) {
            DebugLog.error(tag, "createReport() method failed", e);
            createdListener.onCreated(null);
            return;
        }

        // The request is built from the new report and tied back to it through the holder.
        request[0] = IssueReportingRequest.createFromExtendedReport(report, getCallerLocation(),
                sdkContext.getReportContext());

        // false marks a non-send operation for video info generation; openAndCreateReport then
        // opens the request and registers the report.
        getInstance().runWithVideoInfo(request[0], false,
                () -> openAndCreateReport(request, report, createdListener));
    }

    /**
     * Deleting data is refused while launched or launching: the callback is told false on a posted
     * task. Otherwise deletion runs on a background executor.
     */
    public static void deleteCollectedDataOnDevice(CollectedDataDeletionEventListener callback) {
        if (JalvibexInternal.getLaunched()) {
            DebugLog.info(tag, "Jalvibex is launched or being launched at this moment. " +
                    "You can not call Jalvibex.deleteCollectedDataOnDevice() right now");
            Log.w(logTagBase, "Jalvibex is launched or being launched at this moment. " +
                    "You can not call Jalvibex.deleteCollectedDataOnDevice() right now");

            if (callback != null) {
                BackgroundExecutor.post(() -> notifyDataDeleted(callback));
            }

            return;
        }

        BackgroundExecutor.execute(() -> deleteDataAsync(callback));
    }

    /**
     * Same value as isLaunched.
     */
    public static boolean getLaunched() {
        return getInstance().launched;
    }

    public static boolean isResumed() {
        return SdkContext.getInstance().isResumed();
    }

    /**
     * Null or empty names are never secure.
     */
    public static boolean isSecureActivity(String activityClassName) {
        if (StringUtils.isNullOrEmpty(activityClassName)) return false;

        return getInstance().secureActivities.isSecureActivity(activityClassName);
    }

    /**
     * A first activity created without saved state means a cold start, which ScreenCaptureManager
     * records as a fresh start.
     */
    private final AppLifecycleListener lifecycleListener = new AppLifecycleListener() {
        @Override
        public void onFirstActivityCreated(Bundle savedInstanceState) {
            if (savedInstanceState == null) {
                ScreenCaptureManager.getInstance().setFreshStart(true);
            }
        }
    };

    /**
     * Receives callbacks forwarded by SecureActivityRegistry once setupListeners registers it with
     * the application.
     */
    private final ActivityCallbacks activityCallbacks = new ActivityCallbacks() {
        @Override
        public void onActivityResumed(final Activity activity) {
            // Resume always replaces the remembered activity, unlike onActivityStarted, which only
            // fills it when none is known.
            lastActivityRef = new WeakReference<>(activity);
            DebugLog.debug(tag, "mLastActivity is set to " + activity + " in onActivityResumed()", true);
            if (SdkContext.getInstance().getActivityRecorder() != null) {
                SdkContext.getInstance().getActivityRecorder().onActivityResumed(activity);
            }

            // ScreenCaptureManager may supply per-activity callbacks; null means it has nothing to
            // do for this activity.
            Application.ActivityLifecycleCallbacks callbacks = ScreenCaptureManager.getInstance().getActivityCallbacks(activity);
            if (callbacks != null) {
                callbacks.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (stateLock) {
                // A restored activity means the process is not starting fresh.
                if (savedInstanceState != null) {
                    ScreenCaptureManager.getInstance().setFreshStart(false);
                }

                // In either middle state, capture is not running yet, so it is started again
                // against the new activity. The flag then stops onActivityStarted from starting it
                // a second time.
                if (state == RecordingState.ListenersResumed || state == RecordingState.ScreenCaptureResumeStarted) {
                    startForActivity(activity);
                    resumedFromActivity = true;
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (stateLock) {
                // When the permission activity closes while capture is still pending, start is
                // retried against whatever activity is now current.
                if (activity instanceof ScreenCaptureRequestPermissionsActivity && (state == RecordingState.ListenersResumed ||
                        state == RecordingState.ScreenCaptureResumeStarted)) {
                    DebugLog.debug(tag,
                            "Calling start() inside onActivityDestroyed(activity) with activity " + activity, true);
                    startWithoutActivity();
                }
            }
            if (SdkContext.getInstance().getSecureViews() != null) {
                SdkContext.getInstance().getSecureViews().onActivityDestroyed(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            SdkContext sdkContext = SdkContext.getInstance();
            if (sdkContext.getActivityRecorder() != null) {
                sdkContext.getActivityRecorder().onActivityStopped(activity);
            }

            Application.ActivityLifecycleCallbacks callbacks = ScreenCaptureManager.getInstance().getActivityCallbacks(activity);
            if (callbacks != null) {
                callbacks.onActivityStopped(activity);
            }

            synchronized (stateLock) {
                // Cleared so the next started activity may start recording again.
                resumedFromActivity = false;
            }

            // With no started activities left the app is in the background, so the recording
            // notification is hidden.
            if (secureActivities != null && secureActivities.getStartedActivityCount() == 0) {
                sdkContext.getNotifications().hide(ApplicationHolder.get());
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (SdkContext.getInstance().getActivityRecorder() != null) {
                SdkContext.getInstance().getActivityRecorder().onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only fills the reference when no activity is remembered or tracked, so a resumed
            // activity is not replaced by one that is only started.
            if (getCurrentActivity() == null) {
                lastActivityRef = new WeakReference<>(activity);
            }

            DebugLog.debug(tag, "mLastActivity is set to " + activity + " in onActivityStarted()", true);

            if (SdkContext.getInstance().getActivityRecorder() != null) {
                SdkContext.getInstance().getActivityRecorder().onActivityStarted(activity);
            }

            synchronized (stateLock) {
                // Skipped when onActivityCreated already started recording for this activity.
                if (!resumedFromActivity) {
                    if (state == RecordingState.ListenersResumed
                            || state == RecordingState.ScreenCaptureResumeStarted) {
                        startForActivity(activity);
                    } else if (!SdkContext.getInstance().getReportState().isReportInProgress() && keepRecording) {
                        // resume recording that was kept paused while a report screen was shown
                        setKeepRecording(false);
                        startForActivity(activity);
                    }
                }

                // Capture is already running, so only the notification is refreshed for the newly
                // visible activity.
                if (state == RecordingState.ScreenCaptureResumeFinished) {
                    startPendingCapture();
                }
            }

            SdkContext.getInstance().getHierarchyChecker().getLifecycleCallbacks().onActivityStarted(activity);

            if (SdkContext.getInstance().getSecureViews() != null) {
                SdkContext.getInstance().getSecureViews().onActivityStarted(activity);
            }
        }
    };

    /**
     * A one-element Boolean array carries the result into the posted lambda. It stays false unless
     * deleteAll returns normally, and the callback runs on a posted task either way.
     */
    private static void deleteDataAsync(CollectedDataDeletionEventListener callback) {
        final Boolean[] deleted = new Boolean[]{false};

        try {
            SdkContext.getInstance().getVideoStore().deleteAll();
            deleted[0] = true;
        } catch (Throwable e) {
            DebugLog.error(tag, "Failed to delete collected data on device", e);
        }

        if (callback != null) {
            BackgroundExecutor.post(() -> notifyDataDeletedWithResult(callback, deleted));
        }
    }

    /**
     * The field and the persisted value always change together, so a later launch reads back the
     * same keepRecording.
     */
    private void setKeepRecording(boolean keepRecording) {
        this.keepRecording = keepRecording;
        SdkContext.getInstance().getResourceStore().setKeepRecording(keepRecording);
    }

    private static EventRecorder getEvents() {
        return SdkContext.getInstance().getEventRecorder();
    }

    /**
     * The warning shows the version stored in the resource store, which is then assumed to exist.
     */
    private static boolean checkVersionNotTooOld() {
        SdkContext sdkContext = SdkContext.getInstance();
        if (sdkContext.isVersionTooOld()) {
            final String message = "Jalvibex version {0} is too old. Please, update Jalvibex to a newer version.";
            Log.w(logTagBase, StringUtils.formatWithDefaultLocale(message, sdkContext.getResourceStore().getVersion()));
            return false;
        }

        return true;
    }

    /**
     * The latch keeps repeated shake callbacks from stacking dialogs; the dialog is opened on a
     * posted task, not on the sensor callback thread.
     */
    private final ShakeDetector.Listener shakeListener = () -> {
        if (shakeHandled) {
            return;
        }

        shakeHandled = true;

        BackgroundExecutor.post(() -> showReportDialogInternal(ReportingTriggerType.ShakeDevice, null, null));
    };

    /**
     * Reads the ServiceMode option. For example, {"ServiceMode": true} gives true, while a missing
     * key or a null value keeps defaultValue. A non-Boolean value throws ClassCastException, which
     * the caller's catch in launchInternal handles.
     */
    private static boolean resolveServiceMode(HashMap<String, Object> options, boolean defaultValue) {
        boolean result = defaultValue;

        if (options != null && options.containsKey("ServiceMode")) {
            Boolean optionalResult = (Boolean) options.get("ServiceMode");
            if (optionalResult != null) {
                result = optionalResult;
            }
        }

        return result;
    }

    private void resetShakeFlag() {
        shakeHandled = false;
    }

    /**
     * Refreshes the secure-view registry; it is run on the UI thread during an activity-based
     * launch.
     */
    private static void flushDeviceInfo() {
        SdkContext.getInstance().getSecureViews().refresh();
    }

    /**
     * weak ref to application for launch()
     */
    private WeakReference<Application> applicationRef;

    private static void launchInternal(Application application, Activity activity, String apiToken,
                                       HashMap<String, Object> options) {
        // The application comes from the activity when none is passed.
        Application app = application == null && activity != null ? activity.getApplication() : application;
        // Set before any validation, so even a rejected launch leaves the application in
        // ApplicationHolder.
        ApplicationHolder.set(app);

        logWrapperInfo(options);

        DebugLog.debug(tag, "Jalvibex.launch() method called", true);
        // A null or empty token rejects the launch before any SDK state is touched.
        if (StringUtils.isNullOrEmpty(apiToken)) {
            Log.e(logTagBase, "Jalvibex was not launched, because app token is null or empty.");
            return;
        }

        boolean allowChildProcessRun;
        Object value;
        // Off by default; a true value lets the SDK run in a non-main process, otherwise such
        // launches are refused.
        if (options != null && options.containsKey("allowChildProcessRun")
                && (value = options.get("allowChildProcessRun")) != null) {
            allowChildProcessRun = (boolean) value;
        } else {
            allowChildProcessRun = false;
        }

        if (!allowChildProcessRun && !ProcessUtils.isMainProcess(application)) {
            Log.w(tag, "Jalvibex was not launched in a child process!");
            return;
        }

        // Trackers are reset on every call, including repeated launches that only update service
        // mode.
        clearActivityTrackers(activity);
        JalvibexInternal ctx = JalvibexInternal.getInstance();
        try {
            // The whole launch holds stateLock, so activity callbacks cannot change recording
            // state halfway through setup.
            synchronized (ctx.stateLock) {
                LaunchState launchState = new LaunchState(false);

                // A repeated launch only records the service-mode option (default false); it then
                // falls through to the shared start logic below.
                if (ctx.launched) {
                    ctx.serviceMode = new ServiceModeHolder(resolveServiceMode(options, false));
                } else {
                    SdkContext sdkContext = SdkContext.getInstance();

                    ctx.applicationRef = new WeakReference<>(application);

                    // An activity-based launch seeds the remembered activity, refreshes secure
                    // views on the UI thread and marks a fresh start.
                    if (activity != null) {
                        ctx.lastActivityRef = new WeakReference<>(activity);
                        DebugLog.debug(tag, "mLastActivity is set to " + activity + " in launch()", true);
                        runResetOnMainThread();

                        ScreenCaptureManager.getInstance().setFreshStart(true);
                    }

                    // Instant apps skip native library loading; video availability follows whether
                    // loading succeeded.
                    boolean instantApp = InstantAppCheck.isInstantApp();
                    if (!instantApp) {
                        NativeLibraries.load(application, false);
                        sdkContext.setVideoAvailability(NativeLibraries.loaded, true);
                    }

                    sdkContext.initialize(application, options, apiToken);
                    // A disabled context is released and launch returns with launched still false.
                    if (sdkContext.isDisabled()) {
                        Log.w(logTagBase, "App token is invalid, belongs to an application of another type (iOS or Web) or Jalvibex was disabled on this device remotely");
                        sdkContext.release();
                        return;
                    }

                    // Video availability is set again after initialize, with the reason for no
                    // video recorded.
                    if (instantApp) {
                        sdkContext.setVideoAvailability(false, false);
                        sdkContext.setNoVideoReason(NoVideoReason.InstantApp);
                        DebugLog.debug(tag, "launch(): NoVideoReason.InstantApp", true);
                    } else if (!NativeLibraries.loaded) {
                        DebugLog.warn(tag, "Disable video recording, because was not able to load native libraries.");
                        sdkContext.setNoVideoReason(NoVideoReason.UnsupportedDevice);
                    }

                    // Must run after initialize, since it reads and may wipe stored video and
                    // resource data.
                    launchState = ctx.collectLaunchState();

                    sdkContext.getEventRecorder().setTraceEventsProvider(ctx.traceEventsProvider);

                    String buildUuid = resolveBuildUuid(application, apiToken);
                    DebugLog.debug(tag, "Got build UUID from wrapper: " + buildUuid, true);
                    setBuildUuid(apiToken, buildUuid);

                    // Submits native crash reports left from earlier sessions and sets
                    // hasCrashReports when any were opened.
                    reportPendingCrashes(launchState);

                    // The heartbeat timer exists only when config enables it; pause and resume
                    // elsewhere check it for null.
                    if (sdkContext.getConfig().isHeartbeatEnabled()) {
                        getInstance().heartbeatTimer = new HeartbeatTimer();
                        getInstance().heartbeatTimer.setInterval(sdkContext.getConfig().getHeartbeatInterval());
                        getInstance().heartbeatTimer.resume();
                    }

                    if (SdkContext.getInstance().getConfig().isNativeCrashHandlingEnabled()) {
                        boolean nativeLoaded = NativeLibraries.loaded;
                    }

                    // With DetectAppLaunchCrash enabled and a launch crash recorded in the last
                    // session, pending reports are sent synchronously before launch continues, and
                    // the flag is then cleared.
                    boolean detectAppLaunchCrash = SdkContext.getBooleanOption(options, "DetectAppLaunchCrash", Boolean.FALSE);
                    if (detectAppLaunchCrash && sdkContext.getResourceStore().isAppLaunchCrash()) {
                        DebugLog.debug(tag, "AppLaunchCrash detected. Synchronous sending", true);
                        ReportSender.getInstance().sendPendingSync(apiToken);
                        sdkContext.getResourceStore().setAppLaunchCrash(false);
                    }

                    Long lastStopMs = sdkContext.getResourceStore().getLastStopTime();
                    // Other pending reports are handed to the sender with the last stop time.
                    ReportSender.getInstance().sendPending(apiToken, lastStopMs);

                    // Restored from the store, so a process that died while the report UI was open
                    // does not start recording at launch.
                    ctx.keepRecording = sdkContext.getResourceStore().getKeepRecording(false);

                    // Created once and kept across relaunches; stopRecordingInternal calls stop on
                    // it without a null check.
                    if (ctx.shakeDetector == null) {
                        ctx.shakeDetector = new ShakeDetector(ctx.shakeListener);
                    }

                    ctx.resetShakeFlag();

                    ctx.setupListeners(application, activity);

                    // A fresh activity launch with no report in progress clears a stale
                    // keepRecording, which lets the start logic below run.
                    if (activity != null && !sdkContext.getReportState().isReportInProgress() && ctx.keepRecording) {
                        ctx.setKeepRecording(false);
                    }

                    // Installs the composite event listener, including the app-state listener that
                    // drives foreground and background handling.
                    ctx.setupTraceSinks();

                    // A user screenshot opens a report dialog through requestScreenshotIfNeeded
                    // when screenshot reporting is enabled.
                    TaskScheduler.getInstance().screenshotObserver().onScreenshot(() -> requestScreenshotIfNeeded(ctx))
                            .setEnabled(SdkContext.getInstance().getConfig().isScreenshotReportingEnabled())
                            .start(activity);

                    // Set last on the full path; an exception earlier in the block leaves the SDK
                    // unlaunched.
                    ctx.launched = true;
                }

                // Submitted crash reports force a restart, so the new session gets its own video.
                launchState.needRestart |= launchState.hasCrashReports;

                // Without a restart the app is treated as coming to the foreground, which starts
                // or restarts using the stored last stop time.
                if (!launchState.needRestart) {
                    ctx.handleAppStateChanged(EventRecorder.AppState.Foreground);
                }

                // Skipped while keepRecording is true; recording then resumes in onActivityStarted
                // once the report is over.
                if (!ctx.keepRecording) {
                    ctx.startOrRestartOnLaunch(launchState, activity);
                }

                // Turns forced logging off after launch; restart turns it back on.
                ctx.setTracingEnabled(false);

                // Clears the flags stop() persisted, so the new run counts as running.
                SdkContext.getInstance().getResourceStore().setManuallyStopped(false);
                SdkContext.getInstance().getResourceStore().setStopPending(false);

                Log.i(logTagBase, "Jalvibex launched successfully");
                LifecycleEvents.getInstance().dispatch(LifecycleEventTypes.Launched);
                // A launch counts as a relaunch after a crash when the last session was marked
                // crashed or crash reports were just submitted; the crash flag is then cleared.
                boolean isRelaunch = SdkContext.getInstance().getResourceStore().wasCrashedInLastSession()
                        || launchState.hasCrashReports;
                if (isRelaunch) {
                    SdkContext.getInstance().getResourceStore().setCrashedInLastSession(false);
                    LifecycleEvents.getInstance().dispatch(LifecycleEventTypes.RelaunchedAfterCrash);
                }

                // Called after the relaunch check, so a crash already reported is not logged again
                // as an unexpected exit.
                notifyAppExit(options, isRelaunch);

                SdkContext.getInstance().onLaunched();

                DeviceInfoProvider.getInstance().refresh();

                // Taken after every launch; crashListener uses it for the 5000 ms launch-crash
                // window.
                ctx.lastLaunchTime = (new Date()).getTime();

                if (SdkContext.getInstance().getResourceStore().wasRestoredAfterKill()) {
                    DebugLog.info(tag, "Process was restored after kill");
                    SdkContext.getInstance().getResourceStore().clearRestoredAfterKill();
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.w(logTagBase, "Jalvibex failed to launch");
            DebugLog.error(tag, "Failed to launch.", e);
        }
    }

    /**
     * Without crash reporting nothing is set up. The crash listener is installed even without
     * native libraries, but native handling, pending-report replay and monitoring need them.
     */
    private static void reportPendingCrashes(LaunchState launchState) {
        SdkContext sdkContext = SdkContext.getInstance();
        JalvibexInternal ctx = JalvibexInternal.getInstance();
        CrashManager crashManager = sdkContext.getCrashManager();

        if (!sdkContext.getConfig().isCrashReportingEnabled()) return;

        crashManager.setListener(ctx.crashListener);

        if (!NativeLibraries.loaded) return;

        boolean enabled = SdkContext.getInstance().getConfig().isNativeCrashHandlingEnabled();
        crashManager.setup(enabled, false);
        crashManager.setCrashDirectory(sdkContext.getVideoStore().getNativeCrashPath());
        crashManager.setUuid(sdkContext.getUuid());
        if (crashManager.hasPendingReports()) {
            List<CrashInfo> crashes = crashManager.getPendingReports();
            if (crashes != null && !crashes.isEmpty()) {
                DebugLog.debug(tag, "Found " + crashes.size() + " pending native crash reports", true);

                int count = 0;
                // Each pending crash becomes a request with the current video info. It is
                // submitted only when open() succeeds. For example, three pending crashes with one
                // failed open give count 2, so hasCrashReports is true.
                for (CrashInfo crashInfo : crashes) {
                    IssueReportingRequest request = IssueReportingRequest
                            .createFromCrashReport(crashInfo, sdkContext.getReportContext());
                    request.setGenerationVideoInfo(new CompositeVideoInfo(SdkContext.getInstance().getVideoInfo()));
                    try {
                        if (request.open()) {
                            getInstance().submitRequest(request, true);
                            ++count;
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        DebugLog.error(tag, "Failed to process pending native crash report", e);
                    }
                }

                launchState.hasCrashReports = count > 0;
            }
        }

        // Native monitoring starts only after pending reports are processed, so replayed crashes
        // are not mixed with new ones.
        if (enabled) {
            crashManager.startNativeMonitoring();
        }
    }

    /**
     * Each check can only set flags, never clear them, so any one condition forces a restart.
     */
    private LaunchState collectLaunchState() {
        LaunchState launchState = new LaunchState(false);

        SdkContext sdkContext = SdkContext.getInstance();

        Float screenDensity = sdkContext.getVideoInfo().getScreenDensity();
        Float currentDpi = DeviceInfoProvider.getInstance().getScreenDensity();
        // For example, a stored density of 2.0 and a current 3.0 force a restart and a density
        // reset; no stored density skips the check.
        if (screenDensity != null && !currentDpi.equals(screenDensity)) {
            DebugLog.debug(tag, "Restart on dp changed.", true);
            launchState.needRestart = true;
            launchState.resetDensity = true;
        }

        boolean restoredFromBackup = ResourceMigration.wasRestoredFromBackup(sdkContext);

        String prevVersion = sdkContext.getResourceStore().getVersion();
        // Compares the stored SDK version with the running SDK's version string.
        boolean sameVersion = ObjectUtils.equals(prevVersion, "5.8.4");

        // After a backup restore or a version change, stored video and resources are wiped, the
        // migration state is saved and a restart is forced.
        if (restoredFromBackup || !sameVersion) {
            // drop stored data after a restore or a version change
            sdkContext.getVideoStore().deleteAll();
            sdkContext.getResourceStore().clean();
            ResourceMigration.saveState(sdkContext);
            launchState.needRestart = true;
        }

        if (!sameVersion) {
            final String message = "Jalvibex version changed from {0} to {1}";
            DebugLog.debug(tag, StringUtils.formatWithDefaultLocale(message, prevVersion, "5.8.4"), true);
            // A version change resets the launch count and stores the new version; an unchanged
            // version only warns when it is marked too old.
            sdkContext.getResourceStore().setLaunchCount(0);
            sdkContext.getResourceStore().setVersion("5.8.4");
        } else if (sdkContext.isVersionTooOld()) {
            final String message = "Jalvibex version {0} is too old. Please, update Jalvibex to a newer version.";
            Log.w(logTagBase, StringUtils.formatWithDefaultLocale(message, prevVersion));
        }

        if (restoredFromBackup) {
            DebugLog.debug(tag, "Restored from backup", true);
        }

        // Persisted markers from earlier sessions (density reset, restart needed, crash in last
        // session) each force a restart.
        if (sdkContext.getResourceStore().isDensityResetNeeded()) {
            launchState.needRestart = true;
            launchState.resetDensity = true;
        }

        if (sdkContext.getResourceStore().isRestartNeeded()) {
            launchState.needRestart = true;
        }

        if (sdkContext.getResourceStore().wasCrashedInLastSession()) {
            launchState.needRestart = true;
        }

        return launchState;
    }

    /**
     * Works only with the DetectAppExit option. An unexpected exit that was not a crash relaunch
     * is logged as a synthetic exception in the JalvibexAppExit domain, and the detector is reset
     * every time the option is on.
     */
    private static void notifyAppExit(HashMap<String, Object> options, boolean isRelaunch) {
        if (!SdkContext.getBooleanOption(options, "DetectAppExit", Boolean.FALSE)) {
            return;
        }

        ProcessExitDetector detector = ProcessExitDetector.getInstance();
        if (!isRelaunch && detector.wasUnexpectedExit()) {
            JalvibexProcessExitException exception = new JalvibexProcessExitException();
            ExceptionLoggingOptions exceptionOptions = new ExceptionLoggingOptions();
            exceptionOptions.setExceptionDomain("JalvibexAppExit");
            logException(exception, exceptionOptions);
        }

        detector.reset();
    }

    /**
     * Consumes the density-changed flag, so only the first check after a change returns true.
     */
    private boolean restartOnDpChanged() {
        if (DeviceInfoProvider.getInstance().isDensityChanged()) {
            DebugLog.debug(tag, "Restart on dp changed.", true);
            DeviceInfoProvider.getInstance().resetDensityChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Result of collectLaunchState and crash replay: needRestart picks restart over a plain
     * start, and resetDensity also closes the current video first.
     */
    private static class LaunchState {
        boolean needRestart;
        boolean resetDensity;
        boolean hasCrashReports;

        LaunchState(boolean needRestart) {
            this.needRestart = needRestart;
        }
    }

    /**
     * Wrapper so that a null field means no pending service-mode change, while a present holder
     * carries either value.
     */
    private static class ServiceModeHolder {
        final boolean enabled;

        public ServiceModeHolder(boolean serviceMode) {
            this.enabled = serviceMode;
        }
    }

    /**
     * resume and pause only change the user pause flag; handleAppStateChanged reads it and skips
     * recording while paused by the user.
     */
    public static void resume() {
        if (getInstance().launched) {
            DebugLog.debug("API CALL", "resume() method called", true);
            SdkContext.getInstance().setPaused(false);
        } else {
            Log.w(logTagBase, "You need to call Jalvibex.launch() method before Jalvibex.resume()");
        }
    }

    public static void pause() {
        if (getInstance().launched) {
            DebugLog.debug("API CALL", "pause() method called", true);
            SdkContext.getInstance().setPaused(true);
        } else {
            Log.w(logTagBase, "You need to call Jalvibex.launch() method before Jalvibex.pause()");
        }
    }

    /**
     * The network-logging helpers ignore null clients; the OkHttp builder and WebSocket variants
     * return null in that case, and the Picasso variant returns false.
     */
    public static void addNetworkLoggingToKtorHttpClient(HttpClient client) {
        if (client != null) {
            DebugLog.debug("API_CALL", "addNetworkLoggingToKtorHttpClient() method called", true);
            NetworkLogging.addToKtorClient(client);
        }
    }

    public static OkHttpClient.Builder addNetworkLoggingToOkHttpBuilder(OkHttpClient.Builder builder) {
        if (builder == null) {
            return null;
        }
        DebugLog.debug("API_CALL", "addNetworkLoggingToOkHttpBuilder() method called", true);
        return NetworkLogging.addToOkHttpBuilder(builder);
    }

    public static void addNetworkLoggingToOkHttpClient(com.squareup.okhttp.OkHttpClient client) {
        if (client != null) {
            DebugLog.debug("API_CALL", "addNetworkLoggingToOkHttpClient() method called", true);
            NetworkLogging.addToOkHttpClient(client);
        }
    }

    public static boolean addNetworkLoggingToPicassoDownloader(OkHttp3Downloader downloader) {
        if (downloader == null) {
            return false;
        }

        return NetworkLogging.addToPicassoDownloader(downloader);
    }

    public static WebSocket newOkHttpWrappedWebSocket(OkHttpClient client, Request request, WebSocketListener listener) {
        if (client == null) {
            return null;
        }
        DebugLog.debug("API_CALL", "newOkHttpWrappedWebSocket() method called", true);
        return NetworkLogging.newWebSocket(client, request, listener);
    }

    /**
     * Failures while adding or removing secure activities are logged, not thrown to the caller.
     */
    public static void addSecureActivity(final String activityClassName) {
        if (StringUtils.isNullOrEmpty(activityClassName)) return;

        DebugLog.debug("API_CALL", "addSecureActivity() method called for " + activityClassName, true);
        try {
            getInstance().secureActivities.addSecureActivity(activityClassName);
        } catch (Exception | OutOfMemoryError e) {
            DebugLog.error(tag, "Failed to add secure activity with name " + activityClassName, e);
        }
    }

    /**
     * Secure rectangles work without a launch check, unlike secure views.
     */
    public static void addSecureRectangle(Rect rect) {
        DebugLog.debug("API_CALL", "addSecureRectangle() method called for " + rect, true);
        SdkContext.getInstance().getSecureViews().addRect(rect);
    }

    public static void addSecureView(View view) {
        if (getInstance().launched) {
            DebugLog.debug("API_CALL", "addSecureView() method called", true);
            SdkContext.getInstance().getSecureViews().addView(view, false);
        } else {
            Log.w(logTagBase, "You need to call Jalvibex.launch() method before Jalvibex.addSecureView()");
        }
    }

    public static void addSecureView(Fragment fragment, Activity activity) {
        if (getInstance().launched) {
            DebugLog.debug("API_CALL", "addSecureView() method called with fragment", true);
            SdkContext.getInstance().getSecureViews().addFragment(fragment, activity, false);
        } else {
            Log.w(logTagBase, "You need to call Jalvibex.launch() method before Jalvibex.addSecureView()");
        }
    }

    /**
     * Returns false when not launched or the activity is null; otherwise returns whatever the
     * secure-view registry reports for the layout.
     */
    public static boolean addSecureViews(int layoutResId, Activity activity) {
        if (getInstance().launched) {
            if (activity == null) {
                return false;
            }

            DebugLog.debug("API_CALL", "addSecureViews() method called for layoutId: " + layoutResId, true);

            return SdkContext.getInstance().getSecureViews().addLayout(layoutResId, activity);
        } else {
            Log.w(logTagBase, "You need to call Jalvibex.launch() method before Jalvibex.addSecureViews()");
            return false;
        }
    }

    public static void addSecureWebView(WebView webView) {
        if (getInstance().launched) {
            DebugLog.debug("API_CALL", "addSecureWebView() method called", true);
            SdkContext.getInstance().getSecureViews().addWebView(webView);
        } else {
            Log.w(logTagBase, "You need to call Jalvibex.launch() method before Jalvibex.addSecureWebView()");
        }
    }

    public static void removeAllSecureRectangles() {
        DebugLog.debug("API_CALL", "removeAllSecureRectangles() method called", true);
        SdkContext.getInstance().getSecureViews().removeAllRects();
    }

    public static void removeSecureActivity(String activityClassName) {
        if (StringUtils.isNullOrEmpty(activityClassName)) return;

        DebugLog.debug("API_CALL", "removeSecureActivity() method called for " + activityClassName, true);
        try {
            getInstance().secureActivities.removeSecureActivity(activityClassName);
        } catch (Exception | OutOfMemoryError e) {
            DebugLog.error(tag, "Failed to remove secure activity with name " + activityClassName, e);
        }
    }

    public static void removeSecureRectangle(Rect rect) {
        DebugLog.debug("API_CALL", "removeSecureRectangle() method called for " + rect, true);
        SdkContext.getInstance().getSecureViews().removeRect(rect);
    }

    public static void removeSecureView(View view) {
        if (getInstance().launched) {
            DebugLog.debug("API_CALL", "removeSecureView() method called", true);
            SdkContext.getInstance().getSecureViews().removeView(view);
        } else {
            Log.w(logTagBase, "You need to call Jalvibex.launch() method before Jalvibex.removeSecureView()");
        }
    }

    /**
     * The feedback screen keeps recording paused like the report screen, so keepRecording is set
     * before it opens.
     */
    public static void showFeedbackActivity(Context context) {
        if (getInstance().launched) {
            LifecycleEvents.getInstance().dispatch(LifecycleEventTypes.BeforeFeedbackShown);
            DebugLog.debug("API_CALL", "showFeedbackActivity() method called", true);
            getInstance().setKeepRecording(true);
            // A null context falls back to the tracker's current activity; if that is also null,
            // nothing is shown.
            if (context == null && getInstance().secureActivities != null) {
                context = ActivityTracker.getInstance().getCurrentActivity();
            }
            if (context == null) {
                return;
            }
            // a non-activity context needs a new task to start an activity
            int flags = context == ApplicationHolder.get()
                    ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    : Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK; an activity
            // context only brings an existing feedback screen to the front.
            Intent intent = new Intent(context, FeedbackActivity.class);
            intent.addFlags(flags);
            context.startActivity(intent);
        } else {
            Log.w(logTagBase, "You need to call Jalvibex.launch() method before Jalvibex.showFeedbackActivity()");
        }
    }

    public static void showReportDialog() {
        if (getInstance().launched) {
            DebugLog.debug("API_CALL", "showReportDialog() method called", true);
            // Opens an empty report with the default severity, tagged as triggered from code with
            // the caller's source location.
            getInstance().showReportDialogInternal(ReportingTriggerType.DialogFromCode, getCallerLocation(), null);
        } else {
            Log.w(logTagBase, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
        }
    }

    public static void showReportDialog(String summary, String description, IssueSeverity severity) {
        showReportDialog(summary, description, severity, null);
    }

    public static void showReportDialog(String summary, String description, IssueSeverity severity,
                                        ArrayList<String> labels) {
        if (getInstance().launched) {
            DebugLog.debug("API_CALL", "showReportDialog() method with 3 parameters called", true);
            // The caller's fields prefill the dialog request.
            IssueReportingRequest request = new IssueReportingRequest(summary, description, severity, labels,
                    SdkContext.getInstance().getReportContext());
            getInstance().showReportDialogInternal(ReportingTriggerType.DialogFromCode, getCallerLocation(), request);
        } else {
            Log.w(logTagBase, "You need to call Jalvibex.launch() method before Jalvibex.showReportDialog()");
        }
    }

    /**
     * Used by other SDK triggers; no launch check is made here.
     */
    static void showReportDialogForTrigger(ReportingTriggerType triggerType) {
        getInstance().showReportDialogInternal(triggerType, getCallerLocation(), null);
    }

    /**
     * Screenshots taken while report UI is up (keepRecording true) do not open another report.
     */
    private static void requestScreenshotIfNeeded(JalvibexInternal ctx) {
        if (ctx.launched && !ctx.keepRecording) {
            showReportDialogForTrigger(ReportingTriggerType.Screenshot);
        }
    }

    /**
     * Builds a request from the given bundle info, optionally attaches the stored screenshot, and
     * sends it.
     */
    static void uploadNativeCrash(SendBundleInfo info, boolean attachScreenshot) {
        DebugLog.debug("API_CALL", "uploadNativeCrash() method called", true);
        IssueReportingRequest request = new IssueReportingRequest(info, SdkContext.getInstance().getReportContext());
        if (attachScreenshot) {
            attachScreenshotFromStore(request);
        }
        getInstance().submitRequest(request, true);
    }

    /**
     * Returns true and prepares the pending request when launched and capture is not merely in the
     * listeners-only state. The request is opened once video info is ready, and recording is kept
     * paused for the report screen. Otherwise the notification is hidden and false returned.
     */
    static boolean onSendBundleActivityStarted(Context context, SendBundleInfo info) {
        if (getInstance().launched && getInstance().state != RecordingState.ListenersResumed) {
            if (getInstance().pendingRequest == null) {
                getInstance().pendingRequest = new IssueReportingRequest(info, SdkContext.getInstance().getReportContext());
            }
            IssueReportingRequest request = getInstance().pendingRequest;
            getInstance().runWithVideoInfo(request, true, () -> openRequest(request));
            getInstance().setKeepRecording(true);
            return true;
        }
        DebugLog.info(tag, "Hide notification from onSendBundleActivityStarted() method");
        SdkContext.getInstance().getNotifications().hide(context);
        return false;
    }

    /**
     * Assumes pendingRequest was set when the report screen was shown. Sending with a filter hands
     * submission to mAfterReportCreatedListener, which also clears the request. Cancelling saves
     * the request without sending it.
     */
    static void onSendBundleActivityResult(boolean send, SendBundleInfo info) {
        getInstance().setKeepRecording(false);
        getInstance().resetShakeFlag();
        getInstance().pendingRequest.SendBundleInfo = info;
        IssueReportingRequest request = getInstance().pendingRequest;
        if (send) {
            info.Type = IssueType.Bug;
            // The filter may change fields before the report is submitted; submission waits for
            // its callback.
            if (getInstance().reportFieldsFilter != null) {
                ReportFields reportFields = new ReportFields(
                        request.SendBundleInfo.Summary,
                        request.SendBundleInfo.Description,
                        request.SendBundleInfo.Labels,
                        request.SendBundleInfo.Severity
                );
                DebugLog.debug(tag, "onSendBundleActivityResult(): changeFieldsAfterReportCreated() is called", true);
                getInstance().reportFieldsFilter.changeFieldsAfterReportCreated(reportFields,
                        getInstance().mAfterReportCreatedListener);
                return;
            }
            getInstance().submitRequest(request, true);
            return;
        }
        getInstance().submitRequest(request, false);
        getInstance().pendingRequest = null;
    }

    /**
     * Pause with the Other reason; waitForUpload is passed on to the screen-capture stop.
     */
    static void requestPause(boolean waitForUpload) {
        getInstance().pauseRecording(waitForUpload, PauseReason.Other, null);
    }

    /**
     * Prefers the remembered activity and falls back to the tracker, caching what it finds; null
     * when neither has one.
     */
    private Activity getCurrentActivity() {
        Activity activity = lastActivityRef == null ? null : lastActivityRef.get();
        if (activity == null) {
            activity = ActivityTracker.getInstance().getCurrentActivity();
            if (activity != null) {
                lastActivityRef = new WeakReference<>(activity);
            }
        }

        return activity;
    }

    private static void clearActivityTrackers(Activity activity) {
        ActivityTracker.getInstance().reset(activity);
        FeedbackTracker.getInstance().reset();
        SessionTracker.getInstance().reset();
        NetworkTracker.getInstance().reset();
    }

    /**
     * Each registration is guarded, so repeated launches do not add duplicates. The order of
     * registration is the order of traceProviders, which decides which provider wins on equal
     * trace keys.
     */
    private void setupListeners(Application application, Activity activity) {
        SdkContext sdkContext = SdkContext.getInstance();

        if (sdkContext.getAppStateTracker() == null) {
            AppStateTracker appStateTracker = new AppStateTracker(application);
            sdkContext.setAppStateTracker(appStateTracker);
            traceProviders.add(appStateTracker);
        }

        if (secureActivities.getActivityCallbacks() == null) {
            secureActivities.setActivityCallbacks(activityCallbacks);
            secureActivities.setInitialActivity(activity);
            application.registerActivityLifecycleCallbacks(secureActivities);
            traceProviders.add(secureActivities);
            sdkContext.setActivityRegistry(secureActivities);
        }

        // The activity recorder exists only in video modes. An already visible activity missed its
        // lifecycle callbacks, so they are replayed on the UI thread.
        if (sdkContext.getActivityRecorder() == null && sdkContext.getVideoMode().hasVideo()) {
            ActivityRecorder activityRecorder = new ActivityRecorder();
            SdkContext.getInstance().setActivityRecorder(activityRecorder);

            if (activity == null) {
                activity = getCurrentActivity();
            }

            if (activity != null) {
                final Activity activity1 = activity;
                ThreadUtils.executeOnUiThread(() -> startRecordingOnActivity(activity1, activityRecorder));
            }

            traceProviders.add(activityRecorder);
        }

        if (logFilter == null && sdkContext.getConfig().isConsoleLoggingEnabled()) {
            logFilter = LogFilterManager.getInstance();
            traceProviders.add(logFilter);
        }

        if (!NetworkEventRecorder.getInstance().isStarted() && sdkContext.getConfig().isNetworkMonitoringEnabled()) {
            NetworkEventRecorder.getInstance().start();
            traceProviders.add(NetworkEventRecorder.getInstance());
        }

        if (!traceProviders.contains(sdkContext.getFeedbackManager())) {
            traceProviders.add(sdkContext.getFeedbackManager());
        }
    }

    /**
     * Replays started and resumed in order; errors are logged so a failed replay does not end the
     * launch.
     */
    private static void startRecordingOnActivity(Activity activity, ActivityRecorder activityRecorder) {
        if (activity != null) {
            try {
                activityRecorder.onActivityStarted(activity);
                activityRecorder.onActivityResumed(activity);
            } catch (Exception e) {
                DebugLog.error(tag, "", e);
            }
        }
    }

    /**
     * Fixed-argument wrappers used as pause callbacks; they log without the OOM error flag, so one
     * more OOM still gets one retry.
     */
    private static void logExceptionInfoWithoutOptions(CrashInfo.ExceptionInfo info, boolean includeScreenshot,
                                                       boolean includeVideo, ArrayList<String> labels) {
        logThrowableInternal(null, info, includeScreenshot, includeVideo, labels, null, false);
    }

    private static void logThrowable(Throwable t, ExceptionLoggingOptions options) {
        logThrowableInternal(t, null, true,
                false, null, options, false);
    }

    /**
     * The report is registered and handed to the listener only when open() calls back.
     */
    private static void openAndCreateReport(final IssueReportingRequest request[], final ExtendedReport report,
                                            final Jalvibex.ExtendedReportCreatedListener createdListener) {
        request[0].open(
                () -> notifyExtendedReportCreated(report, request, createdListener)
        );
    }

    private static void logThrowableWithOptions(Throwable t, CrashInfo.ExceptionInfo info, boolean includeScreenshot,
                                                boolean includeVideo, ArrayList<String> labels,
                                                ExceptionLoggingOptions options) {
        logThrowableInternal(t, info, includeScreenshot, includeVideo, labels, options, true);
    }

    /**
     * showError marks a retry. On the first pass, an OutOfMemoryError stops recording, runs
     * System.gc and tries again after 1000 ms with showError true. An OOM on that second pass is
     * only logged. Null throwable and null info together do nothing.
     */
    private static void logThrowableInternal(Throwable t, CrashInfo.ExceptionInfo info, boolean includeScreenshot,
                                             boolean includeVideo, ArrayList<String> labels,
                                             ExceptionLoggingOptions options, boolean showError) {
        if (t == null && info == null) {
            // nothing to process, exit
            return;
        }

        try {
            // An extracted ExceptionInfo wins over a Throwable when both are given.
            CrashInfo crashInfo = info == null ? CrashInfo.create(t, includeScreenshot, options) :
                    CrashInfo.create(info, includeScreenshot, includeVideo);

            IssueReportingRequest request = IssueReportingRequest
                    .createFromErrorReport(crashInfo, labels, includeScreenshot, SdkContext.getInstance().getReportContext());
            // The false flag reaches sendRequest as includeScreenshot, so no stored screenshot is
            // attached; the request is still submitted with send.
            getInstance().sendRequestMaybeOnUi(request, false);

        } catch (OutOfMemoryError e) {
            if (showError) {
                DebugLog.error(tag, "Failed to log exception due to OOM.", e);
                return;
            }

            final Runnable logOutOfMemory = () -> logOutOfMemory(t, info, includeScreenshot, includeVideo, labels, options);

            getInstance().stopRecordingWithTimeout(true, PauseReason.ResourcesInsufficiency, logOutOfMemory);
        }
    }

    /**
     * Runs after recording stops. It requests garbage collection and delays the retry one second
     * on the UI thread so memory can be reclaimed first.
     */
    private static void logOutOfMemory(final Throwable t, final CrashInfo.ExceptionInfo info, final boolean includeScreenshot, final boolean includeVideo, final ArrayList<String> labels, final ExceptionLoggingOptions options) {
        System.gc();

        final Runnable logAction = () -> logThrowableWithOptions(t, info, includeScreenshot, includeVideo, labels, options);

        ThreadUtils.executeOnUiThreadDelayed(logAction, 1000L);
    }

    /**
     * Saves the report's screenshot under the bundle UUID, encrypted with the current key when the
     * request is encrypted. Whether it was edited is recorded, and the bitmap is recycled
     * afterwards.
     */
    private static void attachScreenshot(IssueReportingRequest request, ExtendedReport extendedReport) {
        Bitmap screenshot = extendedReport.getScreenshot();

        if (screenshot != null) {
            SendBundleInfo sendInfo = request.SendBundleInfo;
            sendInfo.ScreenshotAttrs = new ScreenshotAttrs(extendedReport.getScreenshot(),
                    AttachmentUtils.isScreenshotEdited(extendedReport));

            SdkContext.getInstance().getVideoStore().saveScreenshot(extendedReport.getScreenshot(), sendInfo.getUUID(),
                    request.isEncrypted() ? EncryptionKeys.getKey() : null);

            screenshot.recycle();
        }
    }

    /**
     * Loads the screenshot stored for this bundle and encryption session and saves it again under
     * the current key. Nothing changes when none is stored.
     */
    private static void attachScreenshotFromStore(IssueReportingRequest request) {
        final SendBundleInfo sendInfo = request.SendBundleInfo;
        Bitmap screenshotBitmap = SdkContext.getInstance().loadScreenshot(sendInfo.getUUID(),
                request.getEncryptionSessionId());

        if (screenshotBitmap != null) {
            sendInfo.ScreenshotAttrs = new ScreenshotAttrs(screenshotBitmap, false);

            SdkContext.getInstance().getVideoStore().saveScreenshot(screenshotBitmap, sendInfo.getUUID(),
                    request.isEncrypted() ? EncryptionKeys.getKey() : null);

            screenshotBitmap.recycle();
        }
    }

    /**
     * Stored resources are migrated first if needed; sendManually picks immediate sending over
     * saving for later.
     */
    private void submitRequest(IssueReportingRequest issueReportingRequest, boolean sendManually) {
        if (ResourceMigration.needsMigration(SdkContext.getInstance().getResourceStore())) {
            ResourceMigration.migrate(SdkContext.getInstance());
        }

        if (sendManually) {
            ReportSender.getInstance().send(issueReportingRequest);
        } else {
            ReportSender.getInstance().save(issueReportingRequest);
        }
    }

    /**
     * ANR-derived requests and disabled view hierarchy skip the capture. Otherwise the hierarchy
     * of the current activity is captured first, and the send runs as its completion.
     */
    private void sendRequestMaybeOnUi(IssueReportingRequest request, boolean sendManually) {
        final Runnable sendRequest = () -> sendAfterScreenCapture(request, sendManually);

        if (request.isDerivedFromAnrError() || !SdkContext.getInstance().getConfig().isViewHierarchyEnabled()) {
            sendRequest.run();
            return;
        }

        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity != null) {
            DialogPresenter.getInstance().captureAndRun(activity, additionalDataCapture, sendRequest, 0L);
        } else {
            sendRequest.run();
        }
    }

    private void sendAfterScreenCapture(final IssueReportingRequest request, final boolean sendManually) {
        // Video info must be attached before open, so open and send run as the completion of
        // runWithVideoInfo.
        runWithVideoInfo(request, true, () -> openAndSend(request, sendManually));
    }

    private void sendRequest(boolean includeScreenshot, IssueReportingRequest request) {
        if (includeScreenshot) {
            attachScreenshotFromStore(request);
        }
        submitRequest(request, true);
    }

    private void openAndSend(final IssueReportingRequest request, final boolean includeScreenshot) {
        request.open(() -> sendRequest(includeScreenshot, request));
    }

    /**
     * If ScreenCaptureManager still has video info pending, it generates it and calls back later.
     * Otherwise the current info is copied into the request and the callback runs at once on this
     * thread.
     */
    private void runWithVideoInfo(IssueReportingRequest request, boolean isSendOperation, Runnable onVideoInfoFinished) {
        if (ScreenCaptureManager.getInstance().isVideoInfoPending()) {
            ScreenCaptureManager.getInstance().generateVideoInfo(request, isSendOperation, onVideoInfoFinished);
        } else {
            request.setGenerationVideoInfo(new CompositeVideoInfo(SdkContext.getInstance().getVideoInfo()));
            if (onVideoInfoFinished != null) {
                onVideoInfoFinished.run();
            }
        }
    }

    /**
     * Starts two frames down and skips every frame whose class starts with com.jalvibex.library. For
     * example, app code calling showReportDialog yields the app frame's text, such as its class,
     * method, file and line. Returns null when only SDK frames remain.
     */
    private static String getCallerLocation() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace != null && stackTrace.length > 2) {
            int fromIndex = 2;
            // Skip frames that belong to the SDK itself
            while (fromIndex < stackTrace.length && stackTrace[fromIndex].getClassName() != null
                    && stackTrace[fromIndex].getClassName().startsWith("com.jalvibex.library")) {
                fromIndex++;
            }

            if (fromIndex < stackTrace.length) {
                return stackTrace[fromIndex].toString();
            }
        }

        return null;
    }

    /**
     * Needs a usable remembered activity; otherwise nothing is shown. With view hierarchy enabled,
     * the hierarchy is captured first and the dialog opens from its completion.
     */
    private void showDialogForIssueRequest(IssueReportingRequest request, ReportingTriggerType triggerType, String triggerOrigin) {
        Activity activity = getCurrentActivity();
        if (!ViewUtils.canBeUsed(activity)) {
            DebugLog.warn(tag, "mLastActivity is not valid in showDialogForIssueRequest()");
            return;
        }

        final Runnable showReportOnMainThread = () -> showReportOnMainThread(triggerType, triggerOrigin, activity, request);

        if (SdkContext.getInstance().getConfig().isViewHierarchyEnabled()) {
            Activity currentActivity = lastActivityRef == null ? null : lastActivityRef.get();
            if (currentActivity != null) {
                DialogPresenter.getInstance().captureAndRun(currentActivity, additionalDataCapture, showReportOnMainThread, 0L);
                return;
            }
        }

        showReportOnMainThread.run();
    }

    /**
     * Capture only, with no dialog: it uses the tracked activity and falls back to the remembered
     * one.
     */
    private void showPendingDialog() {
        if (getInstance().launched && SdkContext.getInstance().getConfig().isViewHierarchyEnabled()) {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();

            if (activity == null) {
                activity = lastActivityRef == null ? null : lastActivityRef.get();
            }

            if (activity != null) {
                DialogPresenter.getInstance().capture(activity, additionalDataCapture);
            }
        }
    }

    private void showReportOnMainThread(ReportingTriggerType triggerType, String triggerOrigin, Activity activity,
                                        IssueReportingRequest request) {
        final Runnable startSendBundleActivity = () -> startSendBundleActivity(triggerType, triggerOrigin, activity, request);
        // The report activity must be started on the UI thread, so it is posted there.
        ThreadUtils.executeOnUiThread(startSendBundleActivity);
    }

    private static void openRequest(IssueReportingRequest issueReportingRequest) {
        issueReportingRequest.open(null);
    }

    /**
     * Runs when screen capture has started. PauseRequested means a pause was asked for while
     * capture was starting, so it stops at once; otherwise shake detection and the notification
     * begin.
     */
    private final ScreenCaptureListener screenCaptureListener = new ScreenCaptureListener() {
        @Override
        public void onCaptureStarted(Display display, boolean hasGranted) {
            SdkContext sdkContext = SdkContext.getInstance();

            // Once capture runs, the recording-not-started reason no longer applies.
            if (sdkContext.getNoVideoReason() == NoVideoReason.RecordingNotStarted) {
                DebugLog.debug(tag, "mScreenCaptureInitializedListener: NoVideoReason.Unknown", true);
                sdkContext.setNoVideoReason(NoVideoReason.Unknown);
            }

            synchronized (stateLock) {
                // Pending migration runs here and report sending resumes afterwards.
                if (ResourceMigration.needsMigration(sdkContext.getResourceStore())) {
                    ResourceMigration.migrate(sdkContext);
                    ReportSender.getInstance().resumeSending();
                }

                // The old state is read before setState overwrites it, so a pending pause is still
                // seen.
                RecordingState completedState = state;
                setState(RecordingState.ScreenCaptureResumeFinished);
                if (completedState == RecordingState.PauseRequested) {
                    stopRecordingWithTimeout(true, PauseReason.Other, null);
                } else if (ApplicationHolder.get() != null) {
                    // start recording
                    if (sdkContext.getConfig().isShakeToReportEnabled()) {
                        SensorManager sensorManager = (SensorManager) ApplicationHolder.get()
                                .getSystemService(Context.SENSOR_SERVICE);
                        // From API level 31 the sensor rate is passed explicitly as
                        // SENSOR_DELAY_GAME; older levels use the detector's default.
                        if (Build.VERSION.SDK_INT >= 31) {
                            shakeDetector.start(sensorManager, SensorManager.SENSOR_DELAY_GAME);
                        } else {
                            shakeDetector.start(sensorManager);
                        }
                    }

                    startPendingCapture();
                }
            }

            // The Unity adapter is told that recording started only when a unity wrapper is
            // registered.
            if (sdkContext.hasWrapper("unity")) {
                JalvibexUnityAdapter.onRecordingStarted(hasGranted);
            }
        }

        @Override
        public void onCaptureStopped(Display display, boolean hasGranted) {

        }
    };

    /**
     * Stops recording first and reads the video index before the report is built. Video info is
     * attached synchronously with no callback, the report is sent, and crash markers are persisted
     * so the next launch restarts and reports a relaunch.
     */
    private final CrashManager.CrashListener crashListener = new CrashManager.CrashListener() {
        @Override
        public void onCrash(CrashInfo info) {
            stopRecordingWithTimeout(true, PauseReason.Other, null);
            SdkContext sdkContext = SdkContext.getInstance();
            int videoIndex = sdkContext.getVideoStore().getCurrentVideoIndex();
            info.uuid = sdkContext.getUuid();
            IssueReportingRequest request = IssueReportingRequest.createFromCrashReport(info,
                    sdkContext.getReportContext());
            runWithVideoInfo(request, false, null);
            submitRequest(request, true);
            sdkContext.getResourceStore().setCrashedInLastSession(true);
            sdkContext.getResourceStore().setCrashSessionId(sdkContext.getSessionId());
            sdkContext.getResourceStore().setCrashTime(System.currentTimeMillis());
            sdkContext.getResourceStore().setCrashVideoIndex(videoIndex);
            // a crash shortly after launch is treated as a launch crash
            if (new Date().getTime() - lastLaunchTime <= 5000L) {
                DebugLog.debug(tag, "AppLaunchCrash detected within 5sec launch period", true);
                sdkContext.getResourceStore().setAppLaunchCrash(true);
            }
        }
    };

    /**
     * true forces event logging, as restart does; launch passes false.
     */
    private void setTracingEnabled(boolean forceLog) {
        SdkContext.getInstance().getEventRecorder().setForceLog(forceLog);
    }

    /**
     * Stops screen capture and passes its flag through unchanged; stopRecordingInternal passes
     * waitForUpload here.
     */
    private void setScreenCaptureEnabled(boolean isResumed) {
        ScreenCaptureManager.getInstance().stop(isResumed);
    }

    /**
     * The semaphore is released after the pause returns, so a caller waiting in
     * stopRecordingWithTimeout wakes up afterwards.
     */
    private void pauseRecordingAndRelease(final boolean waitForUpload,
                                          final PauseReason reason,
                                          final Runnable onPaused,
                                          final Semaphore semaphore) {
        pauseRecording(waitForUpload, reason, onPaused);
        semaphore.release();
    }

    /**
     * Teardown order is notification, shake detector, screen capture, trace providers, heartbeat,
     * then the Paused state. A Reporting pause with view hierarchy enabled captures the remembered
     * activity and runs onPaused from that capture; otherwise onPaused runs directly.
     */
    private void stopRecordingInternal(final boolean waitForUpload,
                                       final PauseReason reason,
                                       final Runnable onPaused) {
        if (ApplicationHolder.get() != null) {
            SdkContext.getInstance().getNotifications().hide(ApplicationHolder.get());
        }

        shakeDetector.stop();

        setScreenCaptureEnabled(waitForUpload);

        for (TraceProvider traceProvider : traceProviders) {
            traceProvider.pause();
        }

        if (heartbeatTimer != null) {
            heartbeatTimer.pause();
        }

        setState(RecordingState.Paused);

        if (reason == PauseReason.Reporting && SdkContext.getInstance().getConfig().isViewHierarchyEnabled()) {
            Activity activity = lastActivityRef == null ? null : lastActivityRef.get();
            if (activity != null) {
                DialogPresenter.getInstance().captureAndRun(activity, additionalDataCapture, onPaused, 0L);
                return;
            }
        }

        if (onPaused != null) {
            onPaused.run();
        }
    }

    /**
     * Despite its name, this only clears keepRecording when it is set.
     */
    static void resetShakeHandled() {
        if (getInstance().keepRecording) {
            getInstance().setKeepRecording(false);
        }
    }

    /**
     * Every completed pause dispatches Stopped before the caller's callback.
     */
    private static void onRecordingStopped(Runnable onStopped) {
        DebugLog.debug(tag, "Recording stopped", true);
        LifecycleEvents.getInstance().dispatch(LifecycleEventTypes.Stopped);
        if (onStopped != null) {
            onStopped.run();
        }
    }

    /**
     * In a middle state, capture has not started, so the pause is only requested. The callback
     * runs now, and the screen-capture listener finishes the stop later. A running capture is torn
     * down fully. Otherwise only the raw callback runs, with no Stopped event.
     */
    private void pauseRecording(final boolean waitForUpload, final PauseReason reason, final Runnable onPaused) {
        final Runnable onPausedWrapper = () -> onRecordingStopped(onPaused);

        synchronized (stateLock) {
            if (state == RecordingState.ListenersResumed
                    || state == RecordingState.ScreenCaptureResumeStarted) {
                setState(RecordingState.PauseRequested);
                onPausedWrapper.run();
            } else if (state == RecordingState.ScreenCaptureResumeFinished) {
                stopRecordingInternal(waitForUpload, reason, onPausedWrapper);
            } else if (onPaused != null) {
                onPaused.run();
            }
        }
    }

    /**
     * On the UI thread the pause runs inline. Elsewhere it is posted to the UI thread, and this
     * thread waits at most three seconds before going on. The result is not checked, and an
     * interrupt also ends the wait.
     */
    private void stopRecordingWithTimeout(final boolean waitForUpload, final PauseReason reason, final Runnable onPaused) {
        if (ThreadUtils.isUiThread()) {
            pauseRecording(waitForUpload, reason, onPaused);
            return;
        }

        final Semaphore semaphore = new Semaphore(0);
        ThreadUtils.executeOnUiThread(() -> pauseRecordingAndRelease(waitForUpload, reason, onPaused, semaphore));

        try {
            semaphore.tryAcquire(3L, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {

        }
    }

    /**
     * Nothing happens while a report is already in progress. Without a request, an empty one with
     * default severity is made. With a fields filter, the dialog opens only after
     * mBeforeReportCreatedListener is called.
     */
    private void showReportDialogInternal(ReportingTriggerType triggerType, String triggerOrigin, IssueReportingRequest request) {
        if (SdkContext.getInstance().getReportState().isReportInProgress()) {
            return;
        }

        if (request == null) {
            request = new IssueReportingRequest("", "", SdkContext.getInstance().getConfig().getDefaultSeverity(),
                    new ArrayList<String>(), SdkContext.getInstance().getReportContext());
        }

        pendingRequest = request;

        if (reportFieldsFilter != null) {
            this.triggerType = triggerType;
            this.triggerOrigin = triggerOrigin;

            ReportFields reportFields = new ReportFields(
                    pendingRequest.SendBundleInfo.Summary,
                    pendingRequest.SendBundleInfo.Description,
                    pendingRequest.SendBundleInfo.Labels,
                    pendingRequest.SendBundleInfo.Severity
            );

            DebugLog.debug(tag, "showReportDialogInternal(): addFieldsBeforeReportCreated() is called", true);
            reportFieldsFilter.addFieldsBeforeReportCreated(reportFields, mBeforeReportCreatedListener);
        } else {
            showDialogForIssueRequest(request, triggerType, triggerOrigin);
        }
    }

    /**
     * Runs on the UI thread through startForActivity, under stateLock. The current density is
     * stored even when capture already runs, and capture that is already running returns early.
     */
    private void startRecording(final Activity activity) {
        synchronized (stateLock) {
            try {
                SdkContext sdkContext = SdkContext.getInstance();
                DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance();

                sdkContext.getVideoInfo().setScreenDensity(deviceInfoProvider.getScreenDensity());

                if (state == RecordingState.ScreenCaptureResumeFinished) {
                    return;
                }

                sdkContext.setRecordingStarted(true);

                // Low disk memory is recorded as the reason for no video unless a stable reason is
                // already set.
                if (sdkContext.getDiskMemoryLevel() != DiskMemoryLevel.Normal && !sdkContext.getNoVideoReason().isStable()) {
                    sdkContext.setNoVideoReason(NoVideoReason.LowDiskMemory);
                    DebugLog.debug(tag, "start(activity): NoVideoReason.LowDiskMemory", true);
                }

                // Trace providers and heartbeat resume only on the first step out of Paused or
                // PauseRequested; a repeated call in a middle state goes straight to the capture
                // retry.
                if (state != RecordingState.ListenersResumed && state != RecordingState.ScreenCaptureResumeStarted) {
                    for (TraceProvider traceProvider : traceProviders) {
                        traceProvider.resume();
                    }

                    if (heartbeatTimer != null) {
                        heartbeatTimer.resume();
                    }

                    setState(RecordingState.ListenersResumed);
                    if (!startedOnce) {
                        saveCurrentVideo();
                        startedOnce = true;
                    }

                }

                // Called in middle states too, so capture start is retried with the new activity.
                startScreenCaptureResume(activity);
            } catch (OutOfMemoryError | Exception e) {
                DebugLog.error(tag, "Failed to start", e);
            }
        }
    }

    /**
     * Opens the first video segment of the run at the current time and video index; nothing
     * happens when the video mode has no video.
     */
    private void saveCurrentVideo() {
        if (SdkContext.getInstance().getVideoMode().hasVideo()) {
            long to = System.currentTimeMillis();
            int index = SdkContext.getInstance().getVideoStore().getCurrentVideoIndex();
            String videoFileName = SdkContext.getInstance().getVideoStore().getVideoFileName(to, index);
            SdkContext.getInstance().getEventRecorder().startVideoSegment(videoFileName, to, true);

            SdkContext.getInstance().setVideoStartTime(to);
        }
    }

    private void startForActivity(Activity activity) {
        DebugLog.debug(tag, "Calling start(activity) with activity " + activity, true);
        // Recording is always started on the UI thread.
        ThreadUtils.executeOnUiThread(() -> startRecording(activity));
    }

    /**
     * A same-state call is ignored, so previousState keeps the last real transition. For example,
     * ScreenCaptureResumeStarted to PauseRequested stores ScreenCaptureResumeStarted, which
     * handleAppStateChanged can restore.
     */
    private void setState(RecordingState state) {
        if (this.state == state) {
            return;
        }
        this.previousState = this.state;
        this.state = state;
        DebugLog.info(tag, "change state to " + state);
    }

    /**
     * Events go in order to the app-state listener, the report sender and SdkContext. Only
     * app_state events seen while launched are handled, on the UI thread, and parse errors are
     * logged.
     */
    private void setupTraceSinks() {
        EventListener appStateListener = new EventListener() {
            @Override
            public void onEvent(String key, Object value) {
                if (launched && "app_state".equals(key)) {
                    ThreadUtils.executeOnUiThread(() -> {
                        try {
                            EventRecorder.AppState state = EventRecorder.AppState.fromString(value.toString());
                            handleAppStateChanged(state);
                        } catch (Exception | OutOfMemoryError e) {
                            DebugLog.error(tag, "Failed to handle app state change.", e);
                        }
                    });
                }
            }
        };

        List<EventListener> listeners = Arrays.asList(appStateListener,
                ReportSender.getInstance().getEventListener(), SdkContext.getInstance().getEventListener());
        CompositeEventListener compositeListener = new CompositeEventListener(listeners);
        SdkContext.getInstance().getEventRecorder().setEventListener(compositeListener);
    }

    /**
     * While paused by the user, only the background flag is updated. Background stores the stop
     * time and pauses fully, or only requests the pause while capture is still starting. On
     * foreground, a short absence resumes and a long one or a density change restarts.
     */
    private void handleAppStateChanged(final EventRecorder.AppState appState) {
        SdkContext sdkContext = SdkContext.getInstance();

        if (sdkContext.isPausedByUser()) {
            sdkContext.setInBackground(true);
            return;
        }

        final ResourceStore resourceStore = sdkContext.getResourceStore();

        if (appState == EventRecorder.AppState.Background) {
            sdkContext.setInBackground(true);

            resourceStore.setLastStopTime(System.currentTimeMillis());

            // While capture is still starting, the pause is only requested; the screen-capture
            // listener finishes it once capture has started.
            synchronized (stateLock) {
                if (state == RecordingState.ListenersResumed || state == RecordingState.ScreenCaptureResumeStarted) {
                    setState(RecordingState.PauseRequested);
                } else {
                    stopRecordingInternal(true, PauseReason.Background, null);
                }
            }

            return;
        }

        sdkContext.setInBackground(false);

        // A pause that was requested but not completed is cancelled by restoring the earlier
        // state.
        synchronized (stateLock) {
            boolean pauseCancelled = false;
            if (state == RecordingState.PauseRequested) {
                setState(previousState);
                pauseCancelled = true;
            }

            // Startup continues only from Paused, or when a cancelled pause returned to
            // ListenersResumed; a capture that is already starting or running is left alone.
            if (!(state == RecordingState.Paused || (pauseCancelled && state == RecordingState.ListenersResumed))) {
                return;
            }
        }

        final Long lastStopMs = resourceStore.getLastStopTime();
        // With no stored stop time there is no gap to measure, so recording starts without a
        // restart.
        if (lastStopMs == null) {
            startWithoutActivity();
            return;
        }

        resourceStore.clearLastStopTime();
        // For example, a stop 30 s ago with a 60 s timeout resumes the same session; 120 s ago
        // closes the current video and restarts.
        int diffSeconds = (int) ((System.currentTimeMillis() - lastStopMs) / 1000L);

        if (!restartOnDpChanged() && diffSeconds <= sdkContext.getRestartTimeoutSeconds()) {
            ScreenCaptureManager.getInstance().setFreshStart(false);
            DebugLog.debug(tag, "Calling start() inside handleAppStateChanged()", true);
            startWithoutActivity();
        } else {
            DebugLog.debug(tag, "Calling restart() inside handleAppStateChanged()", true);
            ReportSender.getInstance().closeVideo(sdkContext.getVideoStore().getCurrentVideoIndex());
            restart();
        }
    }

    /**
     * A restart starts a new session: video info and store are reset, forced logging is on, and
     * Started is dispatched after start is posted.
     */
    private void restart() {
        DebugLog.info(tag, "restart");

        synchronized (stateLock) {
            SdkContext sdkContext = SdkContext.getInstance();

            // A stable no-video reason is kept; otherwise the reason becomes recording-not-started
            // until capture begins.
            if (!sdkContext.getNoVideoReason().isStable()) {
                sdkContext.setNoVideoReason(NoVideoReason.RecordingNotStarted);
                DebugLog.debug(tag, "restart(): NoVideoReason.RecordingNotStarted", true);
            }

            sdkContext.getVideoInfo().clear();
            setTracingEnabled(true);
            sdkContext.getVideoStore().reset();

            DebugLog.debug(tag, "Calling start() inside restart()", true);
            startWithoutActivity();

            LifecycleEvents.getInstance().dispatch(LifecycleEventTypes.Started);
        }
    }

    private void startWithoutActivity() {
        DebugLog.debug(tag, "Calling start() without activity", true);
        // The target is the remembered or tracked activity, which may be null.
        startForActivity(getCurrentActivity());
    }

    /**
     * When unlaunched, any notification is cancelled. With notifications enabled and an activity
     * visible, it retries until the window is attached and focused, then replaces the
     * notification.
     */
    private void startPendingCapture() {
        Activity activity = lastActivityRef == null ? null : lastActivityRef.get();
        // Visible means a started activity exists, or the launch activity is still usable when
        // launch came from an activity.
        boolean hasVisibleActivity = secureActivities.getStartedActivityCount() > 0
                || (launchedFromActivity && ViewUtils.canBeUsed(activity));
        SdkContext sdkContext = SdkContext.getInstance();
        if (!launched) {
            sdkContext.getNotifications().cancel();
            return;
        }
        if (sdkContext.getConfig().isNotificationEnabled() && hasVisibleActivity) {
            // retry later until the activity window is ready
            if (!ActivityReadiness.isWindowAttached(activity)) {
                sdkContext.getNotifications().scheduleRetry(() -> startPendingCapture());
                return;
            }
            if (!ActivityReadiness.isWindowFocused(activity)) {
                sdkContext.getNotifications().scheduleRetry(() -> startPendingCapture());
                return;
            }
            sdkContext.getNotifications().cancel();
            sdkContext.getNotifications().show(ApplicationHolder.get());
        }
    }

    public static void setAdditionalDataCapture(AdditionalDataCapture additionalDataCapture) {
        // Held under stateLock so a capture already running keeps a consistent value.
        synchronized (getInstance().stateLock) {
            getInstance().additionalDataCapture = additionalDataCapture;
        }
    }

    /**
     * A density reset closes the current video first; needRestart picks restart, otherwise
     * recording starts against the launch activity.
     */
    private void startOrRestartOnLaunch(LaunchState launchState, Activity activity) {
        DebugLog.info(tag, "Calling startOrRestartOnLaunch(activity) with activity " + activity);

        if (launchState.resetDensity) {
            ReportSender.getInstance().closeVideo(SdkContext.getInstance().getVideoStore().getCurrentVideoIndex());
        }

        if (launchState.needRestart) {
            DebugLog.debug(tag, "Calling restart() inside startOrRestartOnLaunch() with NeedToRestart==true", true);
            restart();
        } else {
            DebugLog.debug(tag, "Calling start(activity) inside startOrRestartOnLaunch() with activity " + activity
                    + " with NeedToRestart==false", true);
            startForActivity(activity);
        }
    }

    /**
     * The pending service mode is applied once. Capture is skipped for excluded activities, for a
     * blocked or missing activity in the V2 mode, and for a finishing activity in V2. Otherwise
     * the state moves to ScreenCaptureResumeStarted.
     */
    private void startScreenCaptureResume(Activity activity) {
        DebugLog.debug(tag, "Calling startScreenCaptureResume(activity) with activity " + activity, true);

        if (serviceMode != null) {
            SdkContext.getInstance().setServiceMode(serviceMode.enabled);
            serviceMode = null;
        }

        InternalVideoMode mode = SdkContext.getInstance().getVideoMode();
        // V2 always needs a real activity to start.
        boolean forceSystemVideo = mode == InternalVideoMode.V2;

        if (activity == null && forceSystemVideo ||
                activity != null && SdkContext.excludedActivityClasses.contains(activity.getClass()) ||
                forceSystemVideo && ActivityChecker.isRecordingBlocked(activity)) {
            return;
        }

        if (activity != null && activity.isFinishing() && forceSystemVideo) {
            DebugLog.debug(tag, "startScreenCaptureResume(activity): Activity " + activity + " is finishing. ScreenCapture.start() aborted", true);
            return;
        }

        setState(RecordingState.ScreenCaptureResumeStarted);
        ScreenCaptureManager.getInstance().setListener(screenCaptureListener);

        // No capture start while the permission activity is registered, or while it is the
        // activity passed in and still usable; its destruction later restarts via
        // onActivityDestroyed.
        boolean isSideVideo = activity instanceof ScreenCaptureRequestPermissionsActivity && ViewUtils.canBeUsed(activity);
        if (getApplication() != null && !secureActivities.hasActivity(ScreenCaptureRequestPermissionsActivity.class) && !isSideVideo) {
            // start screen capture only if current Activity is not ScreenCaptureRequestPermissionsActivity
            ScreenCaptureManager.getInstance().start(mode);
        }
    }

    /**
     * Called by the report fields filter before the dialog opens: applies its fields to
     * pendingRequest, then shows the dialog with the saved trigger.
     */
    private final OnChangeReportFieldsListener mBeforeReportCreatedListener =
            new OnChangeReportFieldsListener() {
                @Override
                public void onChanged(ReportFields reportFields) {
                    DebugLog.debug(tag, "mBeforeReportCreatedListener onChanged() is called", true);
                    // accept changes
                    JalvibexInternal.this.applyReportFields(reportFields, JalvibexInternal.this.pendingRequest);
                    JalvibexInternal.this.showDialogForIssueRequest(JalvibexInternal.this.pendingRequest,
                            JalvibexInternal.this.triggerType, JalvibexInternal.this.triggerOrigin);
                }
            };

    /**
     * Called by the filter after the user confirms: applies the fields, sends pendingRequest, and
     * then clears it.
     */
    private final OnChangeReportFieldsListener mAfterReportCreatedListener =
            new OnChangeReportFieldsListener() {
                @Override
                public void onChanged(ReportFields reportFields) {
                    DebugLog.debug(tag, "mAfterReportCreatedListener onChanged() is called", true);
                    // accept changes
                    JalvibexInternal.this.applyReportFields(reportFields, JalvibexInternal.this.pendingRequest);
                    JalvibexInternal.getInstance().submitRequest(JalvibexInternal.this.pendingRequest, true);
                    JalvibexInternal.this.pendingRequest = null;
                }
            };

    /**
     * Null summary, description or labels keep the current values, but severity is always
     * overwritten, even with null.
     */
    private void applyReportFields(ReportFields reportFields, IssueReportingRequest request) {
        if (reportFields.getSummary() != null) {
            request.SendBundleInfo.Summary = reportFields.getSummary();
        }
        if (reportFields.getDescription() != null) {
            request.SendBundleInfo.Description = reportFields.getDescription();
        }
        if (reportFields.getLabels() != null) {
            request.SendBundleInfo.Labels = reportFields.getLabels();
        }
        request.SendBundleInfo.Severity = reportFields.getSeverity();
    }

    /**
     * Traces from all providers are merged into one map, and a later provider overwrites an
     * earlier one on equal keys. Unity adapter values are applied last, and the result is also
     * stored on SdkContext.
     */
    private final TraceEventsProvider traceEventsProvider = new TraceEventsProvider() {
        @Override
        public HashMap<String, TraceEvent> getTraceEvents() {
            HashMap<String, TraceEvent> traces = new HashMap<>();
            for (TraceProvider provider : traceProviders) {
                HashMap<String, TraceEvent> traceEvents = provider.getTraces();
                if (traceEvents != null) {
                    traces.putAll(traceEvents);
                }
            }

            HashMap<String, TraceEvent> custom = JalvibexUnityAdapter.getEventsState();
            if (custom != null) {
                traces.putAll(custom);
            }

            SdkContext.getInstance().setTraces(traces);
            return traces;
        }
    };

    /**
     * Passes bundle info, source and encryption session to the report activity and keeps recording
     * paused once it starts. If starting fails, the shake latch is reset, the request is sent
     * directly with a stored screenshot, and a toast is shown.
     */
    private void startSendBundleActivity(ReportingTriggerType triggerType, String triggerOrigin,
                                         Activity activity, IssueReportingRequest request) {
        CreateIssueRequest.Source source = new CreateIssueRequest.Source(
                triggerType == null ? null : triggerType.toString()
        );
        source.origin = triggerOrigin;

        Intent intent = SendBundleActivity.getIntent(activity, request.SendBundleInfo, source,
                request.getEncryptionSessionId());

        LifecycleEvents.getInstance().dispatch(LifecycleEventTypes.BeforeReportShown);

        try {
            activity.startActivity(intent);
            setKeepRecording(true);
        } catch (Exception e) {
            DebugLog.error(tag, "Failed to start SendBundleActivity", e);
            resetShakeFlag();
            sendRequestMaybeOnUi(request, true);
            Toast.makeText(activity, R.string.jalvibex_toast_started_to_send_report, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects a nested HashMap under wrapper_info with type, version and build. A wrong type is
     * swallowed, and the SDK version line is always logged.
     */
    private static void logWrapperInfo(HashMap<String, Object> options) {
        if (options != null && options.containsKey("wrapper_info")) {
            try {
                HashMap map = (HashMap) options.get("wrapper_info");
                if (map != null) {
                    Log.d(logTagBase, "Jalvibex wrapper " + map.get("type") +
                            " ver:" + map.get("version") +
                            " build:" + map.get("build"));
                }
            } catch (Exception ignored) {
            }
        }
        Log.d(logTagBase, "Jalvibex Android SDK ver:5.8.4 build:1a583c01");
    }

    private Application getApplication() {
        return applicationRef == null ? null : applicationRef.get();
    }

    /**
     * Secure-view refresh must run on the UI thread, so it is posted there.
     */
    private static void runResetOnMainThread() {
        ThreadUtils.executeOnUiThread(JalvibexInternal::flushDeviceInfo);
    }

    private static String describeNullness(Object obj) {
        return obj == null ? "null" : "not null";
    }

    /**
     * The report is registered before the listener runs, so upload(report) can find its request
     * even when called from inside the callback.
     */
    private static void notifyExtendedReportCreated(ExtendedReport extendedReport, IssueReportingRequest[] requests,
                                                    Jalvibex.ExtendedReportCreatedListener createdListener) {
        synchronized (getInstance().extendedReports) {
            getInstance().extendedReports.put(extendedReport, requests[0]);
        }

        createdListener.onCreated(extendedReport);
    }

    private static IssueReportingRequest firstRequest(IssueReportingRequest[] request) {
        return request[0];
    }

    private static void notifyDataDeleted(CollectedDataDeletionEventListener callback) {
        callback.onDataDeleted(false);
    }

    /**
     * The value is read when the posted task runs, after deleteDataAsync has set it.
     */
    private static void notifyDataDeletedWithResult(CollectedDataDeletionEventListener callback, Boolean[] deleted) {
        callback.onDataDeleted(deleted[0]);
    }
}
