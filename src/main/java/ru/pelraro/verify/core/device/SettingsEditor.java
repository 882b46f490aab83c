package ru.pelraro.verify.core.device;

/**
 * Key-value store for settings. commit may write later while commitSync writes on the calling
 * thread. The put and remove methods return the editor so calls chain into a final commit. Integer
 * and long getters return defValue when the key is absent.
 */
public interface SettingsEditor {

    /**
     * Get value.
     *
     * @param key property's key
     * @return property value
     */
    String getValue(String key);

    /**
     * Get integer value.
     *
     * @param key property's key
     * @param defValue default value
     * @return integer value
     */
    Integer getIntegerValue(String key, Integer defValue);

    /**
     * Get long value.
     *
     * @param key property's key
     * @param defValue default value
     * @return long value
     */
    Long getLongValue(String key, Long defValue);

    /**
     * Put string value.
     *
     * @param key associated key
     * @param value string value
     * @return settings editor
     */
    SettingsEditor putValue(String key, String value);

    /**
     * Put integer value.
     *
     * @param key associated key
     * @param value integer value
     * @return settings editor
     */
    SettingsEditor putValue(String key, int value);

    /**
     * Put long value.
     *
     * @param key associated key
     * @param value long value
     * @return settings editor
     */
    SettingsEditor putValue(String key, long value);

    /**
     * Remove value.
     *
     * @param key associated key
     * @return settings editor
     */
    SettingsEditor removeValue(String key);

    /**
     * Commit changes.
     */
    void commit();

    /**
     * Commit in current thread.
     */
    void commitSync();
}
