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

    public ServiceCall(MappingConstants constants, String name2, int i) {
        this.type = i;
        this.name = name2;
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
    public void accept(Object obj, Object obj2) throws RemoteException {
        switch (type) {

            case 2:
                TaskCompletionSource taskcompletionsource2 = (TaskCompletionSource) obj2;
                GamesServiceClient f3GamesClient = (GamesServiceClient) obj;
                String playerId1 = name;
                // getClass() makes a null client throw NullPointerException before any work is
                // done.
                f3GamesClient.getClass();
                // With a null source no CallbackStub is built, and null goes to
                // ShortcutConstants.writeCallback in its place.
                CallbackStub abstractCallbackResultHolder = taskcompletionsource2 != null ? new CallbackStub(taskcompletionsource2, 5) : null;
                try {

                    // The Parcel fields go callback, name, window token, window bundle, and the
                    // receiving side reads them back in that order, so they must not be reordered.
                    ParcelProxy service = (GamesService) f3GamesClient.getService();
                    IBinder iBinder = (IBinder) f3GamesClient.windowHolder.windowInfo.g;
                    Bundle bundle = f3GamesClient.windowHolder.windowInfo.a();
                    Parcel parcel = service.obtainParcel();
                    ShortcutConstants.writeCallback(parcel, abstractCallbackResultHolder);
                    parcel.writeString(playerId1);
                    parcel.writeStrongBinder(iBinder);
                    ShortcutConstants.writeBundle(parcel, bundle);
                    service.transact(5024, parcel);
                    return;
                } catch (SecurityException securityexception) {
                    GamesStatusUtils.zza(taskcompletionsource2, securityexception);
                }

                break;

            case 3:
                TaskCompletionSource taskcompletionsource1 = (TaskCompletionSource) obj2;
                GamesServiceClient fGamesClient = (GamesServiceClient) obj;
                String playerId = name;
                fGamesClient.getClass();
                CallbackStub abstractCallbackResultHolder1 = taskcompletionsource1 == null ? null : new CallbackStub(taskcompletionsource1, 5);
                try
                {

                    ParcelProxy service = (GamesService) fGamesClient.getService();
                    IBinder iBinder = (IBinder) fGamesClient.windowHolder.windowInfo.g;
                    Bundle bundle = fGamesClient.windowHolder.windowInfo.a();
                    Parcel parcel = service.obtainParcel();
                    ShortcutConstants.writeCallback(parcel, abstractCallbackResultHolder1);
                    parcel.writeString(playerId);
                    parcel.writeStrongBinder(iBinder);
                    ShortcutConstants.writeBundle(parcel, bundle);
                    // Same layout as type 2, sent as transaction 5023 instead of 5024.
                    service.transact(5023, parcel);
                    return;
                }
                catch (SecurityException securityexception1)
                {
                    GamesStatusUtils.zza(taskcompletionsource1, securityexception1);
                }

                break;

            // Types 4, 5 and the default use a different service. Each wraps the source in a
            // type-specific callback, packs it with the name into one parcelable request and
            // transacts it, without catching SecurityException.
            case 4: {
                com.google.android.gms.common.internal.g_2 exposureClient = (ExposureRequest) obj;
                TaskCompletionSource taskcompletionsource = (TaskCompletionSource) obj2;
                TaskResultCallback oHolder = new TaskResultCallback(taskcompletionsource);
                RemoteProxy service = (RemoteService) exposureClient.getService();
                LookupRequest vr = new LookupRequest();
                vr.callback = oHolder;
                vr.name = name;
                Parcel p = service.newParcel();
                ParcelWriter.writeParcelable(p, vr);
                service.transact(8, p);
                return;
            }

            case 5: {
                com.google.android.gms.common.internal.g_2 exposureClient = (ExposureRequest) obj;
                TaskCompletionSource taskcompletionsource = (TaskCompletionSource) obj2;
                TaskStatusCallback mHolder = new TaskStatusCallback(taskcompletionsource);
                RemoteProxy service = (RemoteService) exposureClient.getService();
                QueryRequest xr = new QueryRequest();
                xr.callback = mHolder;
                xr.name = name;
                Parcel p1 = service.newParcel();
                ParcelWriter.writeParcelable(p1, xr);
                service.transact(13, p1);
                return;
            }

            // Any type not matched above, including 0 and 9, takes this fetch path with
            // transaction 7.
            default: {
                com.google.android.gms.common.internal.g_2 exposureClient = (ExposureRequest) obj;
                TaskCompletionSource taskcompletionsource = (TaskCompletionSource) obj2;
                TaskDataCallback nHolder = new TaskDataCallback(taskcompletionsource);
                RemoteProxy service = (RemoteService) exposureClient.getService();
                FetchRequest wr = new FetchRequest();
                wr.callback = nHolder;
                wr.name = name;
                Parcel p1 = service.newParcel();
                ParcelWriter.writeParcelable(p1, wr);
                service.transact(7, p1);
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
    public void sendWithCallback(SummaryRequest request, SummaryCallback baggageStateCallback) throws RemoteException {
        Api api = KeysConstants.API;
        request.register(baggageStateCallback, this.name);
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
    public ServiceCall(String str, int i) {
        this.type = i;
        this.name = str;
    }
}
