/*
 * States a server can report. fromName matches the exact constant name and returns null for
 * anything else, including null.
 */
package one.transport.balancer;

public enum ServerStatus {
    starting, running, @Deprecated suspended, stopping, stopped, error;

    public static ServerStatus fromName(String s) {
        for (ServerStatus status : values()) {
            if (status.toString().equals(s)) {
                return status;
            }
        }
        return null;
    }
}
