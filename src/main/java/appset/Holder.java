/*
 * Holder is one class that plays many roles, chosen by the integer kind set at construction, and
 * it keeps its state in three untyped slots: primary, secondary and tertiary. Each constructor
 * fills the slots for a family of kinds, and each interface method switches on kind and casts the
 * slots to the types that role expects. Remote-call kinds turn slot values into parcels or
 * parameter objects, send them to a bound service, and finish a TaskCompletionSource. Other kinds
 * cover reflective SSLSocket calls, upload job scheduling, linked name/value lists printed by
 * toString, a serial task queue, flow combination and provider factories. A holder must be built
 * with the kind that matches the methods later called on it, or the casts throw
 * ClassCastException.
 */
package appset;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import ads.AdComponents;
import ads.AdConfig;
import ads.AdInfo;
import ads.AdInfoProvider;
import ads.AdvertisingIdInfo;
import ads.Binding;
import ads.BindingProvider;
import app.ads.ConsentListener;
import ads.ConsentParams;
import ads.ScheduledTask;
import ads.ScopedProvider;

import app.parcel.TaskHolder;

import configmodule.SchedulerConfigProvider;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.games.zzh;
import com.google.android.gms.games.zzi;
import com.google.android.gms.internal.ads.j4;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.exposurenotification.DiagnosisKeyFileProvider;
import com.google.android.gms.nearby.exposurenotification.ExposureConfiguration;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import coroutines.Continuation;

import coroutinestart.Undispatched;

import exposure.ConnectionListenerWrapper;
import exposure.ConnectionRequestParams;
import exposure.ConnectionsService;
import exposure.DiagnosisKeysParams;
import exposure.ExposureRequest;
import exposure.ExposureService;
import exposure.ExposureServiceProxy;
import exposure.KeyFileProviderWrapper;
import exposure.KeyFilesCallback;
import exposure.ParcelWriter;
import exposure.ResultListenerWrapper;
import exposure.StatusCallback;
import exposure.SummaryCallback;
import exposure.SummaryRequest;

import factories.Factory;

import flow.CombineTransform;
import flow.Flow;
import flow.FlowCollector;
import flow.MutableFlow;

import flowinternal.CombineBlock;
import flowinternal.FlowCoroutine;

import functions.Function3;

import games.AuthResult;
import games.AuthState;
import games.DirectExecutor;
import games.client.ErrorReporter;
import games.GamesApiManager;
import games.GamesClient;
import games.PendingOperation;
import games.RequestOptions;
import games.client.ShortcutConstants;
import games.SignInRequest;

import helpers.ValueHolder;

import intrinsics.CoroutineState;

import jobs.Scheduler;

import lambdas.SuspendLambda;

import lang.Unit;

import logging.Logging;

import options.GameOptions;

import pending.PendingRequests;

import persistence.EventStore;
import persistence.SQLiteEventStore;

import priority.PriorityMapping;

import providers.Provider;

import remote.RemoteClient;
import remote.RemoteService;
import remote.Request;
import remote.ResultCallback;

import runnables.DispatchRunnable;

import scheduler.ConfigValue;
import scheduler.Flag;
import scheduler.SchedulerConfig;
import scheduler.Uploader;

import tasks.QueuedTask;

import time.TimeSource;

import transport.SchedulerProvider;
import transport.TransportContext;
import transport.TransportContextImpl;
import transport.TransportRuntime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.Adler32;

import javax.net.ssl.SSLSocket;

/**
 * Every overridden interface method switches on kind. Its default branch handles every kind that
 * is not listed, so an unexpected kind runs the default role's casts instead of failing cleanly.
 */
public class Holder implements AppSetIdClient, ConsentListener, OnCompleteListener, RemoteCall, Factory, Flow {
    public static Holder sInstance;
    /**
     * Fixed for the object's lifetime. It alone decides how the three slots below are read.
     */
    public final int kind;
    /**
     * Their meaning depends on kind. For kind 6, primary is the printed name, secondary the empty
     * head node and tertiary the current tail node. For kind 26, they are the executor, the
     * waiting deque and the running task.
     */
    public Object primary, secondary, tertiary;

