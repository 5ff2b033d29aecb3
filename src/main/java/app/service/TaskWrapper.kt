/*
 * Wraps two untyped slots, message and replyTo, whose contents are fixed by the constructor used
 * and the type code it stores. Each implemented interface method casts those slots to the shape it
 * needs. The methods cover several jobs: wrapping a messenger binder, building Play services calls
 * for games, nearby connections and UWB ranging, chaining stream collectors, resolving transport
 * backends from service metadata, sending billing log entries, and printing name=value pairs. A
 * method only works on a wrapper built by the matching constructor; any other pairing fails with a
 * ClassCastException when the slots are cast.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.service

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.os.BaseBundle
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import au.com.elreza.trucksoffroad.R
import binder.BaseProxy
import channels.ChannelHandle
import channels.ChannelSource
import channels.DefaultOption
import channels.EmptyOption
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.ListenerHolder
import com.google.android.gms.common.api.internal.ListenerHolders
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.api.internal.TaskApiCall
import com.google.android.gms.common.internal.m0_2
import com.google.android.gms.internal.ads.ia
import com.google.android.gms.internal.measurement.r4
import com.google.android.gms.internal.play_billing.d4
import com.google.android.gms.internal.play_billing.f4
import com.google.android.gms.internal.play_billing.g4
import com.google.android.gms.internal.play_billing.h4
import com.google.android.gms.internal.play_billing.j1_2
import com.google.android.gms.internal.play_billing.k4
import com.google.android.gms.internal.play_billing.l4
import com.google.android.gms.internal.play_billing.n3_2
import com.google.android.gms.internal.play_billing.o3_2
import com.google.android.gms.internal.play_billing.p3_2
import com.google.android.gms.internal.play_billing.r3_2
import com.google.android.gms.internal.play_billing.v3_2
import com.google.android.gms.internal.play_billing.w1_2
import com.google.android.gms.internal.play_billing.y3_2
import com.google.android.gms.internal.play_billing.z3_2
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.uwb.RangingParameters
import com.google.android.gms.nearby.uwb.RangingSessionCallback
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.ump.ConsentForm
import com.google.android.ump.UserMessagingPlatform
import creation.BackendContextFactory
import destination.CctDestinations
import encoding.EncodingFormat
import flow.CollectableStream
import flow.ConditionalCollector
import flow.ForwardingCollector
import flow.SharedStream
import flow.StreamCollector
import flow.SubscriptionCollector
import flow.ValueStream
import functions.SuspendAction
import games.ApiCall
import games.CallArguments
import games.CallbackTarget
import games.GamesApi
import games.GamesGmsClient
import games.GamesServiceInterface
import games.ParcelHelper
import games.RequestParcel
import games.ResultCallback
import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.t_2
import kotlinx.coroutines.flow.internal.AbortFlowException
import lambdas.SuspendBlock
import messaging.CompatMessenger
import messaging.RpcClient
import messaging.RpcContinuations
import messaging.RpcExecutors
import nearby.ComplexChannelParams
import nearby.ConnectionsApi
import nearby.ConnectionsGmsClient
import nearby.Parcels
import nearby.PeerDevice
import nearby.RangingCallbackStub
import nearby.RangingParams
import nearby.StartRangingParams
import nearby.StatusCallback
import nearby.StopRangingParams
import nearby.TaskResultListener
import nearby.UwbAddressParams
import nearby.UwbApiClient
import nearby.UwbGmsClient
import nearby.UwbProxy
import nearby.UwbServiceInterface
import operations.OperationSink
import operations.PendingOperation
import providers.LazyValue
import supply.ValueProvider
import support.Callback
import timing.TimeSource
import transport.RuntimeHolder
import wiring.BindingFactory
import wiring.BindingTarget
import wiring.Checks
import wiring.DependencyFactory
import wiring.HandlerBinding
import wiring.InstanceHolder
import wiring.MainThread
import wiring.TargetFactory

/**
 * Holds two values whose meaning depends on [type]; each type serves one of the implemented callbacks.
 */
