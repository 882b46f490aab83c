/*
 * A parcelable point of interest with an id, name, category, address, distance, coordinates and
 * osm flag, filled in field by field through its Builder. Equality and hash depend only on the id.
 * writeToParcel and the private constructor share one fixed field order, and nested objects are
 * restored with each class's own loader.
 */
package ru.ok.places.place;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Place implements Parcelable {

	public final String id;
	public String name;
	public Category category;
	public Address address;
	public int distance;
	public Coordinates coordinates;

	public boolean osm;

	public Place(String id) {
		this.id = id;
	}

	public Place(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeParcelable(category, flags);
		dest.writeParcelable(address, flags);
		dest.writeInt(distance);
		dest.writeParcelable(coordinates, flags);
		// The boolean is stored as an int, 1 for true and 0 for false.
		dest.writeInt(osm ? 1 : 0);
	}

	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
		public Place createFromParcel(Parcel in) {
			return new Place(in);
		}
		public Place[] newArray(int size) {
			return new Place[size];
		}
	};

	private Place(Parcel in) {
		id = in.readString();
		name = in.readString();
		// Fields are read in exactly the order writeToParcel writes them, and nested objects that
		// were null come back as null.
		category = in.readParcelable(Category.class.getClassLoader());
		address = in.readParcelable(Address.class.getClassLoader());
		distance = in.readInt();
		coordinates = in.readParcelable(Coordinates.class.getClassLoader());
		osm = in.readInt() == 1;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Place && TextUtils.equals(id, ((Place) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * The Builder mutates one Place created from the id, so build returns that same instance each
	 * time and later setter calls still change it.
	 */
	public static class Builder {
		private final Place place;

		public Builder(String id) {
			this.place = new Place(id);
		}

		public Builder setName(String name) {
			place.name = name;
			return this;
		}

		public Builder setCategory(Category category) {
			place.category = category;
			return this;
		}

		public Builder setCoordinates(Coordinates coordinates) {
			place.coordinates = coordinates;
			return this;
		}

		public Builder setAddress(Address address) {
			place.address = address;
			return this;
		}

		public Builder setDistance(int distance) {
			place.distance = distance;
			return this;
		}

		public Builder setOsm(boolean osm) {
			place.osm = osm;
			return this;
		}

		public Place build() {
			return place;
		}
	}
}
