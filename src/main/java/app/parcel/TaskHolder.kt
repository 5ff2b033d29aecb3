/*
 * Routes many unrelated callbacks through one class: each instance gets an integer kind and a
 * target object, and every interface method switches on kind and casts target to the type that
 * branch expects, so a mismatched pair fails with a ClassCastException on first use. The
 * remote-call kinds write target into a Parcel and send it to a service taken from the client.
 * They complete the TaskCompletionSource either at once or through a callback object. The flow
 * kinds adapt target into a collected flow, and the task and consent listeners forward results
 * into target. A few kinds make target a mutable container: a Long scope stack, an alternating
 * name/value list or a token set. A process-wide kind-0 instance wraps the account store.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.parcel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.util.Log
import app.ads.ApplicationHolder
import app.ads.ApplicationSource
import app.ads.CallbackRegistry
import app.ads.CallbackValidator
import app.ads.ConsentListener
import app.ads.ConsentManager
import app.ads.ConsentSettings
import app.ads.ContextSource
import app.ads.LazyProvider
import app.binder.ParcelCodec
import app.callback.ResultCallbackStub
import app.clock.ClockSource
import app.coroutines.Undispatched
import app.data.ParcelableData
import app.exposure.ConfigBuilder
import app.exposure.DailySummariesParams
import app.exposure.ExposureRequest
import app.exposure.ExposureService
import app.exposure.KeysClient
import app.exposure.KeysConstants
import app.exposure.MappingCallback
import app.exposure.MappingConstants
import app.exposure.ParcelWriter
import app.exposure.SummariesCallback
import app.exposure.SummaryCallback
import app.exposure.SummaryClient
import app.exposure.SummaryRequest
import app.flow.AbortingCollector
import app.flow.DataCollector
import app.flow.DataFlow
import app.flow.FlowContinuation
import app.flow.FlowSource
import app.flow.ForwardingCollector
import app.flow.channels.CollectBlock
import app.flow.internal.CheckedCollector
import app.flow.internal.ScopeContinuation
import app.inject.InstanceProvider
import app.remote.ClientRequest
import app.remote.RemoteConstants
import app.remote.ServiceConnection
import app.shortcuts.ShortcutUpdate
import app.task.PendingAction
import app.telemetry.ApiConstants
import app.telemetry.ClientOptions
import app.telemetry.GamesConstants
import app.telemetry.LoggingClient
import app.telemetry.LoggingService
import app.telemetry.ReportingService
import app.transport.ContextFactory
import app.util.Checks
import app.util.ListValidator
import app.util.ScopeToken
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.t_2
import com.google.android.gms.common.internal.w_2
import com.google.android.gms.games.internal.v2.appshortcuts.PlayGamesAppShortcutsActivity
import com.google.android.gms.nearby.exposurenotification.DailySummariesConfig
import com.google.android.gms.nearby.exposurenotification.DiagnosisKeysDataMapping
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.ump.ConsentForm
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import games.client.ApiTaskFactory
import games.client.ApiTaskRunner
import games.client.ErrorReporter
import games.client.GamesCallbackStub
import games.client.GamesServiceProxy
import games.client.PendingTask
import games.client.ServiceSupplier
import games.client.ShortcutConstants
import games.client.TaskSource
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.internal.AbortFlowException
import org.json.JSONException

/**
 * Shared callback holder: [kind] selects what each method does, [target] holds the object it works on.
 */
class TaskHolder : UserMessagingPlatform.OnConsentFormLoadSuccessListener, UserMessagingPlatform.OnConsentFormLoadFailureListener, ConsentListener, OnCompleteListener<Any?>, ApiTaskFactory, RemoteCall<Api.AnyClient, Any?>, DataFlow, InstanceProvider, OnSuccessListener<Any?> {

    /**
     * Fixed at construction and read by every method to pick a branch; each method's else branch
     * catches all kinds it does not list, so target must also suit that default cast.
     */
    @JvmField
    val kind: Int

