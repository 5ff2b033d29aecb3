/*
 * Plays the phone's, Android's and the user's part around the app under Robolectric: a phone with
 * shared storage (1 GiB free), a mobile or Wi-Fi network, an H.264 encoder (Robolectric's codec,
 * which passes frames through, with buffers that hold a whole frame), a video decoder that plays
 * any source as a five-second clip, and a display that gives each TextureView its surface; it runs the services that the app
 * starts and stops, answers a permission request, taps a dialog's button, and reads the texts a
 * screen shows. The example, the start and the tests share it.
 */
package cc.lanvario.example;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public final class Phone {

    public final Application app = RuntimeEnvironment.getApplication();

    public Phone() {
        ShadowEnvironment.addExternalDir("sdcard");
        // Robolectric keeps shared storage from one test to the next: this phone starts empty.
        for (File file : app.getObbDir().listFiles()) {
            file.delete();
        }
        setFreeStorage(1L << 30);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(2 << 20, 2 << 20, (in, out) -> out.put(in)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** The view and every view under it, parents first. */
    public static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int c = 0; c < group.getChildCount(); c++) {
                    views.add(group.getChildAt(c));
                }
            }
        }
        return views;
    }

    /** Gives every TextureView under the root its surface, as the display does once it draws. */
    public static void showSurfaces(View root) {
        for (View view : views(root)) {
            if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
                ((TextureView) view).getSurfaceTextureListener()
                        .onSurfaceTextureAvailable(new SurfaceTexture(false), view.getWidth(), view.getHeight());
            }
        }
    }

    /** Answers the system picker that the activity opened last with this file, as the user choosing it. */
    public static void pickFile(Activity activity, File file) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Free bytes where the app's data packages go. */
    public void setFreeStorage(long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(app.getObbDir(), Math.max(blocks, 1 << 18), blocks, blocks);
    }

    /** Connects to a network of this ConnectivityManager type, or disconnects on null. */
    public void setNetwork(Integer type) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
    private ServiceController<? extends Service> service;
    private int startId;
    private ShadowActivity.PermissionsRequest answered;

    /** Hands every intent that the app sent to startService and stopService to the service. */
    @SuppressWarnings("unchecked")
    public void runServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service = Robolectric.buildService(type, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while (shadowOf(app).getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
    }

    /** Stops the running service, as Android does when the app's process ends. */
    public void shutdown() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    public Service service() {
        return service == null ? null : service.get();
    }

    /** Runs the services and the main looper, letting the phone's clock move on by 20 ms. */
    public void settle() throws ClassNotFoundException {
        runServices();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        runServices();
    }

    /** Settles until the condition holds, for at most ten seconds. */
    public boolean settleUntil(java.util.function.BooleanSupplier condition) throws Exception {
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The next activity started by its class name, passing over system screens such as the permission prompt. */
    public static Intent nextStartedActivity() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                return intent;
            }
        }
        return null;
    }

    /** Records the broadcasts with these actions that the app sends, as its main thread receives them. */
    public List<Intent> listen(String... actions) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return heard;
    }

    /** Settles until what the view shows has not changed for 300 ms; returns it. */
    public String settleQuietly(View root) throws Exception {
        String last = null;
        for (int quiet = 0, round = 0; quiet < 3 && round < 100; round++) {
            quiet = screen(root).equals(last) ? quiet + 1 : 0;
            last = screen(root);
            Thread.sleep(100);
            settle();
        }
        return screen(root);
    }

    /** Answers the activity's last permission request as a user tapping Allow or Deny. */
    public boolean answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** Taps the button with this text on the dialog that is showing; false when none shows it. */
    public static boolean tapDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && tap(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Taps the first shown text under the root that is, or ends with, this text (labels may carry
     * a glyph in front), or the clickable view around it; false when there is none.
     */
    public static boolean tap(View root, String text) {
        for (TextView view : texts(root)) {
            if (view.getText().toString().endsWith(text)) {
                View target = view;
                while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                return true;
            }
        }
        return false;
    }

    /** Chooses the item that ends with this title on the popup menu shown last. */
    public static boolean choose(String title) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; menu != null && i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.getTitle().toString().endsWith(title)) {
                return shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        return false;
    }

    /** The shown text field with this hint under the root, or null. */
    public static EditText field(View root, String hint) {
        for (TextView view : texts(root)) {
            if (view instanceof EditText && hint.contentEquals(view.getHint())) {
                return (EditText) view;
            }
        }
        return null;
    }

    /** The TextViews under the view that are shown, in layout order. */
    public static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }

    /** The shown texts under the view, but for what is typed in text fields, joined by " | ". */
    public static String screen(View root) {
        List<String> parts = new ArrayList<>();
        for (TextView view : texts(root)) {
            if (!(view instanceof EditText) && view.getText().length() > 0) {
                parts.add(view.getText().toString());
            }
        }
        return String.join(" | ", parts);
    }
}
