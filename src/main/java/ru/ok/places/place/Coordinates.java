/*
 * An immutable longitude and latitude pair that can be passed through a Parcel.
 */
package ru.ok.places.place;

import android.os.Parcel;
import android.os.Parcelable;

public class Coordinates implements Parcelable {

	public final double longitude, latitude;

	/**
	 * Longitude comes before latitude, the reverse of the common lat/lng order, so arguments must
	 * be passed in this order.
	 */
	public Coordinates(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(longitude);
		dest.writeDouble(latitude);
	}

	public static final Parcelable.Creator<Coordinates> CREATOR = new Parcelable.Creator<Coordinates>() {
		public Coordinates createFromParcel(Parcel in) {
			return new Coordinates(in);
		}
		public Coordinates[] newArray(int size) {
			return new Coordinates[size];
		}
	};

	/**
	 * Reads the two doubles in the order writeToParcel writes them.
	 */
	private Coordinates(Parcel in) {
		longitude = in.readDouble();
		latitude = in.readDouble();
	}
}