class TaskWrapper : UserMessagingPlatform.OnConsentFormLoadSuccessListener, BindingFactory,
    Continuation<Any?, Any?>, ApiCall, SuccessContinuation<Any?, Any?>, RemoteCall<Any, Any>,
    OnSuccessListener<Any?>, ValueProvider, ValueStream, SharedStream, Callback {
    /**
     * Set once by each constructor. Only accept, collect and toString branch on it; every other
     * method ignores it and depends on the slot casts alone.
     */
    @JvmField
    val type: Int
    /**
     * First slot, for example a Messenger, call arguments, an upstream stream, a Context,
     * Resources, a billing log context, a list of pairs or an AtomicReference. Some billing log
     * methods overwrite it.
     */
    @JvmField
    var message: Any? = null
    /**
     * Second slot, the partner of message. createBackend also overwrites it with its cached
     * backend map.
     */
    @JvmField
    var replyTo: Any? = null

    /**
     * Chooses the messenger by the binder's interface descriptor and always sets type 4. Exactly
     * one slot ends up non-null: message holds a platform Messenger, or replyTo holds a
     * CompatMessenger.
     */
    constructor(binder: IBinder) {
        this.type = 4
        val interfaceDescriptor = binder.interfaceDescriptor
        if (interfaceDescriptor == "android.os.IMessenger") {
            this.message = Messenger(binder)
            this.replyTo = null
        } else {
            // Any other descriptor, including null, is logged and ends in an exception, so the
            // constructor never returns a wrapper with both slots empty.
            if (interfaceDescriptor != "com.google.android.gms.iid.IMessengerCompat") {
                Log.w("MessengerIpcClient", "Invalid interface descriptor: " + interfaceDescriptor.toString())
                androidx.activity.result.c.a()
                throw NullPointerException()
            }
            this.replyTo = CompatMessenger(binder)
            this.message = null
        }
    }

    /**
     * Builds a write call from the CallArguments in message (first and second) and the optional
     * list in replyTo, then hands it to api.doWrite. The returned Task completes when the client
     * runs that call.
     */
    override fun execute(api: GoogleApi<*>): Task<*> {
        val values = replyTo as List<*>?
        val arguments = message as CallArguments
        return api.doWrite(
            TaskApiCall.builder<Api.AnyClient, Any?>()
                .run(r4(arguments.first, arguments.second, values))
                .setMethodKey(6748)
                .build()
        )
    }

    @Throws(RemoteException::class)
    override fun accept(client: Any, completionSource: Any) {
        // Each branch casts client to the Gms client it expects and passes completionSource to a
        // listener that completes it. Any type other than 12, 13, 14, 16 or 17 takes the
        // stop-ranging branch.
        when (this.type) {
            // The callback binder is written before the request parcelable, and both go into one
            // parcel sent with code 2. The receiving side reads them in that order, so swapping
            // the two writes would break the call.
            12 -> {
                val source = completionSource as TaskCompletionSource<Void>
                val service: BaseProxy = (client as GamesGmsClient).service as GamesServiceInterface
                val callback = ResultCallback(this.message as CallbackTarget?, source)
                val request = this.replyTo as RequestParcel?
                val parcel = service.obtainData()
                val marker = ParcelHelper.marker
                parcel.writeStrongBinder(callback)
                ParcelHelper.writeParcelable(parcel, request)
                service.transact(2, parcel)
            }
            // Accepts the endpoint whose id is in message and passes the payload listener holder
            // from replyTo along with it.
            13 -> {
                val endpointId = this.message as String?
                val listener = this.replyTo as ListenerHolder<*>?
                val connections = client as ConnectionsGmsClient
                val source = completionSource as TaskCompletionSource<Void>
                connections.acceptConnection(TaskResultListener(source), endpointId, listener)
            }
            // The list of endpoint ids is turned into an array. An empty list sends to no endpoint
            // and still goes through the client.
            14 -> {
                val endpointIds = this.message as List<String>
                val payload = this.replyTo as Payload?
                val connections = client as ConnectionsGmsClient
                val source = completionSource as TaskCompletionSource<Void>
                connections.sendPayload(TaskResultListener(source), endpointIds.toTypedArray(), payload)
            }
            // A single endpoint id is wrapped in a one-element array, which may hold null if
            // message was null.
            16 -> {
                val endpointIds = arrayOf(this.message as String?)
                val payload = this.replyTo as Payload?
                val connections = client as ConnectionsGmsClient
                val source = completionSource as TaskCompletionSource<Void>
                connections.sendPayload(TaskResultListener(source), endpointIds, payload)
            }
            // Copies the public RangingParameters field by field into the parcelable RangingParams
            // the service takes.
            17 -> {
                val rangingParameters = this.message as RangingParameters
                val sessionCallback = this.replyTo as RangingCallbackStub?
                val uwbClient = client as UwbGmsClient
                val source = completionSource as TaskCompletionSource<Void>
                val service: UwbProxy = uwbClient.service as UwbServiceInterface
                val startParams = StartRangingParams()
                val rangingParams = RangingParams()
                rangingParams.sessionId = rangingParameters.sessionId
                rangingParams.uwbConfigId = rangingParameters.uwbConfigId
                rangingParams.rangingUpdateRate = rangingParameters.rangingUpdateRate
                val peers: Array<PeerDevice?>
                // An empty peer list gives a zero-length array, not null, so peerDevices is always
                // set. With three devices, indexes 0, 1 and 2 are filled in the order the list is
                // iterated.
                if (rangingParameters.peerDevices.isEmpty()) {
                    peers = arrayOfNulls(0)
                } else {
                    peers = arrayOfNulls(rangingParameters.peerDevices.size)
                    var i = 0
                    for (uwbDevice in rangingParameters.peerDevices) {
                        val peer = PeerDevice()
                        val addressParams = UwbAddressParams()
                        addressParams.address = uwbDevice.address.address
                        peer.address = addressParams
                        peers[i] = peer
                        i++
                    }
                }
                rangingParams.peerDevices = peers
                // Session key info and complex channel are copied only when present. Otherwise
                // they keep the defaults of RangingParams.
                val sessionKeyInfo = rangingParameters.sessionKeyInfo
                if (sessionKeyInfo != null) {
                    rangingParams.sessionKeyInfo = sessionKeyInfo
                }
                val complexChannel = rangingParameters.complexChannel
                if (complexChannel != null) {
                    val channelParams = ComplexChannelParams()
                    channelParams.channel = complexChannel.channel
                    channelParams.preambleIndex = complexChannel.preambleIndex
                    rangingParams.complexChannel = channelParams
                }
                startParams.rangingParams = rangingParams
                startParams.sessionCallback = sessionCallback
                // The status callback completes source when the service replies. The session
                // callback from replyTo receives the ranging updates.
                startParams.resultListener = StatusCallback(source)
                val parcel = service.obtainData()
                Parcels.writeParcelable(parcel, startParams)
                // Start and stop use different transaction codes, 1005 and 1006, on the same
                // service proxy.
                service.transact(1005, parcel)
            }
            else -> {
                // Sends a stop request, then unregisters the listener keyed by the session
                // callback and the RangingSessionCallback class name. The unregister is issued
                // right after the transact and does not wait for source to complete.
                val uwbApi: GoogleApi<*> = this.message as UwbApiClient
                val rangingSessionCallback = this.replyTo as RangingSessionCallback?
                val uwbClient = client as UwbGmsClient
                val source = completionSource as TaskCompletionSource<Void>
                val service: UwbProxy = uwbClient.service as UwbServiceInterface
                val stopParams = StopRangingParams()
                stopParams.resultListener = StatusCallback(source)
                val parcel = service.obtainData()
                Parcels.writeParcelable(parcel, stopParams)
                service.transact(1006, parcel)
                uwbApi.doUnregisterEventListener(
                    ListenerHolders.createListenerKey(rangingSessionCallback, RangingSessionCallback::class.java.name),
                    1305
                )
            }
        }
    }

    override suspend fun collect(collector: StreamCollector) {
        when (this.type) {
            // message must be another TaskWrapper. Its collect receives a ConditionalCollector
            // that wraps the downstream collector and the action held in replyTo.
            20 -> {
                val ref = t_2()
                (this.message as TaskWrapper).collect(
                    ConditionalCollector(ref, collector, this.replyTo as SuspendAction, 0)
                )
            }
            21 -> {
                val upstream = this.message as CollectableStream
                val forwarding = ForwardingCollector(collector, this.replyTo as SuspendAction)
                // The abort is recognised by the identity of this forwarding instance. The same
                // object must therefore be the one passed upstream, or its own abort would be
                // rethrown.
                try {
                    upstream.collect(forwarding)
                } catch (e: AbortFlowException) {
                    // only an abort raised by this collector ends the collection quietly
                    if (e.owner !== forwarding) {
                        throw e
                    }
                }
            }
            // Forwards into a ForwardingCollector built from the constant 3, the downstream
            // collector and replyTo, without an abort check.
            22 -> (this.message as ValueStream).collect(ForwardingCollector(3, collector, this.replyTo))
            else -> (this.message as SharedStream).collect(
                SubscriptionCollector(collector, this.replyTo as SuspendAction)
            )
        }
    }

    /**
     * Builds name=value with exactly enough capacity. For example, ("id", 42) gives "id=42" with
     * capacity 2+1+2=5, and a null value gives "id=null". The result is appended to the list in
     * message, which toString prints for type 7.
     */
    fun appendPair(value: Any?, name: String) {
        val length: Int = name.length
        val valueText: String = value.toString()
        val valueLength: Int = valueText.length
        val entry = androidx.activity.result.b_2.r(StringBuilder(length + 1 + valueLength), name, "=", valueText)
        (message as ArrayList<String>).add(entry)
    }

    /**
     * The name-to-class map is built lazily into replyTo on the first call, from the meta-data of
     * the TransportBackendDiscovery service. Later calls reuse it. An empty map from a failed
     * lookup is cached too, so the meta-data is never read again.
     */
    fun createBackend(str: String?): CctBackendFactory? {
        if (replyTo as Map<*, *>? == null) {
            val context: Context = message as Context
            var bundle: BaseBundle? = null

            try {
                val packageManager: PackageManager? = context.packageManager
                if (packageManager == null) {
                    android.util.Log.w(
                        "BackendRegistry",
                        "Context has no PackageManager."
                    )
                } else {
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(
                            context,
                            TransportBackendDiscovery::class.java
                        ), PackageManager.GET_META_DATA
                    )
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    } else {
                        android.util.Log.w(
                            "BackendRegistry",
                            "TransportBackendDiscovery has no service info."
                        )
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                android.util.Log.w("BackendRegistry", "Application info not found.")
            }
            var map: Map<String, String>
            if (bundle == null) {
                android.util.Log.w(
                    "BackendRegistry",
                    "Could not retrieve metadata, returning empty list of transport backends."
                )
                map = Collections.emptyMap()
            } else {
                val hashMap: HashMap<String, String> = HashMap<String, String>()
                for (key in bundle.keySet()) {
                    val value: Any? = bundle[key]
                    // Only String values under keys starting with backend: count. Each
                    // comma-separated name in the value maps to the key minus its first 8
                    // characters. For example, key "backend:com.x.F" with value "a, b" maps a and
                    // b to com.x.F. A name listed under several keys keeps whichever key is read
                    // last.
                    if (value is String && key.startsWith("backend:")) {
                        val names: Array<String> =
                            (value as String?).toString().split(",").toTypedArray()

                        for (name in names) {
                            // A trim with the predicate it <= ' ' drops leading and trailing
                            // spaces and control characters. Empty pieces, such as from "a,,b",
                            // are skipped.
                            val trim = name.trim { it <= ' ' }
                            if (trim.isNotEmpty()) {
                                hashMap[trim] = key.substring(8)
                            }
                        }
                    }
                }
                map = hashMap
            }
            replyTo = map
        }
        // A null or unknown name returns null before any reflection is tried.
        val backendName: String = (replyTo as Map<String?, String>)[str] ?: return null

        try {
            // Needs a public no-argument constructor on a subclass of CctBackendFactory. Each
            // caught reflective failure is logged and turned into null, so callers see a broken
            // entry the same way as a missing one.
            return Class.forName(backendName).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor()
                .newInstance()
        } catch (e: InstantiationException) {
            android.util.Log.w(
                "BackendRegistry",
                "Could not instantiate $backendName.", e
            )
            return null
        } catch (e: NoSuchMethodException) {
            android.util.Log.w(
                "BackendRegistry",
                "Could not instantiate $backendName", e
            )
            return null
        } catch (e: InvocationTargetException) {
            android.util.Log.w(
                "BackendRegistry",
                "Could not instantiate $backendName", e
            )
            return null
        } catch (e: ClassNotFoundException) {
            android.util.Log.w(
                "BackendRegistry",
                "Class $backendName is not found.", e
            )
            return null
        } catch (e: IllegalAccessException) {
            android.util.Log.w(
                "BackendRegistry",
                "Could not instantiate $backendName.", e
            )
            return null
        }
    }

    fun getStringResource(str: String?): String? {
        val packageName = replyTo as String?
        val resources = message as Resources
        // getIdentifier returns 0 when the string is not found in the package named by replyTo.
        // That case gives null instead of a Resources.NotFoundException.
        val identifier: Int = resources.getIdentifier(str, "string", packageName)
        return if (identifier == 0) null else resources.getString(identifier)
    }

    /**
     * Logs with the current context in message. Any Throwable is logged and never reaches the
     * caller.
     */
    fun logEvent(event: o3_2?) {
        try {
            logWithClient(event, message as z3_2?)
        } catch (th: Throwable) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", th)
        }
    }

    /**
     * Each call builds a new BackendContextFactory from the Context held in the InstanceHolder and
     * the clock read from the LazyValue in replyTo.
     */
    override fun get(): Any {
        val context = (message as InstanceHolder).instance as Context
        val clock = (replyTo as LazyValue).get()
        return BackendContextFactory(context, clock as TimeSource)
    }

    /**
     * The main-thread handler must be non-null; Checks guards this. The dependency is created
     * fresh on each call, so bindings do not share it.
     */
    override fun provide(): HandlerBinding {
        val target = (message as TargetFactory).provide() as BindingTarget
        val handler: Handler = MainThread.handler
        Checks.checkNotNull(handler)
        val dependency = (replyTo as DependencyFactory).create()
        return HandlerBinding(target, handler, dependency)
    }

    /**
     * Finishes the operation currently held, if any. The reference is not cleared, so a second
     * call reaches the same operation again.
     */
    fun cancelPending() {
        val pending = (message as AtomicReference<*>).get() as PendingOperation?
        if (pending != null) {
            pending.finish()
        }
    }

    /**
     * Copies the context in message through its builder, sets code i on it and stores it back in
     * message, so every later log carries that code. It then logs through logEvent.
     */
    fun logEventWithCode(event: o3_2?, i: Int) {
        try {
            val contextBuilder: w1_2 = (message as z3_2).l() as y3_2
            contextBuilder.b()
            z3_2.E(contextBuilder.b as z3_2, i)
            message = contextBuilder.a() as z3_2
            logEvent(event)
        } catch (th: Throwable) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", th)
        }
    }

    /**
     * The code is kept in message, but duration j goes only into a local copy for this one entry.
     * j equal to 0 adds no duration. For example, i=3 and j=0 stores code 3 and logs the event
     * with exactly that context.
     */
    fun logEventWithCodeAndDuration(event: o3_2?, i: Int, j: Long) {
        try {
            val contextBuilder: w1_2 = (message as z3_2).l() as y3_2
            contextBuilder.b()
            z3_2.E(contextBuilder.b as z3_2, i)
            var logContext: z3_2 = contextBuilder.a() as z3_2
            message = logContext
            if (j != 0L) {
                val durationBuilder: w1_2 = logContext.l() as y3_2
                durationBuilder.b()
                z3_2.G(durationBuilder.b as z3_2, j)
                logContext = durationBuilder.a() as z3_2
            }
            logWithClient(event, logContext)
        } catch (th: Throwable) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", th)
        }
    }

    /**
     * Sets flag b in the nested part of the event returned by w() and leaves message unchanged. A
     * null event fails on the !! and is caught, so the method logs the error and returns without
     * sending.
     */
    fun logEventWithDuration(event: o3_2?, j: Long, b: Boolean) {
        val updatedEvent: o3_2 = try {
            val eventBuilder: w1_2 = event!!.l() as n3_2
            val flagsBuilder: w1_2 = event.w().l() as d4
            flagsBuilder.b()
            f4.s(flagsBuilder.b as f4, b)
            eventBuilder.b()
            o3_2.r(eventBuilder.b as o3_2, flagsBuilder.a() as f4)
            eventBuilder.a() as o3_2
        } catch (th: Throwable) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", th)
            return
        }
        // Duration is added only when j is non-zero, and only to a local copy of the context. If
        // message is null and j is non-zero, the !! failure is caught and logged.
        var logContext: z3_2? = this.message as z3_2?
        try {
            if (j != 0L) {
                val contextBuilder: w1_2 = logContext!!.l() as y3_2
                contextBuilder.b()
                z3_2.G(contextBuilder.b as z3_2, j)
                logContext = contextBuilder.a() as z3_2
            }
            logWithClient(updatedEvent, logContext)
        } catch (th: Throwable) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", th)
        }
    }

    /**
     * The code is saved into message before the event is rebuilt. If the event step then fails,
     * the code update has already taken effect even though nothing is logged.
     */
    fun logEventWithCodeAndFlags(event: o3_2?, i: Int, j: Long, b: Boolean) {
        val updatedEvent: o3_2 = try {
            val contextBuilder: w1_2 = (this.message as z3_2).l() as y3_2
            contextBuilder.b()
            z3_2.E(contextBuilder.b as z3_2, i)
            this.message = contextBuilder.a() as z3_2
            val eventBuilder: w1_2 = event!!.l() as n3_2
            val flagsBuilder: w1_2 = event.w().l() as d4
            flagsBuilder.b()
            f4.s(flagsBuilder.b as f4, b)
            eventBuilder.b()
            o3_2.r(eventBuilder.b as o3_2, flagsBuilder.a() as f4)
            eventBuilder.a() as o3_2
        } catch (th: Throwable) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", th)
            return
        }
        var logContext: z3_2? = this.message as z3_2?
        try {
            if (j != 0L) {
                val durationBuilder: w1_2 = logContext!!.l() as y3_2
                durationBuilder.b()
                z3_2.G(durationBuilder.b as z3_2, j)
                logContext = durationBuilder.a() as z3_2
            }
            logWithClient(updatedEvent, logContext)
        } catch (th: Throwable) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", th)
        }
    }

    /**
     * Works like logEventWithDuration, but for a session entry sent through logSessionWithClient.
     */
    fun logSessionWithDuration(session: r3_2?, j: Long, b: Boolean) {
        val updatedSession: r3_2 = try {
            val sessionBuilder: w1_2 = session!!.l() as p3_2
            val flagsBuilder: w1_2 = session.t().l() as d4
            flagsBuilder.b()
            f4.s(flagsBuilder.b as f4, b)
            sessionBuilder.b()
            r3_2.w(sessionBuilder.b as r3_2, flagsBuilder.a() as f4)
            sessionBuilder.a() as r3_2
        } catch (th: Throwable) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", th)
            return
        }
        var logContext: z3_2? = this.message as z3_2?
        try {
            if (j != 0L) {
                val contextBuilder: w1_2 = logContext!!.l() as y3_2
                contextBuilder.b()
                z3_2.G(contextBuilder.b as z3_2, j)
                logContext = contextBuilder.a() as z3_2
            }
            logSessionWithClient(updatedSession, logContext)
        } catch (th: Throwable) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", th)
        }
    }

    /**
     * Builds one entry from the context in message plus the version and hands it to the logger in
     * replyTo. Failures are logged only.
     */
    fun logVersion(version: v3_2?) {
        try {
            val builder: g4 = h4.s()
            builder.d(message as z3_2?)
            builder.b()
            h4.v(builder.b as h4, version)
            val entry = builder.a() as h4
            (replyTo as ia).c(entry)
        } catch (th: Throwable) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", th)
        }
    }

    /**
     * Shows the loaded form over the Activity in message, with the dismiss listener held in
     * replyTo.
     */
    override fun onConsentFormLoadSuccess(consentForm: ConsentForm) {
        consentForm.show(message as Activity, replyTo as ConsentForm.OnConsentFormDismissedListener)
    }

    /**
     * Runs once discovery has started. NFC is started only when the options request it. Without a
     * dispatcher, discovery goes on over other mediums and this method just logs.
     */
    override fun onSuccess(result: Any?) {
        val api = message as ConnectionsApi
        val options = replyTo as DiscoveryOptions
        if (options.zzE()) {
            val dispatcher = api.nfcDispatcher
            if (dispatcher == null) {
                Log.d(
                    "NearbyConnections",
                    "Discovery started with NFC requested, but there is no NfcDispatcher available. Discovery will continue over other mediums instead. To use NFC discovery, pass in an Activity when calling Nearby.getConnectionsClient()."
                )
                return
            }
            // The started flag is set before start() so the dispatcher already sees discovery as
            // active while starting.
            dispatcher.discoveryStarted = true
            Log.d("NearbyConnections", "NFC discovery started.")
            dispatcher.start()
        }
    }

    /**
     * Like logVersion, but it records a status. A null status is passed through as is.
     */
    fun logStatus(status: k4?) {
        try {
            val logger: ia = replyTo as ia
            val builder: g4 = h4.s()
            builder.d(message as z3_2?)
            builder.b()
            h4.x(builder.b as h4, status)
            logger.c(builder.a() as h4)
        } catch (th: Throwable) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", th)
        }
    }

    /**
     * A null error returns before anything is built, unlike logStatus, which passes null through.
     */
    fun logErrorCode(error: l4?) {
        if (error == null) {
            return
        }
        try {
            val builder: g4 = h4.s()
            builder.d(message as z3_2?)
            builder.b()
            h4.r(builder.b as h4, error)
            (replyTo as ia).c(builder.a() as h4)
        } catch (th: Throwable) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", th)
        }
    }

    /**
     * Takes the context as an argument so callers can pass an updated copy without changing
     * message. A null event sends nothing.
     */
    fun logWithClient(event: o3_2?, logContext: z3_2?) {
        if (event == null) {
            return
        }
        try {
            val builder: g4 = h4.s()
            builder.d(logContext)
            builder.b()
            h4.t(builder.b as h4, event)
            val entry = builder.a() as h4
            (replyTo as ia).c(entry)
        } catch (th: Throwable) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", th)
        }
    }

    /**
     * Works like logWithClient, but attaches a session instead of an event.
     */
    fun logSessionWithClient(session: r3_2?, logContext: z3_2?) {
        if (session == null) {
            return
        }
        try {
            val builder: g4 = h4.s()
            builder.d(logContext)
            builder.b()
            h4.u(builder.b as h4, session)
            (replyTo as ia).c(builder.a() as h4)
        } catch (th: Throwable) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingLogger", "Unable to log.", th)
        }
    }

    /**
     * A failed task is returned as is. On success, a result Bundle containing google.messenger
     * makes the stored data be sent again through the RpcClient, continued on the direct executor.
     * Any other success returns the original task.
     */
    override fun then(task: Task<Any?>): Any? {
        val rpc: RpcClient = message as RpcClient
        val data = this.replyTo as Bundle?
        if (!task.isSuccessful) {
            return task
        }
        val result = task.result as Bundle?
        return if (result != null && result.containsKey("google.messenger")) {
            rpc.send(data).onSuccessTask(RpcExecutors.direct, RpcContinuations.forward)
        } else task
    }

    /**
     * For type 7, prints the simple class name of replyTo followed by the pairs. For example,
     * pairs a=1 and b=2 give Foo{a=1, b=2}. The capacity of 100 is only the initial size.
     */
    override fun toString(): String {
        when (this.type) {
            7 -> {
                val sb: StringBuilder = StringBuilder(100)
                sb.append(replyTo!!.javaClass.simpleName)
                sb.append('{')
                val entries = message as ArrayList<String>
                val size: Int = entries.size
                for (i in 0 until size) {
                    sb.append(entries[i])
                    if (i < size - 1) {
                        sb.append(", ")
                    }
                }
                sb.append('}')
                return sb.toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Ignores result and starts the read call stored in replyTo on the GamesApi in message.
     */
    override fun then(result: Any?): Task<Any?> {
        return (message as GamesApi).doRead(replyTo as TaskApiCall<Api.AnyClient, Any?>)
    }

    constructor(type: Int, message: Any?, replyTo: Any?) {
        this.type = type
        this.message = message
        this.replyTo = replyTo
    }

    /**
     * Stores the slots and type as given. The api argument is not stored.
     */
    constructor(api: GoogleApi<*>, message: Any?, replyTo: Any?, type: Int) {
        this.type = type
        this.message = message
        this.replyTo = replyTo
    }

    /**
     * Type 26 keeps the Context for createBackend. Other types store Resources and the package
     * that owns a known string resource, which getStringResource uses for lookups.
     */
    constructor(context: Context, type: Int) {
        this.type = type
        when (type) {
            26 -> {
                replyTo = null
                message = context
            }
            else -> {
                m0_2.i(context)
                val resources: Resources = context.resources
                message = resources
                replyTo = resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue)
            }
        }
    }

    /**
     * Always type 19. A failure while creating the transport is caught and the logger's a field is
     * set to true, so the wrapper is still built. message holds the starting log context.
     */
    constructor(context: Context, logContext: z3_2?) {
        this.type = 19
        val logger: ia = ia()
        try {
            RuntimeHolder.initialize(context)
            logger.b = RuntimeHolder.getInstance().newFactory(CctDestinations.DEFAULT)
                .getTransport("PLAY_BILLING_LIBRARY", EncodingFormat("proto")) { given -> (given as j1_2).b() }
        } catch (th: Throwable) {
            logger.a = true
        }
        this.replyTo = logger
        this.message = logContext
    }

    /**
     * Type 24 leaves both slots null.
     */
    constructor() {
        this.type = 24
    }

    /**
     * Type 7 pairs the target, printed by toString, with an empty list that appendPair fills.
     */
    constructor(target: Any?) {
        this.type = 7
        m0_2.i(target)
        this.replyTo = target
        this.message = ArrayList<String>()
    }

    /**
     * Type 28 starts with an empty AtomicReference, which cancelPending reads.
     */
    constructor(sink: OperationSink?) {
        this.type = 28
        this.replyTo = sink
        this.message = AtomicReference<Any>()
    }

    constructor(source: ChannelSource?, handle: ChannelHandle?) {
        // Type 25 stores the source in message and the handle in replyTo.
        this.type = 25
        val defaultOption = DefaultOption.INSTANCE
        val emptyOption = EmptyOption.INSTANCE
        this.message = source
        this.replyTo = handle
    }

    /**
     * Type 23 is served by the last branch of collect. An action that is not a SuspendBlock fails
     * the cast here, at construction.
     */
    constructor(stream: SharedStream?, action: SuspendAction?) {
        this.type = 23
        this.message = stream
        this.replyTo = action as SuspendBlock?
    }
}