    @JvmField
    var target: Any? = null

    /**
     * Kinds 7, 24 and 29 create their own container. Kind 7 gets the Long stack read by
     * currentScope, expectScope and checkStackEmpty. Kind 24 gets the name/value list used by
     * addPair, removeKey and putPair. Kind 29 gets the token set used by unregister. Every other
     * kind leaves target null.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            7 -> target = ArrayDeque<Long>(16)
            24 -> target = ArrayList<String>(20)
            29 -> target = LinkedHashSet<Any?>()
        }
    }

    /**
     * The caller supplies target directly and must make it match kind.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Kind 0 around the shared account store. refresh runs before any read so the lookups below
     * see current values. When a default account key is stored, the options saved under the key
     * derived from it are parsed, and a JSONException is swallowed, so construction still succeeds
     * on malformed stored options.
     */
    constructor(context: Context) {
        this.kind = 0
        val store = AccountStore.getInstance(context)
        this.target = store
        store.refresh()
        val accountKey: String? = store.getValue("defaultGoogleSignInAccount")
        if (!TextUtils.isEmpty(accountKey)) {
            val options: String? = store.getValue(AccountStore.keyFor("googleSignInOptions", accountKey))
            if (options != null) {
                try {
                    GoogleSignInOptions.a(options)
                } catch (e: JSONException) {
                }
            }
        }
    }

    /**
     * The api argument is not stored; only kind and target are kept.
     */
    constructor(api: GoogleApi<*>, target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Kind 20: target is the suspending block that collect runs against a checked collector.
     */
    constructor(block: suspend DataCollector.() -> Unit) {
        this.kind = 20
        this.target = block
    }

    /**
     * Delegates entirely to target, which must be an ApiTaskRunner whatever the kind.
     */
    override fun requestTask(api: GoogleApi<*>): Task<*>? {
        return (this.target as ApiTaskRunner).requestTask(api)
    }

    /**
     * Kinds 11, 12, 14 and 15 complete source with null as soon as the call returns. Kinds 10, 13,
     * 16, 17 and the default hand source to a callback object, which completes it when the service
     * answers.
     */
    override fun accept(client: Api.AnyClient, source: TaskCompletionSource<Any?>) {
        when (this.kind) {
            10 -> {
                val service = (client as ServiceSupplier).service as GamesServiceProxy
                val callback = GamesCallbackStub(this.target as TaskSource, source)
                val parcel = service.obtainParcel()
                // read only so that the constant's class is initialized
                ShortcutConstants.value
                // Parcel fields are read back in write order, so the callback binder must go in
                // before the string.
                parcel.writeStrongBinder(callback)
                parcel.writeString("unusedServerClientId")
                service.transact(2, parcel)
            }
            11 -> {
                val loggingClient = client as LoggingClient
                ApiConstants.api
                val service = loggingClient.service as LoggingService
                val data = this.target as w_2
                val parcel = service.obtainParcel()
                ParcelCodec.value
                // The 1 marks that a non-null object follows; kind 12 below writes 0 instead when
                // its target is null.
                parcel.writeInt(1)
                data.writeToParcel(parcel, 0)
                service.transact(1, parcel)
                source.setResult(null)
            }
            12 -> {
                val optionsClient = client as ClientOptions
                GamesConstants.api
                val service = optionsClient.service as ReportingService
                // Unlike kind 11, target may be null here.
                val data = this.target as t_2?
                val parcel = service.obtainParcel()
                ParcelCodec.value
                if (data == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    data.writeToParcel(parcel, 0)
                }
                service.transact(1, parcel)
                source.setResult(null)
            }
            13 -> {
                // Roles are swapped here: target is the submitting client and the client argument
                // is the request.
                val summaryClient = this.target as SummaryClient
                val request = client as SummaryRequest
                summaryClient.submit(request, SummaryCallback(source))
            }
            14 -> {
                val keysClient = this.target as KeysClient
                val request = client as SummaryRequest
                KeysConstants.api
                // No callback is passed, so source is completed as soon as submit returns.
                keysClient.submit(request)
                source.setResult(null)
            }
            15 -> {
                val action = this.target as PendingAction
                // The action runs synchronously on the calling thread; if run throws, source is
                // never completed and the exception propagates to the caller.
                action.run()
                source.setResult(null)
            }
            16 -> {
                val config = this.target as DailySummariesConfig
                val exposureClient = client as ExposureRequest
                val callback = SummariesCallback(source)
                val service = exposureClient.service as ExposureService
                // The callback and the config travel together in one params object that
                // ParcelWriter serializes; here and in kind 17 the transaction code equals the
                // kind number.
                val params = DailySummariesParams()
                params.callback = callback
                params.config = config
                val parcel = service.obtainParcel()
                ParcelWriter.write(parcel, params)
                service.transact(16, parcel)
            }
            17 -> {
                val mapping = this.target as DiagnosisKeysDataMapping
                val exposureClient = client as ExposureRequest
                MappingConstants.api
                val service = exposureClient.service as ExposureService
                val builder = ConfigBuilder()
                builder.callback = MappingCallback(source)
                builder.mapping = mapping
                val parcel = service.obtainParcel()
                ParcelWriter.write(parcel, builder)
                service.transact(17, parcel)
            }
            else -> {
                val requestClient = client as ClientRequest
                val callback = ResultCallbackStub(source, 0)
                val service = requestClient.service as ServiceConnection
                val data = this.target as ParcelableData
                // Unlike the other branches, this one obtains its own Parcels, so it writes the
                // interface token itself. The finally block recycles both parcels even when
                // transact or readException throws.
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.descriptor)
                RemoteConstants.value
                parcel.writeStrongBinder(callback)
                parcel.writeInt(1)
                data.writeToParcel(parcel, 0)
                val reply = Parcel.obtain()
                try {
                    service.remote.transact(1, parcel, reply, 0)
                    // Rethrows any exception the service recorded in the reply, turning a remote
                    // failure into a local throw.
                    reply.readException()
                } finally {
                    parcel.recycle()
                    reply.recycle()
                }
            }
        }
    }

