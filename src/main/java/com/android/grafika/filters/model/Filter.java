package com.android.grafika.filters.model;

import java.io.File;

/**
 * One camera filter or mask: a bundled one has its scene in raw resources (sceneRes) and no
 * file; a server one keeps its title and preview url and is downloaded into file.
 */
public class Filter {
    private static final Filter ORIGINAL = new Filter("", 0, null, 0, null, 0, null);

    public final String id;
    public final int titleRes;
    public final String title;
    public final int previewRes;
    public final String previewUrl;
    public final int sceneRes;
    public final File file;

    public Filter(String id, int titleRes, String title, int previewRes, String previewUrl, int sceneRes, File file) {
        if (id == null) {
            throw new IllegalArgumentException("filter id is null");
        }
        this.id = id;
        this.titleRes = titleRes;
        this.title = title;
        this.previewRes = previewRes;
        this.previewUrl = previewUrl;
        this.sceneRes = sceneRes;
        this.file = file;
    }

    /** The "no filter" entry put first in every list. */
    public static Filter original() {
        return ORIGINAL;
    }

    /** True when nothing has to be downloaded before the filter can be applied. */
    public boolean isAvailable() {
        return file == null;
    }

    @Override
    public String toString() {
        return "Filter{" + id + "}";
    }
}
