/*
 * Holds a city's id, name and parent name; toString prefixes a non-empty parent, for example
 * "Region, Town".
 */
package ru.ok.places.city;

import android.text.TextUtils;

public class City {

	public final String id;
	public final String name;
	public final String parent;

	public City(String id, String name, String parent) {
		this.id = id;
		this.name = name;
		this.parent = parent;
	}

	@Override
	public String toString() {
		if (!TextUtils.isEmpty(parent)) {
			return parent + ", " + name;
		}
		return name;
	}
}
