package core.live.app.stats.logger.share;

/** How a stream link was shared; the constant name is the logged event. */
public enum ShareMethod {
    link
}
