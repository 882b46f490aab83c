package ru.ok.streamer.ui.web;

/**
 * A cookie to put into the web view's store for one url: name=value, no other attributes.
 */
public class Cookie {
    private final String url;
    private final String name;
    private final String value;

    public Cookie(String url, String name, String value) {
        this.url = url;
        this.name = name;
        this.value = value;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
