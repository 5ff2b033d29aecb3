/*
 * Stand-in for the phone's audio hardware (a device, not rebuilt here): plugs output devices with
 * a given id, product name and type into Robolectric's AudioManager, as a phone would list them.
 */
package cc.lanvario.example;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class AudioOutputs {

    private AudioOutputs() {}

    public static void plug(Context context, int id, String productName, int type) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mName", productName);
        shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).addOutputDevice(device, false);
    }
}
