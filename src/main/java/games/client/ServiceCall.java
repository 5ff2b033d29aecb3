/*
 * Wraps a single name string as a remote call whose type code picks both how it is scheduled and
 * which Binder transaction it performs. call() schedules a write through GoogleApi whose runner is
 * a second ServiceCall with the same name and type 3 or 2. The framework then invokes accept() on
 * that runner with the connected client and a TaskCompletionSource. accept() writes the request
 * into a Parcel and transacts it, and the callback it writes completes the task. send and
 * sendWithCallback reuse the name for a key request and a callback registration on another
 * service.
 */
package games.client;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Objects;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.games.GamesStatusUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import gamesapi.CallbackStub;
import gamesapi.GamesService;
import gamesapi.GamesServiceClient;
import ipc.ParcelProxy;
import remote.ExposureRequest;
import remote.FetchRequest;
import remote.KeyRequest;
import remote.KeysClient;
import remote.KeysConstants;
import remote.KeysService;
import remote.LookupRequest;
import remote.MappingConstants;
import remote.ParcelWriter;
import remote.QueryRequest;
import remote.RemoteProxy;
import remote.RemoteService;
import remote.SummaryCallback;
import remote.SummaryClient;
import remote.SummaryRequest;
import remote.TaskDataCallback;
import remote.TaskResultCallback;
import remote.TaskStatusCallback;

public final class ServiceCall implements ApiOperation, RemoteCall, KeysClient, SummaryClient {

    /**
     * Selects the branch in call(), accept() and toString(); call() only ever produces types 2 and
     * 3, the games-service branches of accept().
     */
    public final int type;
    public final String name;

    public ServiceCall(MappingConstants constants, String name, int type) {
        this.type = type;
        this.name = name;
    }

    @Override
    public Task call(GoogleApi googleApi) {
        // Type 0 maps to runner type 3 and key 6694; every other type, including 2 and 3
        // themselves, maps to runner type 2 and key 6695.
        switch (this.type)
        {
            case 0:
                return googleApi.doWrite(TaskApiCall.builder().run(new ServiceCall(name, 3)).setMethodKey(6694).build());

            default:
                return googleApi.doWrite(TaskApiCall.builder().run(new ServiceCall(name, 2)).setMethodKey(6695).build());
        }
    }

