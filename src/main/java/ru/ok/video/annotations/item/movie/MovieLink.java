/*
 * Parcelable list annotation tagged MOVIE_LINK that holds MovieLinkData elements. Restoration from
 * a Parcel goes through AnnotationList, with getCreator naming the element creator.
 */
package ru.ok.video.annotations.item.movie;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.video.annotations.model.AnnotationList;
import ru.ok.video.annotations.model.AnnotationType;

public class MovieLink extends AnnotationList<MovieLinkData> {

    public static final Parcelable.Creator<MovieLink> CREATOR = new Parcelable.Creator<MovieLink>() {
        @Override
        public MovieLink createFromParcel(Parcel source) {
            return new MovieLink(source);
        }

        @Override
        public MovieLink[] newArray(int size) {
            return new MovieLink[size];
        }
    };

    public MovieLink() {
        super(AnnotationType.MOVIE_LINK);
    }

    protected MovieLink(Parcel in) {
        super(in);
    }

    /**
     * The creator returned here must produce the declared element type.
     */
    @Override
    protected Parcelable.Creator<MovieLinkData> getCreator() {
        return MovieLinkData.CREATOR;
    }
}
