package com.evdevik.nativesystemvolume;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import cc.lanvario.example.AudioOutputs;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static com.evdevik.nativesystemvolume.NativeSystemVolume.AudioStreamType.MUSIC;
import static com.evdevik.nativesystemvolume.NativeSystemVolume.AudioStreamType.VOICE_CALL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeSystemVolumeTest {

    private UnityPlayerActivity game;
    private AudioManager audio;

    @Before
    public void startGame() {
        // Creating the activity sets UnityPlayer.currentActivity, which the plug-in reads.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        audio = game.getSystemService(AudioManager.class);
        AudioOutputs.plug(game, 2, "Speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        AudioOutputs.plug(game, 7, "Headset", AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        NativeSystemVolume._initialize("VolumeReceiver");
        // Runs the queued fragment work, which the first test expects to find attached.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void initializeAttachesRetainedFragmentToUnityActivity() {
        // The fragment is found under the tag "NativeSystemVolume" and is the same object as the
        // static instance.
        assertSame(NativeSystemVolume.instance, game.getFragmentManager().findFragmentByTag("NativeSystemVolume"));
        assertTrue(NativeSystemVolume.instance.isAdded());
        assertTrue(NativeSystemVolume.instance.getRetainInstance());
    }

    @Test
    public void listsOutputDevicesAsJson() throws Exception {
        JSONArray devices = new JSONObject(NativeSystemVolume._getAudioOutputDevices()).getJSONArray("devices");
        assertEquals(2, devices.length());
        assertEquals(2, devices.getJSONObject(0).getInt("id"));
        // A name is the device's name followed by its type in parentheses; the type field is an
        // AudioDeviceType ordinal.
        assertEquals("Speaker (BUILTIN_SPEAKER)", devices.getJSONObject(0).getString("name"));
        assertEquals(NativeSystemVolume.AudioDeviceType.BUILTIN_SPEAKER.ordinal(), devices.getJSONObject(0).getInt("type"));
        assertEquals("Headset (BLUETOOTH_SCO)", devices.getJSONObject(1).getString("name"));
    }

    @Test
    public void setsAndReadsStreamVolumeByEnumOrdinal() {
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        NativeSystemVolume._setSystemVolume(0.5f, MUSIC.ordinal());
        // The fraction is scaled by the stream's maximum and rounded: if the maximum were 15, 0.5
        // gives 7.5 and Math.round gives 8.
        assertEquals(Math.round(max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Reading back gives level over maximum, 8/15 in that example, not exactly the 0.5 that
        // was set.
        assertEquals(Math.round(max * 0.5f) / (float) max, NativeSystemVolume._getSystemVolume(MUSIC.ordinal()), 1e-6);
    }

    @Test
    public void streamIndexOutsideTheEnumThrows() {
        // Index 7 and index -1 are both expected to throw ArrayIndexOutOfBoundsException rather
        // than be clamped or ignored.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> NativeSystemVolume._getSystemVolume(7));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> NativeSystemVolume._setSystemVolume(1f, -1));
    }

    @Test
    public void muteThenUnmuteRestoresTheMusicStreamLevel() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        assertFalse(NativeSystemVolume._isSystemVolumeMuted(MUSIC.ordinal()));
        NativeSystemVolume._setSystemVolumeMute(true, MUSIC.ordinal());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(NativeSystemVolume._isSystemVolumeMuted(MUSIC.ordinal()));

        NativeSystemVolume._setSystemVolumeMute(false, MUSIC.ordinal());
        assertFalse(NativeSystemVolume._isSystemVolumeMuted(MUSIC.ordinal()));
        // Unmuting brings back the level 8 that was set before the mute.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // A level of 0 reads as muted even though mute was never set.
        assertTrue("volume 0 counts as muted", NativeSystemVolume._isSystemVolumeMuted(MUSIC.ordinal()));
    }

    @Test
    public void deviceVolumeAndMuteFollowTheDevicesStream() {
        // Device 7 drives the voice-call stream, so 1f sets it to its maximum and both the device
        // and stream reads return 1.
        NativeSystemVolume._setDeviceVolume(1f, "7");
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(1f, NativeSystemVolume._getDeviceVolume("7"), 0f);
        assertEquals(NativeSystemVolume._getSystemVolume(VOICE_CALL.ordinal()), NativeSystemVolume._getDeviceVolume("7"), 0f);

        // Device 2 drives the music stream; muting it mutes music, and unmuting restores the 0.5
        // level.
        NativeSystemVolume._setDeviceVolume(0.5f, "2");
        NativeSystemVolume._setDeviceVolumeMuted(true, "2");
        assertTrue(NativeSystemVolume._isDeviceVolumeMuted("2"));
        assertTrue(NativeSystemVolume._isSystemVolumeMuted(MUSIC.ordinal()));
        NativeSystemVolume._setDeviceVolumeMuted(false, "2");
        assertFalse(NativeSystemVolume._isDeviceVolumeMuted("2"));
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.5f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        NativeSystemVolume._setDeviceVolumeMuted(true, "7");
        assertTrue(NativeSystemVolume._isDeviceVolumeMuted("7"));
    }

    @Test
    public void unknownDeviceIdIsIgnoredAndNonNumericIdThrows() {
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // An unknown numeric id reads as -1f and not muted, and setting it changes nothing; an id
        // that is not a number throws NumberFormatException.
        assertEquals(-1f, NativeSystemVolume._getDeviceVolume("99"), 0f);
        assertFalse(NativeSystemVolume._isDeviceVolumeMuted("99"));
        NativeSystemVolume._setDeviceVolume(1f, "99");
        NativeSystemVolume._setDeviceVolumeMuted(true, "99");
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertThrows(NumberFormatException.class, () -> NativeSystemVolume._getDeviceVolume("speaker"));
    }
}
