/*
 * Holds the settings the API layer runs with and publishes them through one static instance that
 * other code reads directly. For example, PaymentApiRequest reads its reporter before throwing on
 * a malformed POST parameter. Every field is final and set only by the constructor, so a config is
 * fixed once built.
 */
package ok.android.api;

import android.content.Context;

import ru.ok.android.util.function.Supplier;
import ru.ok.android.http.HttpStack;
import ru.ok.android.onelog.OneLogger;

public class ApiConfig {
    /**
     * Volatile, so a config assigned on one thread is seen by readers on others. It must be
     * assigned before any code reads its fields.
     */
    public static volatile ApiConfig instance;

    public final int version;

    public final boolean debug;

    public final Context context;

    public final HttpStack transport;

    public final Supplier<HttpStack> httpStackSupplier;

    public final Runnable logoutCallback;

    public final ErrorReporter reporter;

    public final OneLogger logger;

    public ApiConfig(int version, boolean debug, Context context, HttpStack transport, Supplier<HttpStack> httpStackSupplier,
                     Runnable logoutCallback, ErrorReporter reporter, OneLogger logger) {
        this.version = version;
        this.debug = debug;
        this.context = context;
        this.transport = transport;
        this.httpStackSupplier = httpStackSupplier;
        this.logoutCallback = logoutCallback;
        this.reporter = reporter;
        this.logger = logger;
    }

    public interface ErrorReporter {
        void report(Throwable throwable);
    }
}
