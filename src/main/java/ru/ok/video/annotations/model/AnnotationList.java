/*
 * Annotation holding an ordered list of parcelable items, which are written after the base fields
 * as a typed list and read back with the item creator that the subclass supplies.
 */
package ru.ok.video.annotations.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public abstract class AnnotationList<ItemType extends Parcelable> extends Annotation implements Parcelable {

    protected final List<ItemType> items = new ArrayList<>();

    public void addItem(ItemType group) {
        items.add(group);
    }

    public List<ItemType> getItems() {
        return items;
    }

    @Override
    public int describeContents() {
        int result = super.describeContents();
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(items);
    }

    protected AnnotationList(AnnotationType type) {
        super(type);
    }

    protected AnnotationList(Parcel in) {
        super(in);
        // getCreator runs before the subclass constructor body, so it must not depend on subclass
        // fields.
        in.readTypedList(items, getCreator());
    }

    protected abstract Parcelable.Creator<ItemType> getCreator();

}
