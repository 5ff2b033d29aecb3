/*
 * Replacement for the market SDK's PermissionHelper (outside code that cannot be had here): asks
 * for runtime permissions and hands the answer to the callback kept for its request code.
 */
package sdk.base.common.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

public class PermissionHelper {

    public interface PermissionCallback {
        void onSuccess(int requestCode);

        void onFail(int requestCode);
    }

    private final SparseArray<PermissionCallback> callbacks = new SparseArray<>();

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionCallback callback) {
        if (hasPermissions(activity, permissions)) {
            callback.onSuccess(requestCode);
            return;
        }
        callbacks.put(requestCode, callback);
        activity.requestPermissions(permissions, requestCode);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        callbacks.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onSuccess(requestCode);
        } else {
            callback.onFail(requestCode);
        }
    }
}
