/*
 * One class serves as both the Task builder and the remote call, with the type field picking the
 * behavior. Through toTask, type 0 builds a read TaskApiCall (method key 6715) around a type 1
 * copy, and every other type builds a write (6721) around a type 2 copy. When the API runs that
 * copy, accept either forwards to GamesServiceClient.requestRead or writes a raw parcel and
 * transacts code 15001 on the service proxy.
 */
package games.client;

import android.os.Parcel;
import android.os.RemoteException;

import binder.RemoteProxy;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.games.GamesStatusUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import service.GamesService;
import service.GamesServiceClient;
import service.TaskResultCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Objects;

public final class TaskApiCallAdapter implements GamesCall, RemoteCall {
  public final int type;
  public final Object payload;
  public final int value;
  public boolean flag;

  public TaskApiCallAdapter(MessageDigest digest, int size) {
    this.type = 4;
    this.payload = digest;
    this.value = size;
    ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * These two constructors set the same fields and differ only in argument order.
   */
  public TaskApiCallAdapter(String snapshotId, int limit, boolean partOfAllData, int mode) {
    this.type = mode;
    this.payload = snapshotId;
    this.value = limit;
    this.flag = partOfAllData;
  }

  public TaskApiCallAdapter(String snapshotId, boolean flag, int limit, int mode) {
    this.type = mode;
    this.payload = snapshotId;
    this.flag = flag;
    this.value = limit;
  }

  @Override
  public Task toTask(GoogleApi api) {
    switch (type) {
      case 0:
        // The copy gets type 1 so that accept takes the requestRead branch; payload, value and
        // flag carry over unchanged.
        return api.doRead(TaskApiCall.builder().run(
          new TaskApiCallAdapter((String) payload, value, flag, 1)
        ).setMethodKey(6715).build());
      default:
        return api.doWrite(TaskApiCall.builder().run(
            new TaskApiCallAdapter((String) payload, flag, value, 2)
        ).setMethodKey(6721).build());
    }
  }

  @Override
  public void accept(Object connectedClient, Object completionSource) throws RemoteException {
    switch (type) {
      case 1: {
        TaskCompletionSource source = (TaskCompletionSource) completionSource;
        GamesServiceClient client = (GamesServiceClient) connectedClient;
        String snapshotId = (String) payload;
        // Fourth argument is always false here; the stored flag is passed last.
        client.requestRead(source, snapshotId, value, false, flag);
        return;
      }
      default: {
        TaskCompletionSource source = (TaskCompletionSource) completionSource;
        com.google.android.gms.common.internal.g_2 client = (GamesServiceClient) connectedClient;
        String snapshotId = (String) payload;
        Objects.requireNonNull(client);
        try {
          // Any type other than 1 lands here and sends the request through the service binder
          // directly.
          RemoteProxy proxy = (GamesService) client.getService();
          TaskResultCallback callback = new TaskResultCallback(source);
          Parcel parcel = proxy.obtainParcel();
          // Write order is callback, id string, flag as 0 or 1, then the int; the receiving side
          // must read in this order.
          ShortcutConstants.writeCallback(parcel, callback);
          parcel.writeString(snapshotId);
          parcel.writeInt(flag ? 1 : 0);
          parcel.writeInt(value);
          proxy.transact(15001, parcel);
        } catch (SecurityException e) {
          // A SecurityException from getService or the transaction is passed to
          // GamesStatusUtils.zza with the task's completion source.
          GamesStatusUtils.zza(source, e);
        }
      }
    }
  }
}
