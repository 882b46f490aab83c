/*
 * Holds a push login token and application key, which are changed only through with-methods that
 * return a modified copy and leave the receiver as it was.
 */
package one.transport.push;

public class Credentials {
    String token;
    String applicationKey;

    public Credentials withToken(String token) {
        Credentials copy = new Credentials(this);
        copy.token = token;
        return copy;
    }

    public Credentials withApplicationKey(String applicationKey) {
        Credentials copy = new Credentials(this);
        copy.applicationKey = applicationKey;
        return copy;
    }

    private Credentials(Credentials other) {
        token = other.token;
        applicationKey = other.applicationKey;
    }

    public Credentials() {

    }
}
