/*
 * Carries a name and a boolean flag as a Games service call whose type picks the scheduling and
 * the transaction. call() schedules the request as a write or read through GoogleApi with a new
 * runner of type 1, 3 or 5. The framework later passes that runner a connected GamesServiceClient
 * and a TaskCompletionSource in accept(). accept() sends a callback stub, the name and the flag as
 * an int, and the stub completes the task. ResolutionContinuation reads name and enabled directly
 * to build its own write.
 */
package games.client;

import android.os.Parcel;
import android.os.RemoteException;

import java.util.Objects;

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

public final class FlaggedServiceCall implements RemoteCall, ApiOperation {

    public final int type;
    public final String name;
    public final boolean enabled;

    public FlaggedServiceCall(String name, int type, boolean enabled) {
        this.type = type;
        this.name = name;
        this.enabled = enabled;
    }

    @Override
    public Task call(GoogleApi googleApi) {
        // Type 2 becomes a write with runner type 1 and key 6699, and type 4 a read with runner
        // type 3 and key 6702; all others become a read with runner type 5 and key 6711.
        switch (type)
        {
            case 2:
                return googleApi.doWrite(TaskApiCall.builder().run(new FlaggedServiceCall(name, 1, enabled)).setMethodKey(6699).build());

            case 4:
                return googleApi.doRead(TaskApiCall.builder().run(new FlaggedServiceCall(name, 3, enabled)).setMethodKey(6702).build());
        }
        return googleApi.doRead(TaskApiCall.builder().run(new FlaggedServiceCall(name, 5, enabled)).setMethodKey(6711).build());
    }

    @Override
    public void accept(Object connectedClient, Object completionSource) throws RemoteException {
        // The flag travels as 1 or 0 because it is written with writeInt.
        int enabledValue = enabled ? 1 : 0;
        TaskCompletionSource source = (TaskCompletionSource) completionSource;
        com.google.android.gms.common.internal.g_2 client = (GamesServiceClient) connectedClient;
        switch (type) {

            // Unlike the other two branches, this write path catches no SecurityException, so one
            // propagates out of accept().
            case 1: {
                ParcelProxy service = (GamesService) client.getService();
                CallbackStub callback = new CallbackStub(source, 10);
                Parcel parcel = service.obtainParcel();
                int marker = ShortcutConstants.MARKER;
                parcel.writeStrongBinder(callback);
                parcel.writeString(name);
                parcel.writeInt(enabledValue);
                service.transact(27003, parcel);
                return;
            }

            case 3: {
                Objects.requireNonNull(client);
                try
                {
                    ParcelProxy service = (GamesService) client.getService();
                    CallbackStub callback = new CallbackStub(source, 12);
                    Parcel parcel = service.obtainParcel();
                    int marker = ShortcutConstants.MARKER;
                    // The callback binder, name and flag int must stay in this order for the
                    // receiving side; the branches differ only in stub code and transaction
                    // number.
                    parcel.writeStrongBinder(callback);
                    parcel.writeString(name);
                    parcel.writeInt(enabledValue);
                    service.transact(6504, parcel);
                }
                catch (SecurityException e)
                {
                    GamesStatusUtils.zza(source, e);
                }
                return;
            }

            // Any type besides 1 and 3, including 5, takes this path.
            default: {
                Objects.requireNonNull(client);
                try
                {
                    ParcelProxy service = (GamesService) client.getService();
                    CallbackStub callback = new CallbackStub(source, 2);
                    Parcel parcel = service.obtainParcel();
                    int marker = ShortcutConstants.MARKER;
                    parcel.writeStrongBinder(callback);
                    parcel.writeString(name);
                    parcel.writeInt(enabledValue);
                    service.transact(13006, parcel);
                }
                catch (SecurityException e)
                {
                    GamesStatusUtils.zza(source, e);
                }
                return;
            }
        }
    }
}
