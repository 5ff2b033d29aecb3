/*
 * Parcelable result holding a result code, a request code and an extras bundle. It is written as
 * one framed object with numbered fields 1 to 3, and read back through the shared IndexedCreator
 * built with index 3.
 */
package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import creator.IndexedCreator;
import safeparcel.ParcelableBase;
import util.ParcelWriter;

public final class ResultParcel extends ParcelableBase {

    @NonNull
    public static final Parcelable.Creator<ResultParcel> CREATOR = new IndexedCreator(3);

    public final int resultCode;

    public final int requestCode;

    public final Bundle extras;

    public ResultParcel(int resultCode, int requestCode, Bundle extras) {
        this.resultCode = resultCode;
        this.requestCode = requestCode;
        this.extras = extras;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // beginObject returns a marker that must be handed to finishObject once every field is
        // written, so the object is closed around fields 1 to 3.
        int n = ParcelWriter.beginObject(20293, dest);
        // Each int field gets a header with its field number and a size of 4 bytes before the raw
        // value.
        ParcelWriter.writeHeader(dest, 1, 4);
        dest.writeInt(this.resultCode);
        ParcelWriter.writeHeader(dest, 2, 4);
        dest.writeInt(this.requestCode);
        ParcelWriter.writeBundle(3, this.extras, dest);
        ParcelWriter.finishObject(n, dest);
    }
}
