/*
 * Exposes Android audio volume controls to a Unity game through static methods that the game calls
 * by name. _initialize must run first: it creates the single fragment kept in the static instance,
 * and getAudioManager stores the platform AudioManager on that object. Stream methods take the
 * ordinal of an AudioStreamType, and device methods take a device id as decimal text. findDevice
 * turns that id into an output AudioDeviceInfo, and getStreamType then chooses the stream whose
 * level stands for that device. Volumes travel as fractions of the stream's maximum index, and -1
 * means the stream or device could not be resolved.
 */
package com.evdevik.nativesystemvolume;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Added to the Unity activity as a headless fragment; its lifecycle callbacks only decide whether
 * it stays attached.
 */
public class NativeSystemVolume extends Fragment {

    public static final String TAG = "NativeSystemVolume";

    /**
     * Shared by every static method below, which read through it without a null check, so each one
     * needs _initialize to have run.
     */
    public static NativeSystemVolume instance;

    /**
     * The caller sends ordinals of this enum: 0 is ALARM and 6 is VOICE_CALL, so reordering the
     * constants changes which stream each integer selects.
     */
    public enum AudioStreamType {
        ALARM,
        DTMF,
        MUSIC,
        NOTIFICATION,
        RING,
        SYSTEM,
        VOICE_CALL,
    }

    /**
     * Ordinals become the "type" numbers in the device JSON, for example 2 for BLUETOOTH_A2DP, so
     * the order must match what the caller expects.
     */
    public enum AudioDeviceType {
        UNKNOWN,
        AUX_LINE,
        BLUETOOTH_A2DP,
        BLUETOOTH_SCO,
        BUILTIN_EARPIECE,
        BUILTIN_MIC,
        BUILTIN_SPEAKER,
        DOCK,
        FM,
        FM_TUNER,
        HDMI,
        HDMI_ARC,
        IP,
        LINE_ANALOG,
        LINE_DIGITAL,
        TELEPHONY,
        TV_TUNER,
        USB_ACCESSORY,
        USB_DEVICE,
        WIRED_HEADPHONES,
        WIRED_HEADSET,
    }

    /**
     * values() returns a new array on every call, so one copy is kept here for the index lookups.
     */
    public static final AudioStreamType[] AUDIO_STREAM_TYPE_VALUES = AudioStreamType.values();

    public static final AudioDeviceType[] AUDIO_DEVICE_TYPE_VALUES = AudioDeviceType.values();

    /**
     * Filled lazily by getAudioManager and then reused; it lives on the retained instance rather
     * than being fetched on each call.
     */
    private AudioManager audioManager;

