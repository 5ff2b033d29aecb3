/*
 * Bundles a target and five more arguments into a Runnable, so a six-argument static call can be
 * deferred and made once per run(). The call depends on selector: the first constructor fixes it
 * at 3, and the generic constructor takes it from the caller. A caller of the generic constructor
 * must store types that match that case's casts. The fields are positional only, and each case in
 * run() decides which becomes which parameter.
 */
package au.com.elreza.bugpunch;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import com.applovin.impl.e5;
import com.applovin.impl.mediation.MaxAdapterParametersImpl;
import com.applovin.impl.mediation.MediationServiceImpl;
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl;
import com.applovin.impl.sdk.k_2;
import com.applovin.impl.t4;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxSignalProvider;
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters;

import org.json.JSONArray;

/**
 * Runnable that forwards a target and five captured arguments to one of
 * several static handlers; {@link #selector} picks the handler.
 */
public final class DeferredMediationTask implements Runnable {

    public final Object target;
    /**
     * Named by slot, not use. For case 3, target holds the ad format, fourth holds the last String
     * and fifth holds the k_2 value.
     */
    public final Object first, second, third, fourth, fifth;
    public final int selector;

    /** a_2.b: (two strings, ad format, ad unit id, sdk, string). */
    public DeferredMediationTask(String returnId, String objectName, MaxAdFormat format, String adUnitId, k_2 sdk, String uiThreadTag) {
        // The format goes into target, and the last two arguments are stored crossed into fifth
        // and fourth. Case 3 reads them back the same crossed way, so a_2.b receives (returnId,
        // objectName, format, adUnitId, sdk, uiThreadTag) in the order given here.
        this.selector = 3;
        this.first = returnId;
        this.second = objectName;
        this.target = format;
        this.third = adUnitId;
        this.fifth = sdk;
        this.fourth = uiThreadTag;
    }

    /** Generic: target plus five captured arguments and the handler kind. */
    public DeferredMediationTask(Object target, Object first, Object second, Object third, Object fourth, Object fifth, int selector) {
        // Arguments keep their order. For kind 0, new DeferredMediationTask(chat, a, b, c, d,
        // jsonArray, 0) calls runPostRequestResult(chat, a, b, c, d, jsonArray).
        this.selector = selector;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    /**
     * Any selector other than 0 to 3 reaches the h_2.q call. Null fields pass their casts and
     * reach the handler as null.
     */
    @Override public final void run() {
        switch (selector) {
            case 0: BugpunchChatView.runPostRequestResult((BugpunchChatView) target, (String) first, (String) second, (String) third, (String) fourth, (JSONArray) fifth); return;
            case 1: MediationServiceImpl.h((MediationServiceImpl) target, (t4) first, (com.applovin.impl.mediation.h_2) second, (MaxAdapterParametersImpl) third, (e5) fourth, (Activity) fifth); return;
            case 2: MaxFullscreenAdImpl.o((MaxFullscreenAdImpl) target, (String) first, (String) second, (Activity) third, (ViewGroup) fourth, (Lifecycle) fifth); return;
            case 3: {
                com.applovin.impl.mediation.ads.a_2.b((String) first, (String) second, (MaxAdFormat) target, (String) third, (k_2) fifth, (String) fourth);
                return;
            }
            default: {
                com.applovin.impl.mediation.h_2.q((com.applovin.impl.mediation.h_2) target, (MaxSignalProvider) first, (MaxAdapterSignalCollectionParameters) second, (Activity) third, (e5) fourth, (t4) fifth);
                return;
            }
        }
    }
}
