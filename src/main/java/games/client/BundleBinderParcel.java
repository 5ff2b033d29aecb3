/*
 * Carries a Bundle and an IBinder as a Parcelable, written as field 1 and field 2 inside one
 * header block. The second constructor takes both values from an i1_2 source.
 */
package games.client;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import creator.IndexedCreator;
import parcel.ParcelableBase;
import writer.ParcelWriter;

public final class BundleBinderParcel extends ParcelableBase {
  public static final Parcelable.Creator<BundleBinderParcel> CREATOR = new IndexedCreator(20);
  public final Bundle extras;
  public final IBinder binder;

  public BundleBinderParcel(Bundle extras, IBinder binder) {
    this.extras = extras;
    this.binder = binder;
  }

  public BundleBinderParcel(com.google.android.gms.internal.ads.i1_2 source) {
    this.extras = source.a();
    this.binder = (IBinder) source.g;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // The value returned by beginHeader must go back to finishHeader after both fields, so any new
    // field write belongs between these two calls.
    int header = ParcelWriter.beginHeader(20293, parcel);
    ParcelWriter.writeBundle(1, extras, parcel);
    ParcelWriter.writeBinder(parcel, 2, binder);
    ParcelWriter.finishHeader(header, parcel);
  }
}
