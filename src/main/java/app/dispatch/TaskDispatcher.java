/*
 * Holds one small deferred job, picked by the kind number, that runs with a target object and an
 * int argument fixed at construction. run() casts target to the type that branch needs and reads
 * argument as a count, load id, attempt number, visibility value, index or mask. Kind 1 schedules
 * itself again with a higher attempt number on the target's executor, which forms a chain of
 * retries with growing waits. Kinds other than 0 to 5 fall to the default branch.
 */
package app.dispatch;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.gadsme.nativeplugin.Plugin;
import com.gadsme.nativeplugin.WebTexture;
import com.google.android.gms.internal.ads.aa1;
import com.google.android.gms.internal.ads.bc;
import com.google.android.gms.internal.ads.c00;
import com.google.android.gms.internal.ads.cv1;
import com.google.android.gms.internal.ads.df1;
import com.google.android.gms.internal.ads.dg0;
import com.google.android.gms.internal.ads.et1;
import com.google.android.gms.internal.ads.ev1;
import com.google.android.gms.internal.ads.fn0;
import com.google.android.gms.internal.ads.ft1;
import com.google.android.gms.internal.ads.fx;
import com.google.android.gms.internal.ads.iz;
import com.google.android.gms.internal.ads.nl0;
import com.google.android.gms.internal.ads.ob0;
import com.google.android.gms.internal.ads.pt0;
import com.google.android.gms.internal.ads.pz;
import com.google.android.gms.internal.ads.rd;
import com.google.android.gms.internal.ads.rx;
import com.google.android.gms.internal.ads.st1;
import com.google.android.gms.internal.ads.xj;

import java.util.Objects;
import java.util.concurrent.Future;

public final class TaskDispatcher implements Runnable {

    /**
     * Picks the branch in run(). The target passed in must be the type that branch casts to, or
     * run() throws ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final int argument;

    /**
     * Always builds a kind-5 job. The boolean parameter is not stored.
     */
    public TaskDispatcher(st1 target, int argument, boolean flag) {

        kind  = 5;
        this.target = target;
        this.argument = argument;

    }

    @Override
    public final void run() {

        switch (kind) {

            case 2: {

                xj client = (xj) target;
                int navCount = argument;
                dg0 reporter = client.d;
                // When d is null, the count is dropped and nothing is reported.
                if (reporter != null) {
                    ob0 cc = reporter.a();
                    cc.m("action", "cct_nav");
                    cc.m("cct_navs", String.valueOf(navCount));
                    cc.n();
                }
                return;

            }

            case 0: {

                WebTexture webTexture = (WebTexture) target;
                // Returns early on n before taking the lock.
                if (webTexture.n)
                    return;

                boolean stateW;
                boolean stateG;
                boolean stateF;
                int loadId;
                // Copies the four fields under the texture's monitor so the test below works on
                // one consistent snapshot. The test itself runs outside the lock.
                synchronized (webTexture) {
                    WebTexture wt = (WebTexture) target;
                    stateW = wt.w;
                    stateG = wt.g;
                    stateF = wt.f_2;
                    loadId = wt.x;
                }

                // Skips when w is set and either f_2 is clear or g is set. It also skips when the
                // load id has moved on since this job was queued: for example, argument 3 with x
                // now 4.
                if ((stateW && (!stateF || stateG)) || loadId != argument)
                    return;

                // Sets both flags inside one lock so that code holding the monitor never sees just
                // one of them.
                synchronized (webTexture) {
                    WebTexture.h((WebTexture) target, true);
                    WebTexture.b((WebTexture) target, true);
                }

                Plugin.SendMessage("WebTexture", ((WebTexture) target).v, "pageLoaded");
                return;

            }

            case 1: {

                int attempt = argument;
                rd loader = (rd) target;
                // Waits linearly before fetching: attempt 2 sleeps 2000 ms, and attempt 0 runs at
                // once. An interrupt ends the wait early and the fetch still runs.
                if (attempt > 0) {
                    try {
                        Thread.sleep(attempt * 1000);
                    } catch (InterruptedException e) {}
                }

                bc info = null;
                // Any throwable, such as a missing package, leaves info null. That counts as a
                // failed attempt below.
                try {
                    PackageInfo pi = loader.a.getPackageManager().getPackageInfo(loader.a.getPackageName(), 0);
                    info = rx.f(loader.a, loader.a.getPackageName(), Integer.toString(pi.versionCode));
                } catch (Throwable th) {}

                loader = (rd) target;
                // h is overwritten even with null, so it always holds the latest attempt's result.
                loader.h = info;
                int attempts = argument;
                // Retry while the fetched info is missing or incomplete, up to four times
                if (attempts < 4 && (info == null ||
                        (!info.Z() || info.u0().equals("0000000000000000000000000000000000000000000000000000000000000000") ||
                                !info.y0() || !info.z0().z() || info.z0().A() == -2L)) && loader.l) {
                    // Resubmits as kind 1 with attempt plus one to executor b. Attempts 0 through
                    // 3 can each queue one more, so the last possible attempt is 4 and waits 4
                    // seconds. l must stay set for the chain to go on.
                    Future<?> future = loader.b.submit(new TaskDispatcher(loader, attempts + 1, 1));
                    if (attempts + 1 == 0)
                        loader.i = future;
                }

                return;

            }

            case 3: {

                iz view = (iz) target;
                int windowVisibility = argument;
                // q may be null, in which case the value is dropped.
                pz child = view.q;
                if (child != null)
                    child.onWindowVisibilityChanged(windowVisibility);

                return;

            }

            case 4: {

                c00 container = (c00) target;
                int visibility = argument;
                pz child = container.g;
                if (child != null)
                    child.onWindowVisibilityChanged(visibility);

                return;

            }

            case 5: {

                st1 owner = (st1) target;
                int index = argument;
                // index must lie within owner.a, or this throws ArrayIndexOutOfBoundsException.
                int playbackState = owner.a[index].a.b;
                ev1 events = owner.v;
                events.k(events.o(), 1033, new cv1(6));
                return;

            }

            default: {

                pt0 task = (pt0) target;
                int uModeMask = argument;
                // A null target throws NullPointerException here, before any other work.
                Objects.requireNonNull(task);
                String str = fn0.a;
                ft1 holder = (ft1) task.c;
                et1 event = new et1(uModeMask);
                df1 queue = holder.a.B;
                // Passes fx.f0 whether this thread runs the looper of queue.c's handler.
                fx.f0(Looper.myLooper() == ((nl0) queue.c).a.getLooper());
                queue.a++;
                aa1 message = new aa1(21, queue, event);
                nl0 handler = (nl0) queue.b;
                // The message is posted only if the handler's looper thread is still alive. The
                // counter above has already been raised either way.
                if (handler.a.getLooper().getThread().isAlive())
                    handler.d(message);
                Integer num = (Integer) queue.e;
                queue.b(uModeMask);
                return;

            }
        }
    }

    /**
     * kind is not range-checked, so any value outside 0 to 5 runs the default branch and casts
     * target to pt0.
     */
    public TaskDispatcher(Object target, int argument, int kind) {

        this.kind = kind;
        this.target = target;
        this.argument = argument;

    }
}
