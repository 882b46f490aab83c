/*
 * A parcelable node in a category tree, identified by its id, that owns a list of child categories
 * added one at a time.
 */
package ru.ok.places.place;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Category implements Parcelable {

	private final String id;
	public String parentId;
	public String name;
	private final List<Category> subcategories = new ArrayList<>();

	public Category(String id) {
		this.id = id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(parentId);
		dest.writeString(name);
		dest.writeTypedList(subcategories);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};

	/**
	 * Fields are read in the order writeToParcel writes them, and subcategories are restored
	 * recursively through CREATOR. Changing either order corrupts restored objects.
	 */
	private Category(Parcel in) {
		id = in.readString();
		parentId = in.readString();
		name = in.readString();
		in.readTypedList(subcategories, Category.CREATOR);
	}

	public String getId() {
		return id;
	}

	public void addSubcategory(Category subcategory) {
		subcategories.add(subcategory);
	}

	/**
	 * Equality uses only the id, so same-id categories with different names or children are equal;
	 * two null ids are also equal.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Category && TextUtils.equals(id, ((Category) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
