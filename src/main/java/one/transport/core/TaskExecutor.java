/*
 * Declares nothing beyond the execute it inherits from Executor.
 */
package one.transport.core;

import java.util.concurrent.Executor;

public interface TaskExecutor extends Executor {
}
