/*
 * Passes a successful task's ResultValue straight through and turns a resolvable failure into a
 * resolution shown from the foreground activity. If the resolution succeeds, it issues a write
 * built from the request's name and flag plus a list of items. One instance acts as the
 * Continuation for the first task. A second one, built with the list-first constructor, acts as
 * the SuccessContinuation for the resolution task.
 */
package games.client;

import android.app.Activity;
import android.app.PendingIntent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.internal.measurement.r4;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

import resolution.ResolutionLauncher;
import results.ResultValue;
import state.CheckResult;

public final class ResolutionContinuation implements Continuation, SuccessContinuation {

    public final ClientManager manager;
    public final List items;
    public final FlaggedServiceCall request;

    public ResolutionContinuation(ClientManager manager, FlaggedServiceCall request, List items) {
        this.manager = manager;
        this.request = request;
        this.items = items;
    }

    // On a resolvable failure, starts the resolution from the foreground activity and continues with the write.
    @Override
    public Object then(Task task) {
        if (task.isSuccessful()) {
            return Tasks.forResult((ResultValue) task.getResult());
        }
        Exception exc = task.getException();
        if (exc instanceof ResolvableApiException) {
            PendingIntent intent = ((ResolvableApiException) exc).getResolution();
            Task resolutionTask;
            // A resolvable failure without an intent cannot be launched, so the chain fails with
            // IllegalArgumentException.
            if (intent == null) {
                resolutionTask = Tasks.forException(new IllegalArgumentException("Resolution intent must not be null."));
            } else {
                Activity activity = manager.activityTracker.getForegroundActivity();
                // Launching needs an activity in the foreground; with none, the chain fails with
                // IllegalStateException.
                if (activity != null) {
                    // The success and failure listeners both feed this one source, so its task
                    // settles once the resolution ends either way.
                    TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
                    ResolutionLauncher.launch(activity, intent).addOnSuccessListener(new CompletionForwarder(taskCompletionSource, 3))
                            .addOnFailureListener(new CompletionForwarder(taskCompletionSource, 2));
                    resolutionTask = taskCompletionSource.getTask();
                } else {
                    resolutionTask = Tasks.forException(new IllegalStateException("Foreground activity is missing."));
                }
            }
            // onSuccessTask runs the follow-up only on success, so both error tasks above skip the
            // write and surface their exception.
            return resolutionTask.onSuccessTask(new ResolutionContinuation(manager, items, request));
        } else if (exc == null) {
            exc = new ApiException(new Status(8));
        }
        return Tasks.forException(exc);
    }

    public ResolutionContinuation(ClientManager manager, List items, FlaggedServiceCall request) {
        this.manager = manager;
        this.items = items;
        this.request = request;
    }

    @Override
    public Task then(Object result) {
        List writeItems;
        // The resolution result is cast to CheckResult; when it did not pass, FallbackValues.ITEMS
        // replaces the stored list in the write.
        if (!((CheckResult) result).passed) {
            Element obj2 = Elements.DEFAULT;
            writeItems = FallbackValues.ITEMS;
        } else {
            writeItems = this.items;
        }
        return ((GoogleApi) this.manager.apiProvider.get()).doWrite(TaskApiCall.builder().run(new r4(this.request.name, this.request.enabled, writeItems)).setMethodKey(6748).build());
    }
}
