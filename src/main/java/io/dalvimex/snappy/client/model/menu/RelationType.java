/*
 * Kinds of product relation, passed between Android components as a Parcel holding the constant's
 * ordinal.
 */
package io.dalvimex.snappy.client.model.menu;

import android.os.Parcel;
import android.os.Parcelable;

public enum RelationType implements Parcelable{
    
	Contains, 
	Scope,
	Requires;
	
    public static final Parcelable.Creator<RelationType> CREATOR = new Parcelable.Creator<RelationType>() {
        // Reads back by ordinal, so reordering or inserting constants changes what stored parcels
        // decode to.
        public RelationType createFromParcel(final Parcel in) { return RelationType.values()[in.readInt()]; }
        public RelationType[] newArray(final int size) { return new RelationType[size]; }
    };
    
    @Override
	public int describeContents() {
		return 0;
	}
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(this.ordinal());
    }
}
