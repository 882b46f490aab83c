/*
 * Collects promo fields through chained setters and turns them into a Promo in one call, because
 * the Promo constructor takes twenty-three arguments and is package-private. Each setter only
 * stores its value and returns the same builder, and nothing is validated. Fields that are never
 * set keep Java defaults (0, false or null), which is how banners end up with no countdown, logo
 * or redactors.
 */
package ru.ok.streamer.ui.movies.promo.model;

import java.util.List;

/**
 * build() reads the current values without clearing them. Calling it again makes another Promo
 * with the same values and the same list and targeting references.
 */
public class PromoBuilder {

    private long startTime;
    private long duration;
    private long countdown;
    private int type;
    private String tag;
    private String videoEffect;
    private String audioEffect;
    private boolean disableVideoFilters;
    private boolean disableMasks;
    private boolean disableKaraoke;
    private LocalizedText image;
    private LocalizedText text;
    private LocalizedText countdownText;
    private LocalizedText link;
    private LocalizedText linkHeaderText;
    private LocalizedText countdownImage;
    private LocalizedText buttonText;
    private LocalizedText liveMessageText;
    private LocalizedText liveFinishMessageText;
    private LocalizedText createStreamText;
    private String logoUrl;
    /**
     * Held by reference and handed to Promo unchanged, so changing the list after build() also
     * changes the built promo.
     */
    private List<PromoRedactor> redactors;
    /**
     * Null leaves the promo untargeted.
     */
    private PromoTargeting targeting;

    public PromoBuilder setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public PromoBuilder setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Left at 0 for banners, which makes Promo.getCountdownStart equal the start time.
     */
    public PromoBuilder setCountdown(long countdown) {
        this.countdown = countdown;
        return this;
    }

    /**
     * PromoParser uses 0 for banners and 1 for live events; any int is accepted here.
     */
    public PromoBuilder setType(int type) {
        this.type = type;
        return this;
    }

    public PromoBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public PromoBuilder setVideoEffect(String videoEffect) {
        this.videoEffect = videoEffect;
        return this;
    }

    public PromoBuilder setAudioEffect(String audioEffect) {
        this.audioEffect = audioEffect;
        return this;
    }

    public PromoBuilder setImage(LocalizedText image) {
        this.image = image;
        return this;
    }

    public PromoBuilder setText(LocalizedText text) {
        this.text = text;
        return this;
    }

    public PromoBuilder setLink(LocalizedText link) {
        this.link = link;
        return this;
    }

    public PromoBuilder setLinkHeaderText(LocalizedText linkHeaderText) {
        this.linkHeaderText = linkHeaderText;
        return this;
    }

    public PromoBuilder setCountdownText(LocalizedText countdownText) {
        this.countdownText = countdownText;
        return this;
    }

    public PromoBuilder setButtonText(LocalizedText buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    public PromoBuilder setLiveMessageText(LocalizedText liveMessageText) {
        this.liveMessageText = liveMessageText;
        return this;
    }

    public PromoBuilder setLiveFinishMessageText(LocalizedText liveFinishMessageText) {
        this.liveFinishMessageText = liveFinishMessageText;
        return this;
    }

    public PromoBuilder setCreateStreamText(LocalizedText createStreamText) {
        this.createStreamText = createStreamText;
        return this;
    }

    public PromoBuilder setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
        return this;
    }

    public PromoBuilder setRedactors(List<PromoRedactor> redactors) {
        this.redactors = redactors;
        return this;
    }

    public PromoBuilder setCountdownImage(LocalizedText countdownImage) {
        this.countdownImage = countdownImage;
        return this;
    }

    public PromoBuilder setTargeting(PromoTargeting targeting) {
        this.targeting = targeting;
        return this;
    }

    public PromoBuilder setDisableVideoFilters(boolean disableVideoFilters) {
        this.disableVideoFilters = disableVideoFilters;
        return this;
    }

    public PromoBuilder setDisableMasks(boolean disableMasks) {
        this.disableMasks = disableMasks;
        return this;
    }

    public PromoBuilder setDisableKaraoke(boolean disableKaraoke) {
        this.disableKaraoke = disableKaraoke;
        return this;
    }

    /**
     * Arguments must follow the Promo constructor's order exactly. Many neighbouring parameters
     * share the LocalizedText type, so swapping two of them still compiles but mislabels the
     * texts.
     */
    public Promo build() {
        return new Promo(startTime, duration, countdown, type, tag, videoEffect, audioEffect,
                image, text, link, linkHeaderText, countdownText, countdownImage, buttonText,
                liveMessageText, liveFinishMessageText, createStreamText, logoUrl, redactors, targeting,
                disableVideoFilters, disableMasks, disableKaraoke);
    }
}
