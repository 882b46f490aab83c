/*
 * Holds a place's postal address and passes it between Android components as a Parcelable.
 * writeToParcel writes the six string fields in a fixed order, and the private Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package ru.ok.places.place;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Postal address of a place; parsers fill the fields they find, the rest stay null.
 */
public class Address implements Parcelable {

	public String name;
	public String country;
	public String countryIso;
	public String city;
	public String street;
	public String houseNumber;

	public Address() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(country);
		dest.writeString(countryIso);
		dest.writeString(city);
		dest.writeString(street);
		dest.writeString(houseNumber);
	}

	public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
		public Address createFromParcel(Parcel in) {
			return new Address(in);
		}
		public Address[] newArray(int size) {
			return new Address[size];
		}
	};

	/**
	 * Reads in exactly the order writeToParcel writes, so a field added or moved on only one side
	 * would shift every later value.
	 */
	private Address(Parcel in) {
		name = in.readString();
		country = in.readString();
		countryIso = in.readString();
		city = in.readString();
		street = in.readString();
		houseNumber = in.readString();
	}

	@Override
	public String toString() {
		return "Address{" + country + ", " + city + ", " + street + " " + houseNumber + '}';
	}
}
