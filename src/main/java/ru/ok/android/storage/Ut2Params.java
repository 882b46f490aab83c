/*
 * Push setup settings, which Ut2Controller.sendClientParams reads when the config enables push.
 */
package ru.ok.android.storage;

import ru.ok.android.util.function.Consumer;

public class Ut2Params {
    public String applicationKey;
    public Consumer<byte[]> payloadConsumer;
    public String userAgent;
    public String subscriptionArgs;
}
