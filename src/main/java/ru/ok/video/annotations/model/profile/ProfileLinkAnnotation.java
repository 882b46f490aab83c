/*
 * Declares the list annotation holding ProfileLinkItem entries under the PROFILE_LINK type;
 * getCreator hands ProfileLinkItem.CREATOR to the superclass for the entries, and CREATOR rebuilds
 * the whole annotation from a Parcel through two named helpers.
 */
package ru.ok.video.annotations.model.profile;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.video.annotations.model.AnnotationList;
import ru.ok.video.annotations.model.AnnotationType;

public class ProfileLinkAnnotation extends AnnotationList<ProfileLinkItem> {
    /**
     * The type is fixed to PROFILE_LINK by the superclass constructor; entries are not set here.
     */
    public ProfileLinkAnnotation() {
        super(AnnotationType.PROFILE_LINK);
    }

    /**
     * Reached only through CREATOR; the AnnotationList constructor consumes the parcel.
     */
    protected ProfileLinkAnnotation(Parcel in) {
        super(in);
    }

    @Override
    protected Parcelable.Creator<ProfileLinkItem> getCreator() {
        return ProfileLinkItem.CREATOR;
    }


    public static final Parcelable.Creator<ProfileLinkAnnotation> CREATOR = new Parcelable.Creator<ProfileLinkAnnotation>() {
        public ProfileLinkAnnotation readProfileLinkAnnotation(final Parcel in) {
            return new ProfileLinkAnnotation(in);
        }

        public ProfileLinkAnnotation[] createProfileLinkAnnotationArray(final int size) {
            return new ProfileLinkAnnotation[size];
        }

        @Override
        public ProfileLinkAnnotation createFromParcel(final Parcel source) {
            return readProfileLinkAnnotation(source);
        }

        @Override
        public ProfileLinkAnnotation[] newArray(final int size) {
            return createProfileLinkAnnotationArray(size);
        }
    };
}
