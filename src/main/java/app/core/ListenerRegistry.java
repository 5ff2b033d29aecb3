/*
 * Keeps four different roles in the same four fields, chosen by constructor: a Host's listener
 * registry, a y0_2 wrapper caching one s5 per key, a kz1 and ez1 pair with an int table used by
 * c(), and a Spatializer holder tracking the immersive level. Each method casts the fields to one
 * constructor's types, so it works only on instances built by that constructor. In the registry
 * role the ArrayList is both the live list and its lock, immersiveEnabled is the stale flag and
 * listeners holds the cached copy.
 */
package app.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.Spatializer;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.gms.internal.ads.az1;
import com.google.android.gms.internal.ads.dk;
import com.google.android.gms.internal.ads.ez1;
import com.google.android.gms.internal.ads.fz1;
import com.google.android.gms.internal.ads.gy;
import com.google.android.gms.internal.ads.hz1;
import com.google.android.gms.internal.ads.j71;
import com.google.android.gms.internal.ads.k1_2;
import com.google.android.gms.internal.ads.k61;
import com.google.android.gms.internal.ads.kz1;
import com.google.android.gms.internal.ads.n61;
import com.google.android.gms.internal.ads.p5;
import com.google.android.gms.internal.ads.p61;
import com.google.android.gms.internal.ads.s5;
import com.google.android.gms.internal.ads.t1_2;
import com.google.android.gms.internal.ads.y0_2;
import com.google.android.gms.internal.ads.y8;
import com.google.android.gms.internal.ads.z50;
import com.google.android.gms.internal.ads.zy1;
import com.neovisionaries.ws.client.WebSocketException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Holds a {@link Host}'s listener list and fires every {@link Listener} callback; an
 * error thrown by a callback is passed to {@link Listener#handleCallbackError}.
 * Listeners are iterated over a copy that {@link #snapshotListeners} refreshes
 * under the lock of the list whenever it has been marked stale.
 */
public final class ListenerRegistry implements y0_2, hz1 {

    public final Object host;
    public final Object lockFromConstructor;
    public boolean immersiveEnabled;
    public Object listeners;

    /**
     * The flag starts true so the first snapshotListeners call copies the list.
     */
    public ListenerRegistry(Host host) {
        this.host = host;
        this.lockFromConstructor = new ArrayList<>();
        this.immersiveEnabled = true;
    }

    /**
     * The p5 is handed to every s5 that j creates, and the SparseArray caches those by key.
     */
    public ListenerRegistry(y0_2 parameter, p5 listenerLock) {
        this.host = parameter;
        this.lockFromConstructor = listenerLock;
        this.listeners = new SparseArray<s5>();
    }

    public ListenerRegistry(kz1 immersiveHelper, ez1 settings,
                boolean immersiveEnabled, int[] immersiveLevelIndices) {
        this.host = immersiveHelper;
        this.lockFromConstructor = settings;
        this.immersiveEnabled = immersiveEnabled;
        this.listeners = immersiveLevelIndices;
    }

    /**
     * Without an AudioManager, or when enableProcessedSpatialAudio is TRUE, every field is left
     * null or false and nothing is registered.
     */
    public ListenerRegistry(Context context, kz1 playerInternalListener,
            Boolean enableProcessedSpatialAudio) {
        AudioManager am;
        if (context == null) {
            am = null;
        } else {
            am = gy.b(context);
        }
        if (am != null
                && (enableProcessedSpatialAudio == null || !enableProcessedSpatialAudio)) {
            Spatializer spatializer = am.getSpatializer();
            this.host = spatializer;
            // An immersive level of 0 means the spatializer does no immersive processing, so the
            // flag then starts false.
            boolean usesSpatializerAndEnabled = spatializer.getImmersiveAudioLevel() != 0;
            this.immersiveEnabled = usesSpatializerAndEnabled;
            fz1 listener = new fz1(this, playerInternalListener);
            this.listeners = listener;

            // The Handler binds to the calling thread's Looper; requireNonNull throws a
            // NullPointerException when that thread has none, so this constructor must run on a
            // Looper thread.
            Handler spatializerHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
            this.lockFromConstructor = spatializerHandler;
            spatializer.addOnSpatializerStateChangedListener(new y8(2, spatializerHandler), listener);
        } else {
            this.host = null;
            this.immersiveEnabled = false;
            this.lockFromConstructor = null;
            this.listeners = null;
        }
    }

    /** Passes an error thrown by a listener callback to that listener's error handler. */
    public void reportCallbackError(Listener listener, Throwable t) {
        // A second error from the handler is swallowed so one listener cannot stop notification of
        // the others.
        try {
            listener.handleCallbackError((Host) host, t);
        } catch (Throwable ignored) {
            // The error handler threw too; there is nothing further we can safely do.
        }
    }

    public void notifyError(WebSocketException cause) {
        // Iterates a snapshot, so changes to the list during the loop do not affect it; the other
        // notify methods follow the same pattern.
        for (Listener listener : snapshotListeners()) {
            try {
                listener.onError((Host) host, cause);
            } catch (Throwable t) {
                reportCallbackError(listener, t);
            }
        }
    }

    /**
     * Builds one zy1 for each entry 0 to trackGroup.a - 1, with that entry's formatSupport value,
     * the current flag and a shared az1, so formatSupport needs at least trackGroup.a entries.
     */
    @Override
    public j71 c(int groupIndex, dk trackGroup, int[] formatSupport) {
        kz1 helperHost = (kz1) host;
        ez1 settings = (ez1) lockFromConstructor;
        az1 selectionHelper = new az1(helperHost, settings);

        int[] trackTypes = ((int[]) listeners);
        // groupIndex must be a valid index into the int table stored at construction, or this
        // throws ArrayIndexOutOfBoundsException.
        int rendererIndex = trackTypes[groupIndex];
        n61 emptyItems = p61.b;
        z50.x(4, "initialCapacity");
        Object[] trackSupportGroups = new Object[4];
        int i = 0;
        int songCount = 0;

        while (i < trackGroup.a) {
            boolean immersiveEnabled2 = immersiveEnabled;
            zy1 trackInfo = new zy1(groupIndex, trackGroup, i, settings, formatSupport[i], immersiveEnabled2, selectionHelper);
            int length = trackSupportGroups.length;
            int ignoredCappedToken = songCount + 1;
            // The array starts at 4 slots and is copied larger only when k61.d returns more than
            // the current length, so the 5th entry is the first that can trigger growth.
            int ceilingDivisibleToken = k61.d(length, ignoredCappedToken);
            if (ceilingDivisibleToken > length) {
                trackSupportGroups = Arrays.copyOf(trackSupportGroups, ceilingDivisibleToken);
            }
            trackSupportGroups[songCount] = trackInfo;
            i++;
            songCount = ignoredCappedToken;
        }
        // Only the first songCount slots are filled; any slots after them are null.
        return p61.r(songCount, trackSupportGroups);
    }

    public void notifySendError(WebSocketException cause, Frame offending) {
        for (Listener listener : snapshotListeners()) {
            try {
                listener.onSendError((Host) host, cause, offending);
            } catch (Throwable t) {
                reportCallbackError(listener, t);
            }
        }
    }

    @Override
    public void e(k1_2 config) {
        // Forwards to the wrapped y0_2 unchanged.
        y0_2 delegate = ((y0_2) host);
        delegate.e(config);
    }

    public void notifyStateChanged(ConnectionState newState) {
        for (Listener listener : snapshotListeners()) {
            try {
                listener.onStateChanged((Host) host, newState);
            } catch (Throwable t) {
                reportCallbackError(listener, t);
            }
        }
    }

    public void notifyThreadCreated(ThreadState mode, ListenerThread thread) {
        for (Listener listener : snapshotListeners()) {
            try {
                listener.onThreadCreated((Host) host, mode, thread);
            } catch (Throwable t) {
                reportCallbackError(listener, t);
            }
        }
    }

    public void notifyUnexpectedError(WebSocketException cause) {
        for (Listener listener : snapshotListeners()) {
            try {
                listener.onUnexpectedError((Host) host, cause);
            } catch (Throwable t) {
                reportCallbackError(listener, t);
            }
        }
    }

    /**
     * Returns a copy of the current listener list. The copy is rebuilt under the list's
     * lock when the list has been marked stale; otherwise the previous copy is returned.
     */
    public List<Listener> snapshotListeners() {
        // Callers iterate the returned copy after the lock is released, so concurrent changes to
        // the live list cannot disturb an ongoing loop.
        List<Listener> listenerList;
        synchronized (((ArrayList) lockFromConstructor)) {
            if (this.immersiveEnabled) {
                ArrayList<Listener> copy = new ArrayList<>(
                        ((ArrayList) this.lockFromConstructor).size());
                for (Listener listener : ((ArrayList<Listener>) this.lockFromConstructor)) {
                    copy.add(listener);
                }
                this.listeners = copy;
                // Cleared after copying so later calls reuse this copy until the flag is set
                // again.
                this.immersiveEnabled = false;
                return copy;
            }
            listenerList = (ArrayList<Listener>) this.listeners;
        }
        return listenerList;
    }

    /**
     * Only type 3 results are wrapped and cached per key; other types go straight to the wrapped
     * y0_2 and set the flag that zzv reads.
     */
    @Override
    public t1_2 j(int key, int type) {
        y0_2 source = ((y0_2) this.host);
        if (type != 3) {
            this.immersiveEnabled = true;

            return source.j(key, type);
        }
        final SparseArray<s5> uses =
                (SparseArray<s5>) this.listeners;
        s5 entry = uses.get(key);
        // A repeated key returns the same s5 without calling the wrapped j again.
        if (entry != null) {
            return entry;
        }
        s5 added =
                new s5(source.j(key, 3), (p5) this.lockFromConstructor);
        uses.put(key, added);
        return added;
    }

    /**
     * Forwards first, then, if any non-3 j call has set the flag, sets i on every cached s5; zzv
     * does not clear the flag.
     */
    @Override
    public void zzv() {
        ((y0_2) this.host).zzv();

        if (this.immersiveEnabled) {
            for (int i = 0; i < ((SparseArray<s5>) this.listeners).size(); i++) {
                ((s5) ((SparseArray) this.listeners)
                        .valueAt(i)).i = true;
            }
        }
    }
}
