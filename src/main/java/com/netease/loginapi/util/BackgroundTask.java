/*
 * Runs subclass work on a shared thread pool and delivers lifecycle callbacks through one handler
 * bound to the main looper. executeOnExecutor moves a PENDING task to RUNNING, arranges
 * onPreExecute on the main thread and submits the task's future. The worker then calls
 * doInBackground on a pool thread and posts the result, and finish picks onPostExecute or
 * onCancelled before marking the task FINISHED. Both executors feed the same ThreadPoolExecutor:
 * the direct one in arrival order, SerialExecutor newest first. The pool, its queue, the
 * executors, the handler and the default executor are static and shared by every task.
 */
package com.netease.loginapi.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundTask {
    private static final String LOG_TAG = "AsyncTask";
    private final static int CORE_POOL_SIZE = 3;
    private final static int MAXIMUM_POOL_SIZE = 128;
    private final static int KEEP_ALIVE_SECONDS = 1;
    private static final ThreadFactory THREAD_FACTORY = new TaskThreadFactory();
    private static final BlockingQueue POOL_WORK_QUEUE = new LinkedBlockingQueue(10);

    /**
     * With a ThreadPoolExecutor, threads beyond the 3 core ones are created only once the 10-slot
     * queue is full. A submission that finds 128 busy threads and a full queue is rejected with
     * RejectedExecutionException.
     */
    public static final Executor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY);

    public static final SerialExecutor serialExecutor = new SerialExecutor();
    public static final Executor directExecutor = new DirectSerialExecutor();

    private static final int MESSAGE_POST_RESULT = 1;
    private static final int MESSAGE_POST_PROGRESS = 2;
    private static final int MESSAGE_START = 4;

    /**
     * Messages posted from any thread are dispatched on the main thread, first to the
     * InternalCallback.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper(), new InternalCallback());

    private static volatile Executor defaultExecutor = directExecutor;

    private final TaskCallable worker;
    private final TaskFuture future;
    private volatile Status status = Status.PENDING;

    /**
     * Set by the worker as soon as call() starts, before doInBackground runs.
     */
    final AtomicBoolean taskInvoked = new AtomicBoolean();

    /**
     * Only drops work that has not started. A dropped task never posts a result, so its status
     * stays RUNNING. The next task handed to the default executor starts at once, and the serial
     * executor goes on with its next task.
     */
    public static void cancelPending() {
        DirectSerialExecutor executor = (DirectSerialExecutor) directExecutor;
        synchronized (executor) {
            executor.tasks.clear();
            // remove returns true only while the active entry still sits unclaimed in the pool
            // queue; if a thread already took it, active is left as is.
            if (POOL_WORK_QUEUE.remove(executor.active)) {
                executor.active = null;
            }
            // Checked before the clear below, which would otherwise discard the entry with no way
            // to tell whether it had been waiting.
            boolean serialDropped = POOL_WORK_QUEUE.remove(serialExecutor.active);
            POOL_WORK_QUEUE.clear();
            if (serialDropped) {
                serialExecutor.scheduleNext();
            }
        }
    }

    /**
     * Any static call runs class initialization, which builds the pool, the executors and the
     * main-looper handler; the returned looper is discarded.
     */
    public static void ensureMainLooper() {
        mainHandler.getLooper();
    }

    public static void setDefaultExecutor(final Executor exec) {
        defaultExecutor = exec;
    }

    /**
     * Posts only while taskInvoked is false, that is when the worker's call() never began; once it
     * has begun, the worker posts its own result.
     */
    void postResultIfNotCancelled(final Object result) {
        if (!taskInvoked.get())
            postResult(result);
    }

    public BackgroundTask() {
        worker = new TaskWorker(this);

        future = new WorkerFuture(this, worker);

        future.setTask(this);
    }

    /**
     * The result becomes the single element of the message data, read back as data[0]; returning
     * it makes it the future's value too.
     */
    final Object postResult(Object result) {
        mainHandler.obtainMessage(MESSAGE_POST_RESULT, new TaskMessage(this, result)).sendToTarget();
        return result;
    }

    public final Status getStatus() {
        return this.status;
    }

    public abstract Object doInBackground(Object... params);

    protected void onPreExecute() {
    }

    public void onPostExecute(Object obj) {
    }

    protected void onProgressUpdate(Object... objs) {
    }

    protected void onCancelled(Object obj) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return future.isCancelled();
    }

    public final boolean cancel(boolean interrupt) {
        return future.cancel(interrupt);
    }

    public final Object get()
            throws InterruptedException, ExecutionException {
        return future.get();
    }

    public final Object getWithTimeout(long timeout, TimeUnit timeoutUnit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, timeoutUnit);
    }

    public final BackgroundTask execute(Object... params) {
        return executeOnExecutor(defaultExecutor, params);
    }

    public final BackgroundTask executeOnExecutor(Executor exec, Object... params) {
        // Only a PENDING task continues, so each task runs at most once.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
            }
        }

        status = Status.RUNNING;

        // Inline only on the main thread. From any other thread a START message is posted, so
        // onPreExecute may run after the work has been submitted.
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            onPreExecute();
        } else {
            mainHandler.obtainMessage(MESSAGE_START, new TaskMessage(this, new Integer[]{0})).sendToTarget();
        }

        // Stored before submission because the worker reads params when call() runs on a pool
        // thread.
        this.worker.params = params;
        exec.execute(future);

        return this;
    }

    /**
     * A plain runnable is not a TaskFuture, so SerialExecutor's overflow trimming never evicts it.
     */
    public static void execute(Runnable runnable) {
        defaultExecutor.execute(runnable);
    }

    /**
     * The values array itself becomes the message data handed to onProgressUpdate.
     */
    protected final void publishProgress(Object... values) {
        if (!isCancelled()) {
            mainHandler.obtainMessage(MESSAGE_POST_PROGRESS, new TaskMessage(this, values)).sendToTarget();
        }
    }

    /**
     * FINISHED is set only after the callback returns, so getStatus reports RUNNING inside
     * onPostExecute or onCancelled.
     */
    final void finish(Object result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }

        status = Status.FINISHED;
    }

    abstract static class TaskCallable implements Callable {

        Object[] params;
    }

    /**
     * Keeps entries in arrival order; execute starts one only when active is null.
     */
    static class DirectSerialExecutor implements Executor {

        final ArrayDeque tasks = new ArrayDeque();
        Runnable active;

        private DirectSerialExecutor() {
        }

        @Override
        public synchronized void execute(final Runnable r) {
            tasks.offer(new DirectSerialRunnable(this, r));
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // Takes the oldest entry; an empty queue leaves active null, so the next execute
            // starts at once.
            if ((active = (Runnable) tasks.poll()) != null) {
                BackgroundTask.threadPoolExecutor.execute(active);
            }

        }
    }

    /**
     * RESULT goes to finish with the single result, PROGRESS to onProgressUpdate; any other code,
     * START included, is ignored here.
     */
    static class InternalHandler extends Handler {

        private InternalHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            TaskMessage result = (TaskMessage) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    static class TaskMessage {

        final BackgroundTask task;
        final Object[] data;

        TaskMessage(BackgroundTask task, Object... data) {
            this.task = task;
            this.data = data;
        }
    }

    static class TaskFuture extends FutureTask {

        private BackgroundTask task;

        public TaskFuture(Callable callable) {
            super(callable);
        }

        public TaskFuture(Runnable runnable, Object obj) {
            super(runnable, obj);
        }

        public void setTask(final BackgroundTask task) {
            this.task = task;
        }

        public BackgroundTask getTask() {
            return task;
        }
    }

    /**
     * Newest-first executor holding at most about 49 queued tasks. Overflow evicts the oldest
     * entry, calling onCancelled() on the calling thread, not the main thread, without cancelling
     * the future.
     */
    public static class SerialExecutor implements Executor {

        /**
         * Entries are added and taken at the tail, so the newest runs first, while the head holds
         * the oldest.
         */
        final ArrayDeque tasks = new ArrayDeque();
        Runnable active;
        private static final int MAX_QUEUE_SIZE = 48;
        private static final int MAX_DRAIN_BATCH = 1;

        @Override
        public synchronized void execute(final Runnable r) {
            // Trimming starts at 49 entries. A non-task runnable is put back, still wrapped, at
            // the head, so it is never evicted and the queue can then hold more.
            if (tasks.size() > MAX_QUEUE_SIZE) {
                Runnable runnable = ((WrappedRunnable) tasks.remove()).getRunnable();
                if (runnable instanceof TaskFuture) {
                    TaskFuture future = (TaskFuture) runnable;
                    BackgroundTask task = future.getTask();
                    task.onCancelled();
                } else {
                    tasks.addFirst(new SerialRunnable(this, runnable));
                }
            }
            tasks.offer(new SerialRunnable(this, r));
            if (active == null) {
                scheduleNext();
            }
        }

        /**
         * MAX_DRAIN_BATCH is 1, so each call starts at most one entry: with A, B, C queued, C
         * starts and A, B wait.
         */
        protected synchronized void scheduleNext() {
            int i = 0;
            while (i < MAX_DRAIN_BATCH) {
                i++;
                if ((active = (Runnable) tasks.pollLast()) != null) {
                    BackgroundTask.threadPoolExecutor.execute(active);
                } else {
                    break;
                }
            }

        }

        public synchronized void clear() {
            tasks.clear();
        }

        abstract class WrappedRunnable implements Runnable {

            public Runnable wrapped;

            public WrappedRunnable(Runnable wrapped) {
                this.wrapped = wrapped;
            }

            public Runnable getRunnable() {
                return wrapped;
            }
        }

    }

    public static enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }
}
