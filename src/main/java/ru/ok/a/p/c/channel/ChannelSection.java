/*
 * Names the catalog sections that ChannelsCatalogRequest can ask for. Each value string equals its
 * constant's name and is sent as the CATALOG parameter.
 */
package ru.ok.a.p.c.channel;

public enum ChannelSection {
    TOP("TOP"), TOP_ODKL("TOP_ODKL"), RECOMMENDATION("RECOMMENDATION"), RECOMMENDATION_ODKL("RECOMMENDATION_ODKL"), SMART_TV("SMART_TV"), LIVE_OWNERS("LIVE_OWNERS"), LIVE_RECOM("LIVE_RECOM");
    private final String value;

    ChannelSection(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
