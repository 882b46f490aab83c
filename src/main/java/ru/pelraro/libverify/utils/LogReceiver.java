// Written here in place of a missing part of the phone verification library (ru.pelraro.libverify: not served, and
// only pieces of it are in the tree): its log receiver.
package ru.pelraro.libverify.utils;

/**
 * Receives the verification library's log lines.
 */
public interface LogReceiver {

    void v(String tag, String message);

    void v(String tag, String message, Throwable error);

    void e(String tag, String message);

    void e(String tag, String message, Throwable error);

    void d(String tag, String message);

    void d(String tag, String message, Throwable error);
}
