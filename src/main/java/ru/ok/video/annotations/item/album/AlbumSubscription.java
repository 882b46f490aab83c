/*
 * Parcelable list annotation tagged ALBUM_SUBSCRIPTION that holds AlbumSubscriptionData elements.
 * The no-argument constructor fixes the type tag, and the Parcel constructor hands restoration to
 * AnnotationList, which gets the element creator from getCreator.
 */
package ru.ok.video.annotations.item.album;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.video.annotations.model.AnnotationList;
import ru.ok.video.annotations.model.AnnotationType;

public class AlbumSubscription extends AnnotationList<AlbumSubscriptionData> {

    public static final Parcelable.Creator<AlbumSubscription> CREATOR = new Parcelable.Creator<AlbumSubscription>() {
        @Override
        public AlbumSubscription createFromParcel(Parcel source) {
            return new AlbumSubscription(source);
        }

        @Override
        public AlbumSubscription[] newArray(int size) {
            return new AlbumSubscription[size];
        }
    };

    public AlbumSubscription() {
        super(AnnotationType.ALBUM_SUBSCRIPTION);
    }

    protected AlbumSubscription(Parcel in) {
        super(in);
    }

    /**
     * Must return the creator of the same element type as the generic parameter, so that elements
     * read from a parcel are AlbumSubscriptionData.
     */
    @Override
    protected Parcelable.Creator<AlbumSubscriptionData> getCreator() {
        return AlbumSubscriptionData.CREATOR;
    }
}
