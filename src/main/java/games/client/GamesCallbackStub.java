/*
 * Binder callback object whose kind, set by the constructor used, picks the interface descriptor
 * and how Z0 handles incoming transactions. Kinds 0 and 1 complete a TaskCompletionSource, either
 * with a parcel read from the data or with an ApiException built from a received Status. Kind 2
 * answers a request by writing its BundleBinderParcel into the reply. Codes a kind does not handle
 * make Z0 return false.
 */
package games.client;

import android.os.Parcel;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.RecallAccess;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GamesCallbackStub extends com.google.android.gms.internal.play_billing.f {
  public final int kind;
  public final Object target;

  public GamesCallbackStub(TaskSource taskSource, TaskCompletionSource taskCompletionSource) {
    super("com.google.android.gms.games.internal.recall.IRecallCallbacks", 1);
    this.kind = 0;
    this.target = taskCompletionSource;
  }

  public GamesCallbackStub(ConnectRequest connectCallbacks, TaskCompletionSource taskCompletionSource) {
    super("com.google.android.gms.games.internal.connect.IGamesConnectCallbacks", 1);
    this.kind = 1;
    this.target = taskCompletionSource;
  }

  public GamesCallbackStub(BundleBinderParcel bundle) {
    super("com.google.android.gms.games.internal.IGamesClient", 1);
    this.kind = 2;
    this.target = bundle;
  }

  @Override
  public final boolean Z0(int code, Parcel data, Parcel reply) {
    boolean ret = false;
    switch (this.kind) {
      case 0:
        // Kind 0: code 2 carries RecallData and code 3 carries a failure Status, and checkNoData
        // follows the last read in each case.
        if (code != 2) {
          if (code == 3) {
            Status status = (Status) ShortcutConstants.readParcelable(data, Status.CREATOR);
            ShortcutConstants.checkNoData(data);
            ApiException apiException = new ApiException(status);
            TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.target;
            taskCompletionSource.setException(apiException);
            return true;
          }
        } else {
          RecallData recallData = (RecallData) ShortcutConstants.readParcelable(data, RecallData.CREATOR);
          ShortcutConstants.checkNoData(data);
          TaskCompletionSource taskCompletionSource = (TaskCompletionSource) target;
          // The parcel is converted through RecallAccess.zza before it becomes the task result.
          taskCompletionSource.setResult(RecallAccess.zza(recallData));
          return true;
        }
        break;
      case 1:
        if (code == 2) {
          Status status = (Status) ShortcutConstants.readParcelable(data, Status.CREATOR);
          // Status is read before ConnectResult, matching the order they were written. A null
          // ConnectResult turns the status into an ApiException, so the task never completes with
          // null.
          ConnectResult connectResult = (ConnectResult) ShortcutConstants.readParcelable(data, ConnectResult.CREATOR);
          ShortcutConstants.checkNoData(data);
          TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.target;
          if (connectResult == null) {
            taskCompletionSource.setException(new ApiException(status));
          } else {
            taskCompletionSource.setResult(connectResult);
          }
          ret = true;
        }
        break;
      default:
        if (code == 1001) {
          BundleBinderParcel bundleBinder = (BundleBinderParcel) this.target;
          reply.writeNoException();
          int marker = ShortcutConstants.MARKER;
          // 1 marks a non-null parcelable ahead of its contents, and 1 is passed as the
          // writeToParcel flags as well.
          reply.writeInt(1);
          bundleBinder.writeToParcel(reply, 1);
          return true;
        }
    }
    // False for every code not matched above, including kind 0 codes other than 2 and 3.
    return ret;
  }
}
