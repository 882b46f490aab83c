package ru.ok.video.geo.collection;

import java.io.Serializable;

/**
 * A camera mask or filter the server offers: id, title, preview image and the url of its config.
 */
public class ServerFilterItem implements Serializable {
    private final String id;
    private final String title;
    private final String preview;
    private final String url;

    public ServerFilterItem(String id, String title, String preview, String url) {
        this.id = id;
        this.title = title;
        this.preview = preview;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPreview() {
        return preview;
    }

    public String getUrl() {
        return url;
    }
}
