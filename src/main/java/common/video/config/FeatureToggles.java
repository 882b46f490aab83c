package common.video.config;

/**
 * Player feature switches shared by the player components. All off: the app turns none on.
 */
public final class FeatureToggles {
    public static final FeatureToggles INSTANCE = new FeatureToggles();

    private volatile boolean surfaceSizeLimitEnabled;

    private FeatureToggles() {
    }

    /**
     * On: quality options are limited by the largest surface size; off: by the screen area.
     */
    public boolean isSurfaceSizeLimitEnabled() {
        return surfaceSizeLimitEnabled;
    }
}