    /**
     * Kind 7 starts with two fresh entries and an empty list, and kind 26 starts as an idle serial
     * queue. Any other kind leaves all three slots null; kind 5 nodes from appendNode are built
     * this way and filled in afterwards.
     */
    public Holder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 7:
                primary = new com.google.android.gms.internal.measurement.b_2("", 0L, null);
                secondary = new com.google.android.gms.internal.measurement.b_2("", 0L, null);
                tertiary = new ArrayList<>();
                return;
            case 26:
                // The deque holds waiting tasks and tertiary holds the running one, so null means
                // nothing is running.
                secondary = new ArrayDeque<>();
                tertiary = null;
                // With one core thread, one maximum thread and an unbounded queue, at most one
                // task runs at a time, in submission order.
                primary = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                return;
            default:
                return;
        }
    }

    /**
     * Kind 0 holds the context in primary, a scheduled executor for the daily task in secondary,
     * and in tertiary the single-thread executor that getAppSetIdInfo submits its lookups to.
     */
    public Holder(Context context) {
        kind = 0;
        ScheduledExecutorService consentExecutor = Executors.newSingleThreadScheduledExecutor();
        secondary = consentExecutor;
        tertiary = Executors.newSingleThreadExecutor();
        // Every slot is set before the schedule call below. The task gets this and has zero
        // initial delay, so it may start on the executor thread before the constructor returns.
        primary = context;
        // Runs once a day, starting immediately
        consentExecutor.scheduleAtFixedRate(new ScheduledTask(this, 8), 0, 24 * 60 * 60, TimeUnit.SECONDS);
    }

    /**
     * The GoogleApi argument is not stored. Only the three objects and the kind are kept, in slot
     * order.
     */
    public Holder(GoogleApi api, Object error, Object body, Object operator, int i) {
        kind = i;
        primary = error;
        secondary = body;
        tertiary = operator;
    }

    /**
     * General constructor used by the providers: buildRecord makes kind 3 and the default branch
     * of get makes kind 24, which is the layout scheduleUpload reads.
     */
    public Holder(Object primary, Object secondary, Object tertiary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    /**
     * The default label falls into case 6, so every kind other than 8 and 18 gets the kind-6
     * layout. Head and tail start as the same empty node, and appendNode then links new nodes
     * after the tail.
     */
    public Holder(String arg, int i) {
        kind = i;
        switch (i) {
            default:
            case 6:
                primary = arg;
                tertiary = secondary = new Holder(5);
                break;
            case 8:
                primary = arg;
                tertiary = secondary = new com.google.android.gms.internal.play_billing.n_2();
                break;
            case 18:
                primary = arg;
                tertiary = secondary = new ValueHolder();
                break;
        }
    }

    /**
     * Makes a kind-7 holder from an existing entry: primary is that entry, secondary is a clone of
     * it and the list starts empty. clone uses this constructor.
     */
    public Holder(com.google.android.gms.internal.measurement.b_2 original) {
        kind = 7;
        primary = original;
        secondary = original.clone();
        tertiary = new ArrayList<>();
    }

    /**
     * Kind 17 stores two flows and a transform, which collect combines.
     */
    public Holder(Flow first, MutableFlow second, Function3 transform) {
        kind = 17;
        primary = first;
        secondary = second;
        tertiary = (SuspendLambda) transform;
    }

    @SuppressWarnings(value = "unchecked")
    @Override
    public void accept(Object client, Object completion) throws RemoteException {
        switch (kind) {
            default: {
                // Default branch: writes the listener binder, the request and the two typed lists
                // in this fixed order and sends them as transaction 3. The service reads the
                // fields in the same order, so reordering these writes corrupts the call.
                TaskCompletionSource source = (TaskCompletionSource) completion;
                RemoteService service = (RemoteService) ((RemoteClient) client).getService();
                ResultCallback listener = new ResultCallback(source, 0);
                Request app = (Request) primary;
                List firstList = (List) secondary;
                List secondList = (List) tertiary;
                Parcel parcel = service.createParcel();
                int i = ShortcutConstants.marker;
                parcel.writeStrongBinder(listener);
                ShortcutConstants.writeParcelable(parcel, app);

                parcel.writeTypedList(firstList);
                parcel.writeTypedList(secondList);
                service.sendParcel(3, parcel);
                break;
            }

            // Kind 12: the slots hold the configuration, a key file provider and a token. They go
            // to the exposure service as transaction 5, and StatusCallback reports the outcome to
            // the source.
            case 12: {
                TaskCompletionSource source = (TaskCompletionSource) completion;
                ExposureService service = (ExposureServiceProxy) ((ExposureRequest) client).getService();
                DiagnosisKeysParams params = new DiagnosisKeysParams();
                params.configuration = (ExposureConfiguration) primary;
                params.keyFileProvider = new KeyFileProviderWrapper((DiagnosisKeyFileProvider) secondary);
                params.callback = new StatusCallback(source);
                params.token = (String) tertiary;
                Parcel parcel = service.obtainParcel();
                ParcelWriter.write(parcel, params);
                service.transact(5, parcel);
                break;
            }

            case 13: {
                // Provide a key file
                TaskCompletionSource source = (TaskCompletionSource) completion;
                List<File> keyFiles = (List<File>) primary;
                // Sized to the file count, since there is one read-only descriptor per key file.
                List<ParcelFileDescriptor> fileDescriptors = new ArrayList<>(keyFiles.size());
                try {
                    for (File keyFile : keyFiles) {
                        fileDescriptors.add(ParcelFileDescriptor.open(keyFile, ParcelFileDescriptor.MODE_READ_ONLY));
                    }

                    ExposureService service = (ExposureServiceProxy) ((ExposureRequest) client).getService();
                    DiagnosisKeysParams params = new DiagnosisKeysParams();
                    params.keyFileDescriptors = fileDescriptors;
                    params.configuration = (ExposureConfiguration) secondary;
                    // The callback receives the descriptor list along with the source.
                    params.callback = new KeyFilesCallback(fileDescriptors, source);
                    params.token = (String) tertiary;
                    Parcel parcel = service.obtainParcel();
                    ParcelWriter.write(parcel, params);
                    service.transact(5, parcel);
                } catch (FileNotFoundException | RemoteException e) {
                    // The key files already opened are closed again, when one is missing or the call fails.
                    for (ParcelFileDescriptor opened : fileDescriptors) {
                        try { opened.close(); } catch (IOException ignored) { }
                    }
                    // A remote failure is rethrown to the framework. Only a missing file is turned
                    // into a failed task.
                    if (e instanceof RemoteException) throw (RemoteException) e;
                    // A missing file fails the task with status code 39506 and the exception's
                    // message, so the caller sees an error instead of an exception.
                    Status status = new Status(39506, e.getMessage());
                    TaskUtil.setResultOrApiException(status, source);
                }
                break;
            }

            // Kind 14 sends a connection request. The wrapper is added to the request's listener
            // list before the request is sent, and the same wrapper is set as the request's
            // connection listener.
            case 14: {
                byte[] token = (byte[]) primary;
                String endpointId = (String) secondary;
                ListenerHolder listener = (ListenerHolder) tertiary;
                SummaryRequest request = (SummaryRequest) client;
                TaskCompletionSource source = (TaskCompletionSource) completion;
                SummaryCallback resultCallback = new SummaryCallback(source);
                ConnectionListenerWrapper listenerWrapper = new ConnectionListenerWrapper(listener);
                request.listeners.add(listenerWrapper);
                ConnectionsService connectionsService = (ConnectionsService) request.getService();
                ConnectionRequestParams requestParams = new ConnectionRequestParams();
                requestParams.resultListener = new ResultListenerWrapper(resultCallback);
                requestParams.endpointInfo = token;
                requestParams.remoteEndpointId = endpointId;
                requestParams.connectionListener = listenerWrapper;
                connectionsService.sendConnectionRequest(requestParams);
                break;
            }

            // Kind 15 passes the name, remote id and listener straight to requestConnection, with
            // SummaryCallback reporting to the source.
            case 15: {
                String name = (String) primary;
                String remoteId = (String) secondary;
                ListenerHolder cb = (ListenerHolder) tertiary;
                SummaryRequest request = (SummaryRequest) client;
                TaskCompletionSource source = (TaskCompletionSource) completion;
                SummaryCallback resultCallback = new SummaryCallback(source);
                request.requestConnection(resultCallback, name, remoteId, cb);
                break;
            }

            // Kind 16 starts discovery with the given id, listener and options. The result reaches
            // the source through SummaryCallback.
            case 16: {
                String uniqueId = (String) primary;
                ListenerHolder callback = (ListenerHolder) secondary;
                DiscoveryOptions options = (DiscoveryOptions) tertiary;
                SummaryRequest request = (SummaryRequest) client;
                TaskCompletionSource source = (TaskCompletionSource) completion;
                SummaryCallback resultCallback = new SummaryCallback(source);
                request.startDiscovery(resultCallback, uniqueId, callback, options);
                break;
            }
        }
    }

    // Looks up a public method with the configured name and parameter types whose return type fits
    public Method call(Class cls) {
        // Slots here are primary as the required return type (null accepts any), secondary as the
        // method name and tertiary as the parameter types.
        Method res = null;
        Method method;
        try {
            // getMethod searches public methods, including inherited ones. A missing name or a
            // signature mismatch throws NoSuchMethodException, which yields null.
            method = cls.getMethod((String) secondary, (Class[]) tertiary);
            if ((method.getModifiers() & Modifier.PUBLIC) == 0) {
                method = null;
            }
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method != null) {
            // The return type must be assignable to primary. For example, if primary is
            // Object.class every return type matches, while if primary is String.class a method
            // returning Object is rejected.
            if (((Class) primary) == null ||
                    ((Class) primary).isAssignableFrom(method.getReturnType())) {
                res = method;
            }
        }
        return res;
    }

    public Object invokeMethod(SSLSocket sslSocket, Object... args) throws InvocationTargetException {
        // The lookup runs against the socket's runtime class, so a method declared only on a
        // concrete socket subclass can still be found.
        Method method = call(sslSocket.getClass());
        // When no method matches, the lookup result is reported and null is returned. Callers
        // cannot tell this null apart from a method that returned null.
        if (method == null) {
            com.applovin.impl.sdk.ad.f.l("Method ", (String) secondary, " not supported for object ", sslSocket);
            return null;
        }
        try {
            // Exceptions thrown by the target method reach the caller as
            // InvocationTargetException.
            return method.invoke(sslSocket, args);
        } catch (IllegalAccessException e) {
            AssertionError error = new AssertionError("Unexpectedly could not call: " + method);
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Variant for calls whose result is ignored: a missing method or an access failure is silently
     * skipped.
     */
    public void invokeMethodVoid(SSLSocket sslSocket, Object... args) {
        try {
            Method method = call(sslSocket.getClass());
            if (method == null) {
                return;
            }
            try {
                method.invoke(sslSocket, args);
            } catch (IllegalAccessException e) {
                // Do nothing intentionally
            }
        } catch (InvocationTargetException e) {
            // Unwraps what the target threw. Runtime exceptions are rethrown unchanged, and
            // checked exceptions are wrapped in an AssertionError that keeps them as the cause.
            Throwable targetException = e.getTargetException();
            if (targetException instanceof RuntimeException) {
                throw (RuntimeException) targetException;
            }
            AssertionError error = new AssertionError("Unexpected exception");
            error.initCause(targetException);
            throw error;
        }
    }

    /**
     * Kind 24 layout: primary is the context, secondary the event store and tertiary the scheduler
     * config. The int i is the attempt number, and ignoreSharedPrefs skips the duplicate check.
     */
    public void scheduleUpload(TransportContext context, int i, boolean ignoreSharedPrefs) {
        TransportContextImpl ctx = (TransportContextImpl) context;
        SchedulerConfig configBuilder = (SchedulerConfig) tertiary;
        Context appContext = (Context) primary;

        ComponentName comp = new ComponentName(appContext, JobInfoSchedulerService.class);
        JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id is a checksum over package, backend, priority and extras
        Adler32 checksum = new Adler32();
        checksum.update(appContext.getPackageName().getBytes(Charset.forName("UTF-8")));
        checksum.update(ctx.backendName.getBytes(Charset.forName("UTF-8")));
        // The priority is added as four big-endian bytes, the ByteBuffer default, so the same
        // context always gives the same id.
        checksum.update(ByteBuffer.allocate(4).putInt(PriorityMapping.toInt(ctx.priority)).array());
        if (ctx.extras != null) {
            checksum.update(ctx.extras);
        }
        // Adler32 yields a value up to 2^32 - 1. The cast keeps the low 32 bits, so the id may be
        // negative.
        int jobId = (int) checksum.getValue();
        // A pending job with the same id and an attempt number at least i makes this call a no-op.
        // For example, with pending attempt 2, a request for attempt 1 returns while a request for
        // attempt 3 goes ahead. A missing attemptNumber reads as 0.
        if (!ignoreSharedPrefs) {
            List<JobInfo> jobInfoList = jobScheduler.getAllPendingJobs();
            for (JobInfo jobInfo : jobInfoList) {
                PersistableBundle extras = jobInfo.getExtras();
                if (jobInfo.getId() == jobId && extras.getInt("attemptNumber") >= i) {
                    Logging.debug("JobInfoScheduler", "Upload for context %s is already scheduled. " + "Returning...", ctx);
                    return;
                }
            }
        }
        // Reads the next allowed request time for this backend and priority, or 0 when no row
        // exists. The cursor is closed in finally even if reading fails.
        SQLiteDatabase db = ((SQLiteEventStore) secondary).getDb();
        String pragma = "SELECT next_request_ms FROM transport_contexts WHERE backend_name = ? and priority = ?";
        Cursor cur = db.rawQuery(pragma, new String[]{ctx.backendName, String.valueOf(PriorityMapping.toInt(ctx.priority))});
        long moment;
        try {
            if (cur.moveToNext()) {
                moment = cur.getLong(0);
            } else {
                moment = 0;
            }
        } finally {
            cur.close();
        }
        JobInfo.Builder builder = new JobInfo.Builder(jobId, comp);
        // The delay comes from the config and depends on priority, the stored next-request time
        // and the attempt number.
        builder.setMinimumLatency(configBuilder.getScheduleDelay(ctx.priority, moment, i));

        // The config must contain an entry for every priority used, or flags is read on null.
        ConfigValue config = (ConfigValue) configBuilder.configs.get(ctx.priority);
        if (config.flags.contains(Flag.NETWORK_UNMETERED)) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        } else {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        if (config.flags.contains(Flag.DEVICE_CHARGING)) {
            builder.setRequiresCharging(true);
        }
        if (config.flags.contains(Flag.DEVICE_IDLE)) {
            builder.setRequiresDeviceIdle(true);
        }
        // The extras carry the attempt number that the duplicate check above reads, plus the
        // backend, the priority and the Base64 context extras.
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("attemptNumber", i);
        extras.putString("backendName", ctx.backendName);
        extras.putInt("priority", PriorityMapping.toInt(ctx.priority));
        if (ctx.extras != null) {
            extras.putString("extras", Base64.encodeToString(ctx.extras, Base64.DEFAULT));
        }
        builder.setExtras(extras);
        // The delay is computed a second time with the same arguments, only for the log message.
        Object[] logArgs = {ctx, jobId, configBuilder.getScheduleDelay(ctx.priority, moment, i), moment, i};
        String tag = "TRuntime.JobInfoScheduler";
        // Level 3 is Log.DEBUG, so the message is formatted only when debug logging is enabled for
        // the tag.
        if (Log.isLoggable(tag, 3)) {
            Log.d(tag, String.format("Scheduling upload for context %s with jobId=%d in" + " %dms(Backend next call timestamp %d). Attempt %d", logArgs));
        }
        // JobScheduler replaces any scheduled job with the same id, so a later attempt overrides
        // an earlier one.
        jobScheduler.schedule(builder.build());
    }

    @SuppressWarnings(value = "unchecked")
    @Override
    public void onComplete(Task task) {
        switch (kind) {
            case 4: {
                // Cancel pending runnable and remove from pending list
                PendingRequests pendingRequests = (PendingRequests) primary;
                String str = (String) secondary;
                ScheduledFuture scheduledFuture = (ScheduledFuture) tertiary;
                synchronized (pendingRequests.requests) {
                    pendingRequests.requests.remove(str);
                }
                scheduledFuture.cancel(false);
                break;
            }
            default: {
                // Default branch finishes a games sign-in. The slots hold the manager, the result
                // source and the request, and a non-null options value is passed to every failure
                // call as a flag.
                GamesApiManager gamesClient = (GamesApiManager) primary;
                TaskCompletionSource<Boolean> source = (TaskCompletionSource<Boolean>) secondary;
                SignInRequest gameRequests = (SignInRequest) tertiary;
                RequestOptions state = gameRequests.options;
                // Three ways to fail: the task itself failed, the returned status is not success
                // (only this case passes a resolution and true), or no game run token came back.
                if (!task.isSuccessful()) {
                    Exception e = task.getException();
                    ErrorReporter.report(e);
                    com.google.android.gms.common.internal.r logger = ErrorReporter.LOGGER;
                    String tag = ErrorReporter.formatTag("GamesApiManager");
                    if (Log.isLoggable((String) logger.a, 3)) {
                        Log.d(tag, "Authentication task failed", e);
                    }
                    gamesClient.failAuthentication(
                            source,
                            gameRequests.payload,
                            null,
                            false,
                            state != null);
                } else {
                    AuthResult result = (AuthResult) task.getResult();
                    if (!result.status.isSuccess()) {
                        ErrorReporter.debug("GamesApiManager", "Failed to authenticate: " + result);

                        gamesClient.failAuthentication(
                                source,
                                gameRequests.payload,
                                result.status.getResolution(),
                                true,
                                state != null);
                    } else {
                        String gameRunToken = result.gameRunToken;
                        if (gameRunToken == null) {
                            ErrorReporter.warn("GamesApiManager", "Unexpected state: game run token absent");
                            gamesClient.failAuthentication(
                                    source,
                                    gameRequests.payload,
                                    null,
                                    false,
                                    state != null);
                        } else {
                            ErrorReporter.debug("GamesApiManager", "Successfully authenticated");

                            // Throws if this completion is not running on the main thread.
                            Preconditions.checkMainThread("Must be called on the main thread.");

                            zzh builder = zzi.zza();
                            builder.zza(2101523);
                            builder.zzb(gameRunToken);
                            j4 optionsBuilder = new j4();
                            optionsBuilder.a = true;
                            optionsBuilder.b = true;
                            optionsBuilder.c = true;
                            GameOptions gameOptions = new GameOptions(optionsBuilder);
                            builder.zzc(gameOptions);
                            zzi options = builder.zzd();
                            Application application = gamesClient.application;
                            // The new client is built from the manager's application with the
                            // token-bearing options. It is stored and the state is set to
                            // AUTHENTICATED before the result is resolved and queued work is
                            // drained.
                            GamesClient client = new GamesClient(application, GamesClient.API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
                            gamesClient.client.set(client);
                            gamesClient.state.set(AuthState.AUTHENTICATED);
                            // trySetResult leaves the source unchanged if it was already
                            // completed, instead of throwing.
                            source.trySetResult(true);

                            // Process all pending requests, if any
                            Iterator queuedIter = gamesClient.pendingOperations.iterator();
                            while (queuedIter.hasNext()) {
                                // Each queued operation runs against the new client, its
                                // completion goes to a kind-9 TaskHolder on the direct executor,
                                // and the iterator then removes it from the queue.
                                PendingOperation queued = (PendingOperation) queuedIter.next();
                                queued.operation.run(client).addOnCompleteListener(DirectExecutor.INSTANCE, new TaskHolder(queued, 9));
                                queuedIter.remove();
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public String toString() {
        // Kinds 6, 8 and 18 print as name{...} by walking the chain from the head's next node. For
        // example, after appendNode("a", 1) and appendNode(null, "b"), kind 6 prints name{a=1, b}.
        switch (this.kind) {
            case 6: {
                StringBuilder builder = new StringBuilder(32);
                builder.append((String) primary);

                builder.append('{');
                String separator = "";
                for (Holder e = (Holder) ((Holder) secondary).tertiary; e != null; e = (Holder) e.tertiary) {
                    Object value = e.secondary;
                    builder.append(separator);

                    String name = (String) e.primary;
                    if (name != null) {
                        builder.append(name).append('=');
                    }
                    // An array is wrapped in a one-element array so deepToString can render it,
                    // then the outer brackets are cut off. For example, int[]{1, 2} gives "[[1,
                    // 2]]", which becomes "[1, 2]".
                    if (value != null && value.getClass().isArray()) {
                        String s = Arrays.deepToString(new Object[]{value});
                        builder.append(s, 1, s.length() - 1);
                    } else {
                        builder.append(value);
                    }
                    separator = ", ";
                }

                return builder.append('}').toString();
            }
            case 8: {
                StringBuilder builder = new StringBuilder(32);
                // Same format as kind 6 but without names, only values joined by ", ".
                builder.append((String) primary);

                builder.append('{');
                String separator = "";
                for (com.google.android.gms.internal.play_billing.n_2 e = ((com.google.android.gms.internal.play_billing.n_2) secondary).b; e != null; e = e.b) {
                    Object value = e.a;
                    builder.append(separator);

                    if (value != null && value.getClass().isArray()) {
                        String s = Arrays.deepToString(new Object[]{value});
                        builder.append(s, 1, s.length() - 1);
                    } else {
                        builder.append(value);
                    }
                    separator = ", ";
                }

                return builder.append('}').toString();
            }

            case 18: {
                StringBuilder builder = new StringBuilder(32);
                // Same value-only format, following the next links of ValueHolder nodes.
                builder.append((String) primary);

                builder.append('{');
                String separator = "";
                for (ValueHolder e = (ValueHolder) ((ValueHolder) secondary).next; e != null; e = (ValueHolder) e.next) {
                    Object value = e.value;
                    builder.append(separator);

                    if (value != null && value.getClass().isArray()) {
                        String s = Arrays.deepToString(new Object[]{value});
                        builder.append(s, 1, s.length() - 1);
                    } else {
                        builder.append(value);
                    }
                    separator = ", ";
                }

                return builder.append('}').toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * The lookup runs on the single-thread executor in tertiary, so lookups run one after another.
     * The returned task completes only through the source handed to DispatchRunnable.
     */
    @Override
    public Task<AppSetIdInfo> getAppSetIdInfo() {
        // Task requiring result should be completed using TaskCompletionSource.
        TaskCompletionSource<AppSetIdInfo> taskCompletionSource = new TaskCompletionSource<>();
        ((ExecutorService) tertiary).execute(new DispatchRunnable(16, this, taskCompletionSource));
        // Task object is then returned.
        return taskCompletionSource.getTask();
    }

    /**
     * Kind 1: gets the advertising id info, binding and consent params from the three providers on
     * each call and returns them as a new kind-3 holder.
     */
    public Holder buildRecord() {
        AdvertisingIdInfo advertisingIdInfo = (AdvertisingIdInfo) ((ScopedProvider) primary).provide();
        Binding appSetIdSingleton = ((BindingProvider) secondary).provide();
        ConsentParams consentParams = (ConsentParams) ((ScopedProvider) tertiary).provide();
        return new Holder(advertisingIdInfo, appSetIdSingleton, consentParams, 3);
    }

    @Override
    public Object provide() {
        // Kind 1 builds a record. Any other kind gets consent params, ad info and config from its
        // providers and returns an AdComponents.
        switch (kind) {
            case 1:
                return buildRecord();
            default:
                ConsentParams params = (ConsentParams) ((ScopedProvider) primary).provide();
                AdInfo adInfo = ((AdInfoProvider) secondary).provide();
                AdConfig ad = (AdConfig) ((ScopedProvider) tertiary).provide();

                return new AdComponents(params, adInfo, ad);
        }
    }

    @Override
    public Object get() {
        // Kind 20 builds a TransportRuntime from two TimeSources, with arguments 1 and 0, and the
        // scheduler, uploader and binding from the slots.
        switch (kind) {
            case 20:
                // Create required objects
                TimeSource monitor = new TimeSource(1);
                TimeSource loader = new TimeSource(0);

                Scheduler dialogInterface = (Scheduler) ((SchedulerProvider) primary).get();
                Uploader callback = (Uploader) ((AdInfoProvider) secondary).get();
                Binding task = (Binding) ((Binding) tertiary).get();

                return new TransportRuntime(monitor, loader, dialogInterface, callback, task);
            default:
                // The default branch builds the kind-24 holder that scheduleUpload expects, from
                // context, event store and scheduler config providers.
                return new Holder(
                        (Context) ((Provider) primary).get(),
                        (EventStore) ((Provider) secondary).get(),
                        (SchedulerConfig) ((SchedulerConfigProvider) tertiary).get(),
                        24);
        }
    }

    @SuppressWarnings(value = "unchecked")
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Kind 7 copies deeply: primary is cloned and each list entry is cloned into the copy's
        // list. The constructor sets the copy's secondary to a further clone of the cloned
        // primary. Other kinds fall through to Object.clone.
        switch (kind) {
            case 7:
                Holder copy = new Holder(((com.google.android.gms.internal.measurement.b_2) primary).clone());
                for (com.google.android.gms.internal.measurement.b_2 entry : (ArrayList<com.google.android.gms.internal.measurement.b_2>) tertiary) {
                    ((ArrayList) copy.tertiary).add(entry.clone());
                }
                return copy;
        }
        return super.clone();
    }

    @Override
    public Object collect(FlowCollector s, Continuation subscriber) {
        // Kind 17: the two stored flows are combined with the stored transform and emitted into
        // the collector.
        Flow[] flows = {(Flow) primary, (MutableFlow) secondary};
        CombineTransform transform = new CombineTransform((Function3) (SuspendLambda) tertiary, null);
        CombineBlock block = new CombineBlock(flows, transform, s, null);
        FlowCoroutine scope = new FlowCoroutine(subscriber, subscriber.getContext());
        // The block starts undispatched in the caller's context. If it suspends, the suspension
        // marker goes back so the caller resumes later; otherwise collection finished and Unit is
        // returned.
        Object result = Undispatched.startOrReturn(scope, scope, block);
        if (result == CoroutineState.COROUTINE_SUSPENDED) {
            return result;
        } else {
            return Unit.INSTANCE;
        }
    }

    public void runNextTask() {
        // Kind 26: the next waiting task becomes the current one. An empty deque leaves tertiary
        // null, which marks the queue idle.
        tertiary = (QueuedTask) ((ArrayDeque) secondary).poll();
        if (tertiary != null) {
            ((QueuedTask) tertiary).executeOnExecutor((ThreadPoolExecutor) primary);
        }
    }

    public void appendNode(String str, Object value) {
        // Kind-6 builder: the new node, with name in primary and value in secondary, is linked
        // after the current tail before tail moves to it. Swapping the two steps would detach the
        // node from the chain.
        Holder node = new Holder(5);
        ((Holder) tertiary).tertiary = node;
        tertiary = node;
        node.secondary = value;
        node.primary = str;
    }

    public static final SharedPreferences getPreferences(Context context) {
        // App set id data lives in a private preferences file of its own.
        return context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously and returns false on failure. In that case the failure is logged
     * with the package name and AppSetIdException is thrown, so the caller knows the time was not
     * stored.
     */
    public static final void storeLastUsedTime(Context context) throws AppSetIdException {
        SharedPreferences sharedPreferences = getPreferences(context);
        long currentTime = System.currentTimeMillis();
        if (!sharedPreferences.edit().putLong("app_set_id_last_used_time", currentTime).commit()) {
            String tmp = String.valueOf(context.getPackageName());
            Log.e(
                    "AppSet",
                    tmp.length() != 0 ? "Failed to store app set ID last used time for App ".concat(tmp) :
                            new String("Failed to store app set ID last used time for App "));
            throw new AppSetIdException("Failed to store the app set ID last used time.");
        }
    }
}
