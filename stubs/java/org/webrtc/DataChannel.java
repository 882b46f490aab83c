// Stand-in for org.webrtc.DataChannel of google-webrtc (not served): the type the observer names; the app opens none.
package org.webrtc;

public class DataChannel {
}
