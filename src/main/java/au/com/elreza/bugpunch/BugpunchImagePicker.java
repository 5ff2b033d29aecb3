package au.com.elreza.bugpunch;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the player choose an image or a video with the system picker. The picker's answer comes
 * back to a headless fragment that this class adds to the activity; the chosen content is copied
 * to a cache file with a real extension, whose absolute path the callback gets on the UI thread
 * (null when the player cancels or the copy fails).
 */
public final class BugpunchImagePicker {

    private static final String TAG = "[Bugpunch.ImagePicker]";
    private static final int REQUEST_PICK = 0xB9;

    public interface Callback {
        void onPicked(String path);
    }

    private BugpunchImagePicker() {}

    public static void pick(Activity activity, boolean video, Callback callback) {
        PickerFragment fragment = new PickerFragment();
        fragment.video = video;
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, "bugpunch-picker").commitAllowingStateLoss();
    }

    /** Headless: starts the picker once added and receives its result. */
    public static class PickerFragment extends Fragment {
        boolean video;
        Callback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callback == null) {
                // Recreated by the system without its caller: nothing to answer.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(video ? "video/*" : "image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_PICK);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_PICK) {
                return;
            }
            Activity activity = getActivity();
            Callback answer = callback;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            if (uri == null) {
                answer.onPicked(null);
                return;
            }
            Handler ui = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                String path = copyToCache(activity, uri, video);
                ui.post(() -> answer.onPicked(path));
            }, "Bugpunch.ImagePicker").start();
        }
    }

    private static String copyToCache(Activity activity, Uri uri, boolean video) {
        MimeTypeMap types = MimeTypeMap.getSingleton();
        String mime = activity.getContentResolver().getType(uri);
        String extension = mime == null ? null : types.getExtensionFromMimeType(mime);
        if (extension == null) {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        if (extension == null || extension.isEmpty()) {
            extension = video ? "mp4" : "jpg";
        }
        File file = new File(activity.getCacheDir(), "bugpunch-pick-" + System.currentTimeMillis() + "." + extension);
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            BugpunchHttp.copy(in, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            BugpunchLog.w(TAG, "copy of " + uri + " failed", e);
            file.delete();
            return null;
        }
    }
}
