/*
 * The example: plays the game's part under Robolectric. It starts the game activity stand-in and
 * calls the volume plug-in's static entry points exactly as Unity's C# side would, printing each
 * answer. Run it with the command in README.md.
 */
package cc.lanvario.example;

import android.media.AudioDeviceInfo;

import com.evdevik.nativesystemvolume.NativeSystemVolume;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        AudioOutputs.plug(game, 2, "Speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        AudioOutputs.plug(game, 7, "Headset", AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        volumePlugin(game);
    }

    private static void volumePlugin(UnityPlayerActivity game) throws Exception {
        int music = NativeSystemVolume.AudioStreamType.MUSIC.ordinal();
        NativeSystemVolume._initialize("VolumeReceiver");
        shadowOf(getMainLooper()).idle();
        System.out.println("[volume] fragment attached: "
                + (game.getFragmentManager().findFragmentByTag("NativeSystemVolume") != null));
        String devices = NativeSystemVolume._getAudioOutputDevices();
        System.out.println("[volume] output devices: " + devices);
        System.out.println("[volume] music volume: " + NativeSystemVolume._getSystemVolume(music));
        NativeSystemVolume._setSystemVolume(0.5f, music);
        System.out.println("[volume] music volume after set 0.5: " + NativeSystemVolume._getSystemVolume(music));
        NativeSystemVolume._setSystemVolumeMute(true, music);
        System.out.println("[volume] music muted: " + NativeSystemVolume._isSystemVolumeMuted(music));
        NativeSystemVolume._setSystemVolumeMute(false, music);
        System.out.println("[volume] music muted after unmute: " + NativeSystemVolume._isSystemVolumeMuted(music)
                + ", volume " + NativeSystemVolume._getSystemVolume(music));
        String id = String.valueOf(new JSONObject(devices).getJSONArray("devices").getJSONObject(1).getInt("id"));
        System.out.println("[volume] device " + id + " volume: " + NativeSystemVolume._getDeviceVolume(id));
        NativeSystemVolume._setDeviceVolume(0.2f, id);
        System.out.println("[volume] device " + id + " volume after set 0.2: " + NativeSystemVolume._getDeviceVolume(id));
        NativeSystemVolume._setDeviceVolumeMuted(true, id);
        System.out.println("[volume] device " + id + " muted: " + NativeSystemVolume._isDeviceVolumeMuted(id));
    }
}
