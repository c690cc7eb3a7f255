/*
 * Runs batches of Runnables on a fixed thread pool and blocks until every task has finished. Each
 * createBatch call builds a separate runner with its own pool of daemon threads, one per available
 * processor. runAll can be called repeatedly until shutdown; after shutdown the executor field is
 * null.
 */
package com.syvoto.ylafc.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

class ThreadPoolProvider extends TaskRunner {
    @Override
    public TaskRunner2 createBatch()
    {
        return new ThreadPoolRunner();
    }

    private static final class ThreadPoolRunner implements TaskRunner2 {
        private ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new DaemonThreadFactory());

        static class DaemonThreadFactory implements ThreadFactory {
            private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = defaultFactory.newThread(r);
                // Daemon threads do not keep the JVM alive when a runner is never shut down.
                thread.setDaemon(true);
                return thread;
            }
        }

        @Override
        public final <T extends Runnable> void runAll(List<T> runnables) {
            List<FutureTask<Boolean>> list = new ArrayList<>();

            for (Runnable task : runnables) {
                FutureTask<Boolean> ft = new FutureTask<Boolean>(task, Boolean.TRUE);

                list.add(ft);
                executor.execute(ft);
            }

            // Waits on the tasks in submission order. The first failure found this way is rethrown
            // wrapped in RuntimeException, and later tasks are then not waited for.
            for (var future : list) {
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public final void shutdown() {
            // Shut down the executor
            executor.shutdown();
            executor = null;
        }
    }
}
