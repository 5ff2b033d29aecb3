/*
 * Holds the arguments for either loadImage or f0.a and replays them in run(), chosen by selector.
 * Each constructor fixes selector to 0 or 1. The five fields serve both uses, so each name covers
 * two meanings and run() casts them per case.
 */
package au.com.elreza.bugpunch;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.widget.ImageView;

import com.applovin.impl.f0;

/**
 * Runnable that forwards captured image-loading or sensor arguments to a
 * static handler; {@link #selector} picks the handler.
 */
public final class DeferredImageSensorTask implements Runnable {

    /**
     * A Context for selector 0, the f0 instance for selector 1.
     */
    public final Object contextObj;
    public final Object textOrListener;
    public final Object viewOrSensor;
    public final Object callbackOrOptions;
    /**
     * The timeout passed to loadImage for selector 0, or maxSamples for selector 1. It is copied
     * unchanged, with no range check here.
     */
    public final int count;
    public final int selector;

    /** BugpunchImageLoader: (context, url, timeout, view, cb) → loadImage. */
    public DeferredImageSensorTask(Context context, String url, int timeoutMs, ImageView view, Runnable cb) {
        // run() calls loadImage(context, url, timeoutMs, view, cb) in this same order.
        this.selector = 0;
        this.contextObj = context;
        this.textOrListener = url;
        this.count = timeoutMs;
        this.viewOrSensor = view;
        this.callbackOrOptions = cb;
    }

    /** f0: (owner, listener, sensor, count, options) → f0.a. */
    public DeferredImageSensorTask(f0 owner, SensorEventListener listener, Sensor sensor, int maxSamples, com.applovin.impl.sdk.o_2 options) {
        this.selector = 1;
        this.contextObj = owner;
        this.textOrListener = listener;
        this.viewOrSensor = sensor;
        this.count = maxSamples;
        this.callbackOrOptions = options;
    }

    /**
     * Only the two constructors set selector, and only to 0 or 1, so the default branch always
     * means the f0 constructor was used.
     */
    @Override public final void run() {
        switch (selector) {
            case 0: {
                BugpunchImageLoader.loadImage((Context) contextObj, (String) textOrListener, count, (ImageView) viewOrSensor, (Runnable) callbackOrOptions);
                return;
            }
            default: {
                f0.a((f0) contextObj, (SensorEventListener) textOrListener, (Sensor) viewOrSensor, count, (com.applovin.impl.sdk.o_2) callbackOrOptions);
                return;
            }
        }
    }
}
