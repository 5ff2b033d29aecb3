/*
 * Two uses share the same eight fields. The Application constructor wires a graph of cached and
 * composite providers, and getInstance keeps one such graph per process. The long constructor
 * takes finished objects instead, so zza_4 can build an ad WebView from them: it hands them to
 * u10.a, attaches a t10 listener around the tg result and loads the stored url. zza_4 casts every
 * field to its concrete type, so it relies on the values the long constructor supplies.
 */
package app.ads;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;
import com.google.android.gms.ads.internal.zza;
import com.google.android.gms.ads.internal.zzt;
import com.google.android.gms.internal.ads.dg0;
import com.google.android.gms.internal.ads.fd;
import com.google.android.gms.internal.ads.l10;
import com.google.android.gms.internal.ads.ls0;
import com.google.android.gms.internal.ads.n91;
import com.google.android.gms.internal.ads.t10;
import com.google.android.gms.internal.ads.tg;
import com.google.android.gms.internal.ads.u10;
import com.google.android.gms.internal.ads.xj0;
import com.google.android.gms.internal.ads.zg;
import com.google.android.gms.internal.ads.zzchn;

import common.ComponentBinding;
import factory.IndexedFactory;
import future.PendingValue;
import provider.CompositeProvider;

import java.util.Objects;

public final class AdsContainer implements n91 {
    public static AdsContainer instance;
    public final Object context;
    public final Object signals;
    public final Object versionInfo;
    public final Object adManager;
    public final Object adEvents;
    public final Object adSession;
    public final Object url;
    public final Object adLoader;

    /**
     * Each provider is built after the ones it takes as input. applicationModule and infoProvider
     * feed several others, and url and factoryProvider feed compositeProvider, which with the
     * other inputs fills FormDependencies for adLoader.
     */
    public AdsContainer(Application application) {
        context = this;
        ApplicationModule applicationModule = new ApplicationModule(application, 0);
        signals = applicationModule;
        CachedProvider infoProvider = CachedProvider.of(new ModuleProvider(applicationModule, 1));
        versionInfo = infoProvider;
        // The static default provider is stored in adManager and reused as staticProvider in the
        // dependencies.
        CachedProvider staticProvider = (CachedProvider) (adManager = CachedProvider.of(StaticProviders.DEFAULT));
        ComponentProvider componentProvider = new ComponentProvider(this);
        CachedProvider bindingProvider = CachedProvider.of(new ComponentBinding(componentProvider, 3));
        adEvents = bindingProvider;
        PairProvider pairProvider = new PairProvider(applicationModule, infoProvider, 1);
        CachedProvider factoryProvider = CachedProvider.of(new IndexedFactory(5));
        adSession = factoryProvider;
        CachedProvider moduleProvider = CachedProvider.of(new ModuleProvider(applicationModule, 0));
        CachedProvider modulePairProvider = CachedProvider.of(new PairProvider(applicationModule, moduleProvider, 0));
        // url is not cached here, but the module pair provider it takes is.
        url = new TripleProvider(applicationModule, infoProvider, modulePairProvider);
        CompositeProvider compositeProvider = new CompositeProvider(factoryProvider, url, infoProvider, 1);
        // FormDependencies is filled field by field after construction, so all seven providers
        // must be set before the final CompositeProvider is built.
        FormDependencies dependencies = new FormDependencies(0);
        dependencies.appProvider = applicationModule;
        dependencies.staticProvider = staticProvider;
        dependencies.infoProvider = infoProvider;
        dependencies.componentProvider = bindingProvider;
        dependencies.pairProvider = pairProvider;
        dependencies.compositeProvider = compositeProvider;
        dependencies.factoryProvider = factoryProvider;
        adLoader = CachedProvider.of(new CompositeProvider(infoProvider, dependencies, bindingProvider, 2));
    }

    /**
     * Lazily creates the single instance under the class lock. Only the application context is
     * kept, and the context passed in later calls is ignored once the instance exists.
     */
    public static AdsContainer getInstance(Context context) {
        AdsContainer result;
        synchronized (AdsContainer.class) {
            if (instance == null) {
                Application application = (Application) context.getApplicationContext();
                Objects.requireNonNull(application);
                instance = new AdsContainer(application);
            }
            result = instance;
        }
        return result;
    }

    /**
     * zzt.zzd() is called before the WebView is built. The ad size is all zeros and most optional
     * arguments are null. The t10 listener around tgVar is installed before loadUrl, so it is in
     * place when loading starts. tgVar is returned as the pending value.
     */
    @Override
    public PendingValue zza_4() throws zzchn {
        zzt.zzd();
        Context context = (Context) this.context;
        com.google.android.gms.internal.ads.h_2 adSize = new com.google.android.gms.internal.ads.h_2(0, 0, 0);
        zza manager = (zza) this.adManager;
        zg zgVar = new zg();
        xj0 events = (xj0) this.adEvents;
        ls0 session = (ls0) this.adSession;
        dg0 loader = (dg0) this.adLoader;
        VersionInfoParcel versionInfoParcel = (VersionInfoParcel) this.versionInfo;
        l10 webView = u10.a(context, adSize, "", false, false, (fd) this.signals, null, versionInfoParcel, null, manager, zgVar, null, null, events, session, loader);
        tg tgVar = new tg(webView);
        webView.p().g = new t10(tgVar, 0);
        webView.loadUrl((String) this.url);
        return tgVar;
    }

    /**
     * Concrete-value constructor whose fields zza_4 casts back to these same types.
     */
    public AdsContainer(Context context, fd signals, VersionInfoParcel versionInfo, zza adManager, xj0 adEvents, ls0 adSession, dg0 adLoader, String url) {
        this.context = context;
        this.signals = signals;
        this.versionInfo = versionInfo;
        this.adManager = adManager;
        this.adEvents = adEvents;
        this.adSession = adSession;
        this.adLoader = adLoader;
        this.url = url;
    }
}
