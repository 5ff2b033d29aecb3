/*
 * Implements the snapshots client by turning each request into an operation object and handing it
 * to ApiHelper.submit, whose Task is returned unchanged. The open overloads all funnel into
 * open(String, boolean, int): missing arguments become false and -1, and metadata is reduced to
 * its unique name. The metadata-free resolveConflict overload builds the metadata change and
 * contents from a snapshot, then uses the same ResolveConflictCall as the explicit form.
 */
package games.client;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import operations.StaticOperations;

public final class SnapshotsClientImpl implements SnapshotsClient {

    public final ApiHelper apiHelper;

    public SnapshotsClientImpl(ApiHelper apiHelper) {
        this.apiHelper = apiHelper;
    }

    @Override
    public final Task delete(SnapshotMetadata metadata) {
        DeleteSnapshotCall deleteCall = new DeleteSnapshotCall(metadata);
        return apiHelper.submit(deleteCall);
    }

    @Override
    public final Task getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        SelectSnapshotIntentCall selectCall = new SelectSnapshotIntentCall(title, allowAddButton, allowDelete, maxSnapshots);
        return apiHelper.submit(selectCall);
    }

    @Override
    public final Task open(String fileName, boolean createIfNotFound) {
        // Supplies -1 for the int argument, the same default the single-argument metadata overload
        // uses.
        return open(fileName, createIfNotFound, -1);
    }

    @Override
    public final Task resolveConflict(String conflictId, String snapshotId, SnapshotMetadataChange metadataChange, SnapshotContents contents) {
        ResolveConflictCall resolveCall = new ResolveConflictCall(conflictId, snapshotId, metadataChange, contents);
        return apiHelper.submit(resolveCall);
    }

    @Override
    public final Task commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        CommitSnapshotCall commitCall = new CommitSnapshotCall(snapshot, metadataChange);
        return apiHelper.submit(commitCall);
    }

    @Override
    public final Task discardAndClose(Snapshot snapshot) {
        DiscardSnapshotCall discardCall = new DiscardSnapshotCall(snapshot);
        return apiHelper.submit(discardCall);
    }

    @Override
    public final Task getMaxCoverImageSize() {
        // The size queries take no arguments, so one shared instance from StaticOperations serves
        // every call.
        return apiHelper.submit(StaticOperations.MAX_COVER_IMAGE_SIZE);
    }

    @Override
    public final Task getMaxDataSize() {
        return apiHelper.submit(StaticOperations.MAX_DATA_SIZE);
    }

    @Override
    public final Task load(boolean forceReload) {
        return apiHelper.submit(new com.google.android.gms.internal.play_billing.a_2(forceReload, 12));
    }

    @Override
    public final Task open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        // The trailing 3 is a fixed constructor argument; the caller's int goes through unchanged
        // as the third argument.
        SnapshotOpenCall openCall = new SnapshotOpenCall(fileName, createIfNotFound, conflictPolicy, 3);
        return apiHelper.submit(openCall);
    }

    @Override
    public final Task open(SnapshotMetadata metadata) {
        // Opening by metadata never creates a missing snapshot, because false is always passed as
        // createIfNotFound.
        return open(metadata.getUniqueName(), false, -1);
    }

    // Resolves the conflict with the snapshot's own metadata and contents.
    @Override
    public final Task resolveConflict(String conflictId, Snapshot snapshot) {
        SnapshotMetadata metadata = snapshot.getMetadata();
        SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
        // fromMetadata seeds the change from the chosen snapshot's current metadata, so the
        // resolved snapshot keeps that metadata.
        builder.fromMetadata(metadata);
        SnapshotMetadataChange change = builder.build();
        // conflictId stays first and the chosen snapshot's id follows, matching the parameter order
        // of the four-argument overload.
        String snapshotId = metadata.getSnapshotId();
        SnapshotContents contents = snapshot.getSnapshotContents();
        ResolveConflictCall resolveCall = new ResolveConflictCall(conflictId, snapshotId, change, contents);
        return apiHelper.submit(resolveCall);
    }

    @Override
    public final Task open(SnapshotMetadata metadata, int conflictPolicy) {
        return open(metadata.getUniqueName(), false, conflictPolicy);
    }
}
