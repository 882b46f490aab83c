/*
 * Common accessors for name, photo URL, id and photos, implemented by SimpleUser and User.
 */
package ru.ok.model;

import java.util.List;

public interface Profile {
    String getName();

    String getPhotoUrl();

    String getId();

    List<PhotoInfo> getPhotos();
}
