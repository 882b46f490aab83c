/*
 * Which way a page request extends the list; INITIAL requests carry no anchor.
 */
package ru.ok.streamer.paging;

public enum  LoadDirection {
    FORWARD,
    BACKWARD,
    INITIAL
}
