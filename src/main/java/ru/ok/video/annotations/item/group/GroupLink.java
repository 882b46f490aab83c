/*
 * Parcelable list annotation tagged GROUP_LINK whose elements are GroupLinkData. The Parcel
 * constructor defers to AnnotationList, and getCreator supplies the element creator used there.
 */
package ru.ok.video.annotations.item.group;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.video.annotations.model.AnnotationList;
import ru.ok.video.annotations.model.AnnotationType;

public class GroupLink extends AnnotationList<GroupLinkData> {

    public static final Parcelable.Creator<GroupLink> CREATOR = new Parcelable.Creator<GroupLink>() {
        @Override
        public GroupLink createFromParcel(Parcel source) {
            return new GroupLink(source);
        }

        @Override
        public GroupLink[] newArray(int size) {
            return new GroupLink[size];
        }
    };

    public GroupLink() {
        super(AnnotationType.GROUP_LINK);
    }

    protected GroupLink(Parcel in) {
        super(in);
    }

    /**
     * Must match the generic element type, or elements restored from a parcel would be built as
     * the wrong class.
     */
    @Override
    protected Parcelable.Creator<GroupLinkData> getCreator() {
        return GroupLinkData.CREATOR;
    }
}
