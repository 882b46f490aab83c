package one.transport.util;

/**
 * Stateless singleton value that can not be created elsewhere.
 */
public final class Unit {

    /**
     * No other instance can exist, so identity comparison is enough.
     */
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }
}
