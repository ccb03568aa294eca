/*
 * Lazily builds a shared holder whose cached thread pool starts threads on demand and reuses idle
 * ones.
 */
package app.threads.try_;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHolder {
    public static ExecutorHolder instance;
    public final ExecutorService executor;

    public ExecutorHolder() {
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Synchronized so that concurrent first calls run the null check and creation one at a time
     * and build only one pool.
     */
    public static synchronized ExecutorHolder getInstance() {
        if (instance == null) {
            instance = new ExecutorHolder();
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
