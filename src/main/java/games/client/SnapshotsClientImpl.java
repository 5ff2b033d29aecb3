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

    public SnapshotsClientImpl(ApiHelper apihelper) {
        this.apiHelper = apihelper;
    }

    @Override
    public final Task delete(SnapshotMetadata snapshotmetadata) {
        DeleteSnapshotCall deleteCall = new DeleteSnapshotCall(snapshotmetadata);
        return apiHelper.submit(deleteCall);
    }

    @Override
    public final Task getSelectSnapshotIntent(String s, boolean flag, boolean flag1, int i) {
        SelectSnapshotIntentCall selectCall = new SelectSnapshotIntentCall(s, flag, flag1, i);
        return apiHelper.submit(selectCall);
    }

    @Override
    public final Task open(String s, boolean flag) {
        // Supplies -1 for the int argument, the same default the single-argument metadata overload
        // uses.
        return open(s, flag, -1);
    }

    @Override
    public final Task resolveConflict(String s, String s1, SnapshotMetadataChange snapshotmetadatachange, SnapshotContents snapshotcontents) {
        ResolveConflictCall resolveCall = new ResolveConflictCall(s, s1, snapshotmetadatachange, snapshotcontents);
        return apiHelper.submit(resolveCall);
    }

    @Override
    public final Task commitAndClose(Snapshot snapshot, SnapshotMetadataChange snapshotmetadatachange) {
        CommitSnapshotCall commitCall = new CommitSnapshotCall(snapshot, snapshotmetadatachange);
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
    public final Task load(boolean flag) {
        return apiHelper.submit(new com.google.android.gms.internal.play_billing.a_2(flag, 12));
    }

    @Override
    public final Task open(String s, boolean flag, int i) {
        // The trailing 3 is a fixed constructor argument; the caller's int goes through unchanged
        // as the third argument.
        SnapshotOpenCall openCall = new SnapshotOpenCall(s, flag, i, 3);
        return apiHelper.submit(openCall);
    }

    @Override
    public final Task open(SnapshotMetadata snapshotmetadata) {
        // Opening by metadata never creates a missing snapshot, because false is always passed as
        // createIfNotFound.
        return open(snapshotmetadata.getUniqueName(), false, -1);
    }

    // Resolves the conflict with the snapshot's own metadata and contents.
    @Override
    public final Task resolveConflict(String s, Snapshot snapshot) {
        SnapshotMetadata snapshotmetadata = snapshot.getMetadata();
        SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
        // fromMetadata seeds the change from the chosen snapshot's current metadata, so the
        // resolved snapshot keeps that metadata.
        builder.fromMetadata(snapshotmetadata);
        SnapshotMetadataChange change = builder.build();
        // s stays the conflict id and s1 is the chosen snapshot's id, matching the parameter order
        // of the four-argument overload.
        String s1 = snapshotmetadata.getSnapshotId();
        SnapshotContents contents = snapshot.getSnapshotContents();
        ResolveConflictCall resolveCall = new ResolveConflictCall(s, s1, change, contents);
        return apiHelper.submit(resolveCall);
    }

    @Override
    public final Task open(SnapshotMetadata snapshotmetadata, int i) {
        return open(snapshotmetadata.getUniqueName(), false, i);
    }
}