    override suspend fun collect(collector: DataCollector) {
        when (this.kind) {
            // The fresh owner object tags aborts raised by this collection. The collector can then
            // stop the upstream early without the exception escaping, while aborts raised for
            // other collections are rethrown.
            18 -> {
                val owner = Any()
                val ref = kotlin.jvm.internal.v_2()
                try {
                    (this.target as FlowSource).collect(AbortingCollector(ref, collector, owner, 1))
                } catch (e: AbortFlowException) {
                    // only the abort raised for this collection ends it quietly
                    if (e.owner !== owner) {
                        throw e
                    }
                }
            }
            19 -> {
                (this.target as DataFlow).collect(ForwardingCollector(collector, 1))
            }
            // The collector is wrapped so emissions are checked against the caller's coroutine
            // context; releaseIntercepted is in finally so it runs on both normal completion and
            // failure.
            20 -> {
                val checkedCollector = CheckedCollector(collector, coroutineContext)
                try {
                    (this.target as suspend DataCollector.() -> Unit).invoke(checkedCollector)
                } finally {
                    checkedCollector.releaseIntercepted()
                }
            }
            else -> {
                // Default: target is started undispatched in a scope tied to the caller's
                // continuation. If it suspends, the suspension marker suspends collect; otherwise
                // collect returns at once.
                val block = CollectBlock(this.target as FlowContinuation, collector, null, 3)
                suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                    val scope = ScopeContinuation(continuation, continuation.context)
                    Undispatched.startOrReturn(scope, scope, block)
                }
            }
        }
    }

    /**
     * Kind 24. Appends the name and value as two consecutive entries, trimming characters at or
     * below a space from both ends of the value. Existing entries are not checked, so callers
     * wanting a single entry use putPair.
     */
    fun addPair(name: String, value: String) {
        val pairs = this.target as ArrayList<String>
        pairs.add(name)
        pairs.add(value.trim { it <= ' ' })
    }

    /**
     * Synchronized on this holder; removing a token that is absent, or null, leaves the set
     * unchanged.
     */
    @Synchronized
    fun unregister(token: ScopeToken?) {
        (this.target as LinkedHashSet<Any?>).remove(token)
    }

    @Throws(IOException::class)
    fun openChannel(): FileChannel? {
        // Kind 25 opens the File held in target; every other kind treats target as a
        // ParcelFileDescriptor.
        when (this.kind) {
            25 -> {
                return FileInputStream(this.target as File).channel
            }
            else -> {
                val descriptor = this.target as ParcelFileDescriptor
                val channel: FileChannel?
                if (descriptor.statSize != -1L) {
                    channel = ParcelFileDescriptor.AutoCloseInputStream(descriptor).channel
                } else {
                    descriptor.close()
                    androidx.activity.result.c.s(descriptor, "Not a file: ")
                    channel = null
                }
                return channel
            }
        }
    }

    // names and values are stored alternately, so every match removes two entries
    fun removeKey(name: String) {
        val pairs = this.target as ArrayList<String>
        var index = 0
        while (index < pairs.size) {
            if (name.equals(pairs[index], ignoreCase = true)) {
                pairs.removeAt(index)
                pairs.removeAt(index)
                // Stepping back two cancels the increment below, so the entry that slid into this
                // index is checked next. Example: [a, 1, A, 2] with name "a" removes at 0, leaving
                // [A, 2], and index returns to 0, where "A" also matches and is removed.
                index -= 2
            }
            index += 2
        }
    }

    /**
     * Each call builds a new factory from the context held by target, with two fresh clock
     * sources.
     */
    override fun get(): Any {
        val context = (this.target as ContextSource).instance as Context
        val primaryClock = ClockSource(1)
        val secondaryClock = ClockSource(0)
        return ContextFactory(context, primaryClock, secondaryClock, 21)
    }

    /**
     * Validates the name and value, then replaces every existing entry for name, matched
     * case-insensitively, with one new pair at the end of the list.
     */
    fun putPair(name: String, value: String) {
        ListValidator.checkName(name)
        ListValidator.checkValue(value, name)
        removeKey(name)
        addPair(name, value)
    }

    /**
     * Takes this holder's monitor and then the store's own lock. Every stored preference is
     * cleared, and apply writes the change to disk asynchronously.
     */
    @Synchronized
    fun clearStore() {
        val store = this.target as AccountStore
        val lock = store.lock
        lock.lock()
        try {
            store.preferences.edit().clear().apply()
        } finally {
            lock.unlock()
        }
    }

    /**
     * Kind 7. Fails while any scope remains on the stack, reporting the depth and the top scope.
     */
    @Throws(IOException::class)
    fun checkStackEmpty() {
        val stack = this.target as ArrayDeque<*>
        if (!stack.isEmpty()) {
            throw IOException("data item not completed, stackSize: ${stack.size} scope: ${currentScope()}")
        }
    }

    // a differing scope only fails when it is one of the markers -1 or -2
    @Throws(IOException::class)
    fun expectScope(expected: Long) {
        // Example with expected 5: a top of 5 passes, a top of 7 returns silently, and a top of -1
        // or -2 throws.
        val scope = currentScope()
        if (scope != expected) {
            if (scope != -1L) {
                if (scope != -2L) {
                    return
                }
            }
            throw IOException(
                androidx.activity.result.b_2.w("expected non-string scope or scope ", expected, " but found ")
                    .append(scope).toString()
            )
        }
    }

    /**
     * Returns the head of the stack, or 0 when it is empty, so an empty stack and a stored 0 read
     * the same.
     */
    fun currentScope(): Long {
        val stack = this.target as ArrayDeque<Long>
        return if (stack.isEmpty()) {
            0L
        } else {
            stack.peek()
        }
    }

    override fun onComplete(task: Task<Any?>) {
        when (this.kind) {
            // Kind 6 releases one waiter on the latch whatever the task's outcome.
            6 -> {
                (this.target as CountDownLatch).countDown()
            }
            // Kind 9 copies the outcome into the pending task's source, reporting a failure before
            // setting it as the exception.
            9 -> {
                val pending = this.target as PendingTask
                val source = pending.source
                if (task.isSuccessful) {
                    source.setResult(task.result)
                } else {
                    val exception: Exception? = task.exception
                    ErrorReporter.report(exception)
                    source.setException(exception!!)
                }
            }
            else -> {
                // Default: the shortcuts activity launches the resulting intent for a result, or
                // logs the failure and finishes itself.
                val activity: Activity = this.target as PlayGamesAppShortcutsActivity
                if (!task.isSuccessful) {
                    Log.e("PGShortcutsActivity", "Failed to access intent.", task.exception)
                    activity.finish()
                } else {
                    activity.startActivityForResult(task.result as Intent, 1005000000)
                }
            }
        }
    }

    /**
     * A load failure is handed to the dismissal listener along with its error.
     */
    override fun onConsentFormLoadFailure(formError: FormError) {
        (this.target as ConsentForm.OnConsentFormDismissedListener).onConsentFormDismissed(formError)
    }

    /**
     * Stores the loaded form for a caller to read; a later load overwrites it.
     */
    override fun onConsentFormLoadSuccess(consentForm: ConsentForm) {
        (this.target as AtomicReference<ConsentForm>).set(consentForm)
    }

    /**
     * Applies the update as removals, additions, disables, then enables, and skips any step whose
     * list is null or empty. Because removal comes first, an id that appears both in removedIds
     * and in added ends up present.
     */
    override fun onSuccess(result: Any?) {
        val update = result as ShortcutUpdate
        val removedIds = update.removedIds
        val manager = this.target as ShortcutManager
        if (removedIds != null && !removedIds.isEmpty()) {
            manager.removeDynamicShortcuts(removedIds)
        }
        val added = update.added
        if (added != null && !added.isEmpty()) {
            manager.addDynamicShortcuts(added)
        }
        val disabledIds = update.disabledIds
        if (disabledIds != null && !disabledIds.isEmpty()) {
            manager.disableShortcuts(disabledIds)
        }
        val enabledIds = update.enabledIds
        if (enabledIds != null && !enabledIds.isEmpty()) {
            manager.enableShortcuts(enabledIds)
        }
    }

    override fun provide(): Any? {
        when (this.kind) {
            3 -> {
                // Kind 3: the shared registry is validated before use, so each call returns a new
                // manager that shares the one registry.
                val registry = CallbackRegistry.shared
                CallbackValidator.validate(registry)
                return ConsentManager(this.target as ConsentSettings, registry)
            }
            4 -> {
                val application = (this.target as ApplicationSource).provide() as Application
                return ApplicationHolder(application)
            }
            else -> {
                // Default: a null provider leads to Checks.fail, and null is returned only if fail
                // returns normally.
                val provider = this.target as LazyProvider?
                if (provider != null) {
                    return provider.provide()
                }
                Checks.fail()
                return null
            }
        }
    }

    companion object {
        /**
         * Process-wide holder, set by getInstance on its first call.
         */
        @JvmField
        var instance: TaskHolder? = null

        /**
         * Builds the kind-0 holder from the application context rather than the one passed in, so
         * the singleton does not keep an Activity. Later calls return the same holder whatever
         * context they pass.
         */
        @JvmStatic
        fun getInstance(context: Context): TaskHolder {
            synchronized(TaskHolder::class.java) {
                val applicationContext = context.applicationContext
                var holder = instance
                if (holder == null) {
                    holder = TaskHolder(applicationContext)
                    instance = holder
                }
                return holder
            }
        }
    }
}
