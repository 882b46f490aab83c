package one.transport.core;

/**
 * Keeps two switches that change at runtime, both on by default, and updates them from key/value
 * events for the keys that subscribe registers.
 */
public class TransportFlags implements Listener<String> {

    // dynamically updated flags
    public volatile boolean enabled = true;
    public volatile boolean useFallback = true;

    @Override
    public void onValue(String key, String value) {
        if ("enabled".equals(key)) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
            // null included, turns the flag off. Unknown keys are ignored.
            this.enabled = Boolean.parseBoolean(value);
        } else if ("flag.use-fallback".equals(key)) {
            this.useFallback = Boolean.parseBoolean(value);
        }
    }

    public void subscribe(Transport engine) {
        engine.subscribe("enabled", this);
        engine.subscribe("flag.use-fallback", this);
    }
}
