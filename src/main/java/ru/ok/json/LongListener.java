/*
 * Callback that receives one long value, named time, through accept.
 */
package ru.ok.json;

public interface LongListener {
    void accept(long time);
}