    @Override
    public void accept(Object connectedClient, Object completionSource) throws RemoteException {
        switch (type) {

            case 2: {
                TaskCompletionSource source = (TaskCompletionSource) completionSource;
                GamesServiceClient gamesClient = (GamesServiceClient) connectedClient;
                // A null client throws NullPointerException before any work is done.
                Objects.requireNonNull(gamesClient);
                // With a null source no CallbackStub is built, and null goes to
                // ShortcutConstants.writeCallback in its place.
                CallbackStub callback = source != null ? new CallbackStub(source, 5) : null;
                try {

                    // The Parcel fields go callback, name, window token, window bundle, and the
                    // receiving side reads them back in that order, so they must not be reordered.
                    ParcelProxy service = (GamesService) gamesClient.getService();
                    IBinder iBinder = (IBinder) gamesClient.windowHolder.windowInfo.g;
                    Bundle bundle = gamesClient.windowHolder.windowInfo.a();
                    Parcel parcel = service.obtainParcel();
                    ShortcutConstants.writeCallback(parcel, callback);
                    parcel.writeString(name);
                    parcel.writeStrongBinder(iBinder);
                    ShortcutConstants.writeBundle(parcel, bundle);
                    service.transact(5024, parcel);
                    return;
                } catch (SecurityException e) {
                    GamesStatusUtils.zza(source, e);
                }

                break;
            }

            case 3: {
                TaskCompletionSource source = (TaskCompletionSource) completionSource;
                GamesServiceClient gamesClient = (GamesServiceClient) connectedClient;
                Objects.requireNonNull(gamesClient);
                CallbackStub callback = source == null ? null : new CallbackStub(source, 5);
                try
                {

                    ParcelProxy service = (GamesService) gamesClient.getService();
                    IBinder iBinder = (IBinder) gamesClient.windowHolder.windowInfo.g;
                    Bundle bundle = gamesClient.windowHolder.windowInfo.a();
                    Parcel parcel = service.obtainParcel();
                    ShortcutConstants.writeCallback(parcel, callback);
                    parcel.writeString(name);
                    parcel.writeStrongBinder(iBinder);
                    ShortcutConstants.writeBundle(parcel, bundle);
                    // Same layout as type 2, sent as transaction 5023 instead of 5024.
                    service.transact(5023, parcel);
                    return;
                }
                catch (SecurityException e)
                {
                    GamesStatusUtils.zza(source, e);
                }

                break;
            }

            // Types 4, 5 and the default use a different service. Each wraps the source in a
            // type-specific callback, packs it with the name into one parcelable request and
            // transacts it, without catching SecurityException.
            case 4: {
                com.google.android.gms.common.internal.g_2 exposureClient = (ExposureRequest) connectedClient;
                TaskCompletionSource source = (TaskCompletionSource) completionSource;
                TaskResultCallback callback = new TaskResultCallback(source);
                RemoteProxy service = (RemoteService) exposureClient.getService();
                LookupRequest request = new LookupRequest();
                request.callback = callback;
                request.name = name;
                Parcel parcel = service.newParcel();
                ParcelWriter.writeParcelable(parcel, request);
                service.transact(8, parcel);
                return;
            }

            case 5: {
                com.google.android.gms.common.internal.g_2 exposureClient = (ExposureRequest) connectedClient;
                TaskCompletionSource source = (TaskCompletionSource) completionSource;
                TaskStatusCallback callback = new TaskStatusCallback(source);
                RemoteProxy service = (RemoteService) exposureClient.getService();
                QueryRequest request = new QueryRequest();
                request.callback = callback;
                request.name = name;
                Parcel parcel = service.newParcel();
                ParcelWriter.writeParcelable(parcel, request);
                service.transact(13, parcel);
                return;
            }

            // Any type not matched above, including 0 and 9, takes this fetch path with
            // transaction 7.
            default: {
                com.google.android.gms.common.internal.g_2 exposureClient = (ExposureRequest) connectedClient;
                TaskCompletionSource source = (TaskCompletionSource) completionSource;
                TaskDataCallback callback = new TaskDataCallback(source);
                RemoteProxy service = (RemoteService) exposureClient.getService();
                FetchRequest request = new FetchRequest();
                request.callback = callback;
                request.name = name;
                Parcel parcel = service.newParcel();
                ParcelWriter.writeParcelable(parcel, request);
                service.transact(7, parcel);
                return;
            }
        }
    }

    @Override
    public void send(SummaryRequest request) throws RemoteException {
        Api api = KeysConstants.API;
        RemoteProxy service = (KeysService) request.getService();
        KeyRequest keyRequest = new KeyRequest();
        keyRequest.value = this.name;
        Parcel parcel = service.newParcel();
        ParcelWriter.writeParcelable(parcel, keyRequest);
        service.transactWithReply(2009, parcel);
    }

    @Override
    public void sendWithCallback(SummaryRequest request, SummaryCallback callback) throws RemoteException {
        Api api = KeysConstants.API;
        request.register(callback, this.name);
    }

    @Override
    public String toString() {
        // Only type 9 has a custom form, built from name with the "<" and '>' pieces given to
        // b_2.o; all other types fall back to Object's class-and-hash text.
        switch (type) {
            case 9:
                return androidx.activity.result.b_2.o(new StringBuilder("<"), name, '>');

            default:
                return super.toString();
        }
    }

    /**
     * Constructor used by call() to build runners; it takes no MappingConstants.
     */
    public ServiceCall(String name, int type) {
        this.type = type;
        this.name = name;
    }
}