    /*
        UNITY GENERIC CALLBACKS
     */
    public static void _initialize(String gameObjectName) {
        // instance is assigned before the transaction is committed, and getAudioManager uses
        // UnityPlayer.currentActivity rather than the fragment's own activity, so the static
        // methods can run before the fragment attaches.
        instance = new NativeSystemVolume();
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, "NativeSystemVolume").commit();
    }

    /*
        LIFECYCLE
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fragment that the framework rebuilds while instance is still null returns early
        // without being retained, and onActivityCreated then removes it.
        super.onCreate(savedInstanceState);

        // Early exit if the instance has not been initialized
        if (instance == null) return;

        // Prevent the instance from being destroyed on device rotation
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only fragments created outside _initialize reach the removal, which keeps them from
        // lingering in the activity.
        super.onActivityCreated(savedInstanceState);

        // Remove this fragment if the plugin has not been initialized.
        if (instance == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /*
        UNITY AUDIO VOLUME CALLBACKS
     */

    public static String _getAudioOutputDevices() {

        // Create the json root object
        JSONObject jsonRoot = new JSONObject();

        // Any failure while building the JSON is caught here, so the caller always gets a string;
        // if the failure comes before "devices" is added, that string is "{}".
        try {

            // Create audio devices json array
            JSONArray audioDevices = new JSONArray();

            // Fetched before the version check, so the cached manager is created on every API
            // level.
            AudioManager audioManager = getAudioManager();

            // Get Audio output device info
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                // Devices are listed only on API 23 and later, where getDevices exists; on older
                // releases "devices" is an empty array.
                for (AudioDeviceInfo audioDevInfo : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {

                    // Build the display name from product name and device type
                    AudioDeviceType deviceType = getAudioDeviceType(audioDevInfo.getType());
                    // For example, a built-in speaker whose product name is P is listed as "P
                    // (BUILTIN_SPEAKER)".
                    String name = String.format("%s (%s)", audioDevInfo.getProductName(), deviceType.toString());

                    // This is the enum ordinal, so an unmapped platform type is reported as 0,
                    // which is UNKNOWN.
                    int typeIndex = getAudioDeviceTypeIndex(deviceType);

                    JSONObject deviceJsonObject = new JSONObject();
                    deviceJsonObject.put("id", audioDevInfo.getId());
                    deviceJsonObject.put("name", name);
                    deviceJsonObject.put("type", typeIndex);

                    audioDevices.put(deviceJsonObject);
                }
            }

            jsonRoot.put("devices", audioDevices);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonRoot.toString();
    }

    public static float _getSystemVolume(int streamTypeValue) {

        AudioManager audioManager = getAudioManager();
        // streamTypeValue must be 0 to 6; any other value throws ArrayIndexOutOfBoundsException
        // here.
        AudioStreamType streamType = AUDIO_STREAM_TYPE_VALUES[streamTypeValue];
        int index = getStreamType(streamType);
        if (index == -1) {
            return -1.0f;
        } else {
            int currentVolume = audioManager.getStreamVolume(index);
            int maxVolume = audioManager.getStreamMaxVolume(index);
            // The result is a fraction of the maximum index, for example 0.4 when the level is 6
            // and the maximum is 15.
            return (float) currentVolume / (float) maxVolume;
        }
    }

    public static float _getDeviceVolume(String deviceIdString) {

        AudioManager audioManager = getAudioManager();
        // findDevice returns null below API 23 and for ids that are not current outputs, so both
        // of those cases return -1 here.
        AudioDeviceInfo audioDevice = findDevice(deviceIdString);
        if (audioDevice == null) {
            return -1.0f;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // The level reported is that of the stream chosen for the device type, so every
            // non-SCO output shares the MUSIC stream level.
            int streamType = getStreamType(getAudioDeviceType(audioDevice.getType()));
            int currentVolume = audioManager.getStreamVolume(streamType);
            int maxVolume = audioManager.getStreamMaxVolume(streamType);
            return (float) currentVolume / (float) maxVolume;

        } else {
            return -1.0f;
        }
    }

    public static boolean _isSystemVolumeMuted(int streamTypeValue) {

        AudioManager audioManager = getAudioManager();
        int streamType;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            streamType = getStreamType(AUDIO_STREAM_TYPE_VALUES[streamTypeValue]);
            // A stream counts as muted if the platform flags it muted or if its level is exactly
            // 0.
            return audioManager.isStreamMute(streamType) || _getSystemVolume(streamTypeValue) == 0;

        } else {
            return _getSystemVolume(streamTypeValue) == 0;
        }
    }

    public static boolean _isDeviceVolumeMuted(String deviceIdString) {

        AudioManager audioManager = getAudioManager();
        AudioDeviceInfo audioDeviceInfo = findDevice(deviceIdString);

        if (audioDeviceInfo == null) {
            // Unlike _getDeviceVolume, an unresolved device gives false here rather than a
            // sentinel value.
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            int streamType = getStreamType(getAudioDeviceType(audioDeviceInfo.getType()));
            return audioManager.isStreamMute(streamType) || _getDeviceVolume(deviceIdString) == 0;

        } else {
            return _getDeviceVolume(deviceIdString) == 0;
        }
    }

    public static void _setSystemVolume(float normalizedVolume, int streamTypeValue) {

        AudioManager audioManager = getAudioManager();
        int stream = getStreamType(AUDIO_STREAM_TYPE_VALUES[streamTypeValue]);

        if (stream != -1) {
            int maxvolume = audioManager.getStreamMaxVolume(stream);
            // For example, normalizedVolume 0.5 with a maximum of 15 gives 7.5, which rounds to
            // index 8. The FLAG_REMOVE_SOUND_AND_VIBRATE flag is passed with each change.
            float volume = maxvolume * normalizedVolume;
            audioManager.setStreamVolume(stream, Math.round(volume), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    public static void _setDeviceVolume(float normalizedVolume, String deviceIdString) {

        AudioManager audioManager = getAudioManager();
        AudioDeviceInfo audioDeviceInfo = findDevice(deviceIdString);

        if (audioDeviceInfo == null) {
            return;
        }

        // Set the volume of the stream used by that device

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            int streamType = getStreamType(getAudioDeviceType(audioDeviceInfo.getType()));
            int maxvolume = audioManager.getStreamMaxVolume(streamType);
            float volume = maxvolume * normalizedVolume;
            audioManager.setStreamVolume(streamType, Math.round(volume), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    public static void _setSystemVolumeMute(boolean mute, int streamTypeValue) {

        AudioManager audioManager = getAudioManager();
        int stream = getStreamType(AUDIO_STREAM_TYPE_VALUES[streamTypeValue]);
        // Reading the current state first means a call only acts when it would change that state,
        // so repeated mute or unmute calls do nothing.
        boolean isMuted = _isSystemVolumeMuted(streamTypeValue);

        if (mute && !isMuted) {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                // M+
                audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, 0);

            } else {

                // <M
                audioManager.setStreamMute(stream, true);
            }

        } else if (!mute && isMuted) {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                // M+
                audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0);
                // Unmuting a stream whose level is 0 would still be silent, so these three streams
                // get one extra step when unmuting leaves them at 0.
                if ((stream == AudioManager.STREAM_MUSIC || stream == AudioManager.STREAM_NOTIFICATION || stream == AudioManager.STREAM_SYSTEM)
                        && audioManager.getStreamVolume(stream) == 0) {

                    // Raise the volume one step so the stream is audible
                    audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, 0);
                }

            } else {

                // <M
                audioManager.setStreamMute(stream, false);
                // Before API 23 there is no ADJUST_UNMUTE. A stream that unmuting leaves at 0 is
                // set to index 1.
                if ((stream == AudioManager.STREAM_MUSIC || stream == AudioManager.STREAM_NOTIFICATION || stream == AudioManager.STREAM_SYSTEM)
                        && audioManager.getStreamVolume(stream) == 0) {

                    // Set a minimal volume so the stream is audible
                    audioManager.setStreamVolume(stream, 1, 0);
                }
            }
        }
    }

    public static void _setDeviceVolumeMuted(boolean mute, String deviceIdString) {

        AudioManager audioManager = getAudioManager();
        AudioDeviceInfo audioDeviceInfo = findDevice(deviceIdString);

        if (audioDeviceInfo == null) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            int streamType = getStreamType(getAudioDeviceType(audioDeviceInfo.getType()));
            // Because a level of 0 counts as muted, unmuting a stream that sits at 0 still goes
            // through the unmute-and-raise path below.
            boolean isMuted = _isDeviceVolumeMuted(deviceIdString);

            if (mute && !isMuted) {

                // M+
                audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_MUTE, 0);

            } else if (!mute && isMuted) {

                audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_UNMUTE, 0);
                if ((streamType == AudioManager.STREAM_MUSIC || streamType == AudioManager.STREAM_NOTIFICATION || streamType == AudioManager.STREAM_SYSTEM)
                        && audioManager.getStreamVolume(streamType) == 0) {

                    // Raise the volume one step so the stream is audible
                    audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, 0);
                }
            }
        }
    }


    /*
        HELPER
     */

    public static AudioManager getAudioManager() {

        // The manager is created once, on first use, from the activity Unity is currently showing,
        // and is reused after that.
        if (instance.audioManager == null) {

            Activity currentActivity = UnityPlayer.currentActivity;
            instance.audioManager = (AudioManager) currentActivity.getSystemService(Context.AUDIO_SERVICE);
        }

        return instance.audioManager;
    }

    public static int getStreamType(AudioStreamType type) {

        // Maps each enum constant to the platform's stream constant; the -1 result is what the
        // volume getters and setters test for.
        switch (type) {
            case VOICE_CALL:
                return AudioManager.STREAM_VOICE_CALL;

            case SYSTEM:
                return AudioManager.STREAM_SYSTEM;

            case RING:
                return AudioManager.STREAM_RING;

            case MUSIC:
                return AudioManager.STREAM_MUSIC;

            case ALARM:
                return AudioManager.STREAM_ALARM;

            case NOTIFICATION:
                return AudioManager.STREAM_NOTIFICATION;

            case DTMF:
                return AudioManager.STREAM_DTMF;

            default:
                Log.e(TAG, "Unknown AudioStreamType: " + type);
                return -1;
        }
    }

    public static AudioStreamType getAudioStreamType(int streamType) {

        // Reverse of the mapping above; an unrecognised integer is logged and treated as MUSIC
        // instead of failing.
        switch (streamType) {
            case AudioManager.STREAM_VOICE_CALL:
                return AudioStreamType.VOICE_CALL;

            case AudioManager.STREAM_SYSTEM:
                return AudioStreamType.SYSTEM;

            case AudioManager.STREAM_RING:
                return AudioStreamType.RING;

            case AudioManager.STREAM_MUSIC:
                return AudioStreamType.MUSIC;

            case AudioManager.STREAM_ALARM:
                return AudioStreamType.ALARM;

            case AudioManager.STREAM_NOTIFICATION:
                return AudioStreamType.NOTIFICATION;

            case AudioManager.STREAM_DTMF:
                return AudioStreamType.DTMF;

            default:
                Log.e(TAG, "Unknown StreamType: " + streamType);
                return AudioStreamType.MUSIC;
        }
    }

    public static int getDeviceType(AudioDeviceType type) {

        // Below API 23 the AudioDeviceInfo constants are not used, so every value maps to
        // TYPE_UNKNOWN; UNKNOWN has no case and falls through to the same result.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            switch (type) {
                case BUILTIN_EARPIECE:
                    return AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;

                case BUILTIN_SPEAKER:
                    return AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;

                case WIRED_HEADSET:
                    return AudioDeviceInfo.TYPE_WIRED_HEADSET;

                case WIRED_HEADPHONES:
                    return AudioDeviceInfo.TYPE_WIRED_HEADPHONES;

                case LINE_ANALOG:
                    return AudioDeviceInfo.TYPE_LINE_ANALOG;

                case LINE_DIGITAL:
                    return AudioDeviceInfo.TYPE_LINE_DIGITAL;

                case BLUETOOTH_SCO:
                    return AudioDeviceInfo.TYPE_BLUETOOTH_SCO;

                case BLUETOOTH_A2DP:
                    return AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;

                case HDMI:
                    return AudioDeviceInfo.TYPE_HDMI;

                case HDMI_ARC:
                    return AudioDeviceInfo.TYPE_HDMI_ARC;

                case USB_DEVICE:
                    return AudioDeviceInfo.TYPE_USB_DEVICE;

                case USB_ACCESSORY:
                    return AudioDeviceInfo.TYPE_USB_ACCESSORY;

                case DOCK:
                    return AudioDeviceInfo.TYPE_DOCK;

                case FM:
                    return AudioDeviceInfo.TYPE_FM;

                case BUILTIN_MIC:
                    return AudioDeviceInfo.TYPE_BUILTIN_MIC;

                case FM_TUNER:
                    return AudioDeviceInfo.TYPE_FM_TUNER;

                case TV_TUNER:
                    return AudioDeviceInfo.TYPE_TV_TUNER;

                case TELEPHONY:
                    return AudioDeviceInfo.TYPE_TELEPHONY;

                case AUX_LINE:
                    return AudioDeviceInfo.TYPE_AUX_LINE;

                case IP:
                    return AudioDeviceInfo.TYPE_IP;

            }
        }

        // Reached for UNKNOWN on any API level and for every input below API 23.
        return AudioDeviceInfo.TYPE_UNKNOWN;
    }

    public static AudioDeviceType getAudioDeviceType(int deviceType) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            // Platform types without a case here, including any added after this list, come back
            // as UNKNOWN, which then shows as type 0 in the JSON.
            switch (deviceType) {
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    return AudioDeviceType.BUILTIN_EARPIECE;

                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    return AudioDeviceType.BUILTIN_SPEAKER;

                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    return AudioDeviceType.WIRED_HEADSET;

                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    return AudioDeviceType.WIRED_HEADPHONES;

                case AudioDeviceInfo.TYPE_LINE_ANALOG:
                    return AudioDeviceType.LINE_ANALOG;

                case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                    return AudioDeviceType.LINE_DIGITAL;

                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    return AudioDeviceType.BLUETOOTH_SCO;

                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    return AudioDeviceType.BLUETOOTH_A2DP;

                case AudioDeviceInfo.TYPE_HDMI:
                    return AudioDeviceType.HDMI;

                case AudioDeviceInfo.TYPE_HDMI_ARC:
                    return AudioDeviceType.HDMI_ARC;

                case AudioDeviceInfo.TYPE_USB_DEVICE:
                    return AudioDeviceType.USB_DEVICE;

                case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                    return AudioDeviceType.USB_ACCESSORY;

                case AudioDeviceInfo.TYPE_DOCK:
                    return AudioDeviceType.DOCK;

                case AudioDeviceInfo.TYPE_FM:
                    return AudioDeviceType.FM;

                case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                    return AudioDeviceType.BUILTIN_MIC;

                case AudioDeviceInfo.TYPE_FM_TUNER:
                    return AudioDeviceType.FM_TUNER;

                case AudioDeviceInfo.TYPE_TV_TUNER:
                    return AudioDeviceType.TV_TUNER;

                case AudioDeviceInfo.TYPE_TELEPHONY:
                    return AudioDeviceType.TELEPHONY;

                case AudioDeviceInfo.TYPE_AUX_LINE:
                    return AudioDeviceType.AUX_LINE;

                case AudioDeviceInfo.TYPE_IP:
                    return AudioDeviceType.IP;

                case AudioDeviceInfo.TYPE_UNKNOWN:
                default:
                    return AudioDeviceType.UNKNOWN;
            }
        }

        return AudioDeviceType.UNKNOWN;
    }

    public static int getStreamType(AudioDeviceType audioDeviceType) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Only Bluetooth SCO is routed to the voice call stream; every other output, on any
            // API level, uses MUSIC for its volume.
            switch (audioDeviceType) {
                case BLUETOOTH_SCO:
                    return AudioManager.STREAM_VOICE_CALL;

                default:
                    return AudioManager.STREAM_MUSIC;
            }
        }

        return AudioManager.STREAM_MUSIC;
    }

    public static int getAudioDeviceTypeIndex(AudioDeviceType audioDeviceType) {

        // The linear search returns the ordinal, for example 6 for BUILTIN_SPEAKER.
        int length = AUDIO_DEVICE_TYPE_VALUES.length;
        for (int i = 0; i < length; i++) {
            if (AUDIO_DEVICE_TYPE_VALUES[i] == audioDeviceType) {
                return i;
            }
        }

        // Only a null argument reaches this line, and it is reported as UNKNOWN.
        return 0;
    }

    /**
     * deviceIdString must hold a decimal int, because Integer.parseInt throws
     * NumberFormatException otherwise; the id is looked up among the current output devices, and
     * the method returns null below API 23 or when no output has that id.
     */
    public static AudioDeviceInfo findDevice(String deviceIdString) {

        // Get the id from the encoded name
        int deviceId = Integer.parseInt(deviceIdString);

        // Find the output device with that id
        AudioDeviceInfo audioDeviceInfo = null;

        AudioManager audioManager = getAudioManager();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (info.getId() == deviceId) {
                    audioDeviceInfo = info;
                    break;
                }
            }
        }

        // Null here makes the device getters and setters return early with -1, false or no change.
        return audioDeviceInfo;
    }
}
