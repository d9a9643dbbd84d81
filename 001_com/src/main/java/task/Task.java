package task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Represents an asynchronous operation.
 * <p/>
 * <p>Continuations can be chained to a task with {@code continueWith}.</p>
 */
public class Task<TResult> {
    /**
     * Executor for background work.
     */
    public static final ExecutorService BACKGROUND_EXECUTOR = ExecutorFactory.background();

    /**
     * Executor used by default to run continuations.
     */
    private static final Executor IMMEDIATE_EXECUTOR = ExecutorFactory.immediate();

    /**
     * Executor for work on the UI thread.
     */
    public static final Executor UI_EXECUTOR = AndroidExecutors.uiThread();

    /**
     * Shared completed tasks handed out by forResult for null and Boolean values, so equal inputs
     * get the same instance.
     */
    private static Task<?> NULL_RESULT = new Task<Object>(null);
    private static Task<Boolean> TRUE_RESULT = new Task<Boolean>((Boolean) true);
    private static Task<Boolean> FALSE_RESULT = new Task<Boolean>((Boolean) false);
    private static Task<?> CANCELLED_TASK = new Task<Object>(true);

    private final Object lock = new Object();

    private boolean completed;
    private boolean cancelled;
    private TResult result;
    private Exception error;
    private boolean observed;
    private List<Continuation<TResult, Void>> continuations;
    private UnobservedExceptionTracker unobservedExceptionTracker;

    /**
     * Volatile because it is read while completing tasks on whatever thread calls trySetError.
     */
    private static volatile UnobservedExceptionHandler unobservedExceptionHandler;

    /**
     * Interface for handling unobserved Task exceptions.
     */
    public interface UnobservedExceptionHandler {
        void onUnobservedException(Task<?> t, UnobservedExceptionDetails e);
    }

    /**
     * @return The handler for unobserved exceptions.
     */
    public static UnobservedExceptionHandler getUnobservedExceptionHandler() {
        return unobservedExceptionHandler;
    }

    /**
     * Package-private so only the task package can create a pending task; TaskCompletionSource
     * completes it through the trySet methods.
     */
    Task() {
        continuations = new ArrayList<Continuation<TResult, Void>>();
    }

    private Task(TResult result) {
        this();
        trySetResult(result);
    }


    /**
     * Passing false completes the task successfully with a null result rather than leaving it
     * pending.
     */
    private Task(boolean cancelled) {
        this();
        if (cancelled) {
            trySetCancelled();
        } else {
            trySetResult(null);
        }
    }

    /**
     * @return Whether this task has completed.
     * A task is considered completed if it completed, faulted, or was cancelled.
     */
    public boolean isCompleted() {
        synchronized (lock) {
            return completed;
        }
    }

    /**
     * @return Whether this task has been cancelled.
     */
    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    /**
     * @return Whether this task has an exception.
     * A task is faulted if and only if it is completed and
     * <p/>
     * {@code getError != null}.
     */
    public boolean isFaulted() {
        // Reading the error here counts as observing it, so calling isFaulted alone stops the
        // unobserved-exception tracking.
        synchronized (lock) {
            return getError() != null;
        }
    }

    /**
     * @return The result of a successful task.
     */
    public TResult getResult() {
        synchronized (lock) {
            return result;
        }
    }

    /**
     * @return The error for a failed task.
     */
    public Exception getError() {
        synchronized (lock) {
            // Only a real error is marked observed; calling this on a successful task changes
            // nothing.
            if (error != null) {
                observed = true;
                if (unobservedExceptionTracker != null) {
                    unobservedExceptionTracker.setObserved();

                    // Dropping the tracker after setObserved means it is notified at most once.
                    unobservedExceptionTracker = null;
                }
            }
            return error;
        }
    }

    /**
     * Creates a completed task with the given value.
     */
    public static <TResult> Task<TResult> forResult(TResult value) {
        // Null and Boolean results reuse cached tasks instead of allocating; any other value gets
        // a new task.
        if (value == null) {
            return (Task<TResult>) NULL_RESULT;
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? (Task<TResult>) TRUE_RESULT :
                    (Task<TResult>) FALSE_RESULT;
        }

        TaskCompletionSource<TResult> tcs = new TaskCompletionSource<TResult>();
        tcs.setResult(value);
        return tcs.getTask();
    }

    /**
     * Creates a faulted task with the given error.
     */
    public static <TResult> Task<TResult> forError(Exception e) {
        TaskCompletionSource<TResult> tcs = new TaskCompletionSource<TResult>();
        tcs.setError(e);
        return tcs.getTask();
    }


    /**
     * Invokes the callable on the given executor and returns a Task to
     * represent the operation.
     *
     * @param callable The callable to invoke.
     * @param executor The executor to invoke the callable on.
     * @param token    A cancellation token that can be used to cancel the task.
     */
    public static <TResult> Task<TResult> call(final Callable<TResult> callable,
                                               Executor executor, final CancellationToken token) {
        final TaskCompletionSource<TResult> tcs = new TaskCompletionSource<TResult>();
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The token is checked only once, just before the callable runs; cancelling
                    // afterwards does not stop it.
                    if (token != null && token.isCancellationRequested()) {
                        tcs.setCancelled();
                        return;
                    }
                    try {
                        tcs.setResult(callable.call());
                    } catch (CancellationException e) {
                        tcs.setCancelled();
                    } catch (Exception e) {
                        tcs.setError(e);
                    }
                }
            });
        } catch (Exception e) {
            // If the executor refuses the work, the task is already faulted with an
            // ExecutorFailure when call returns.
            tcs.setError(new ExecutorFailure(e));
        }
        return tcs.getTask();
    }

    /**
     * Invokes the callable on the given executor and returns a Task to
     * represent the operation.
     *
     * @param callable The callable to invoke.
     * @param executor The executor to invoke the callable on.
     */
    public static <TResult> Task<TResult> call(final Callable<TResult> callable,
                                               Executor executor) {
        return call(callable, executor, null);
    }


    /**
     * Runs a continuation when this task completes.
     *
     * @param continuation The continuation to run.
     * @param executor     The executor to use when running the continuation.
     * @param ct           The cancellation token that can be used cancel the continuation
     * @return A task that represents the chained success/error.
     */
    public <TContinuationResult> Task<TContinuationResult> continueWith(final Continuation<TResult, TContinuationResult> continuation, final Executor executor, final CancellationToken ct) {
        boolean completed;
        final TaskCompletionSource<TContinuationResult> tcs = new TaskCompletionSource<TContinuationResult>();
        // Checking completion and adding the continuation under the same lock keeps a completion
        // from landing in between and leaving the continuation never run.
        synchronized (lock) {
            completed = isCompleted();
            if (!completed) {
                continuations.add(new Continuation<TResult, Void>() {
                    @Override
                    public Void then(Task<TResult> task) {
                        runContinuation(tcs, continuation, task, executor, ct);
                        return null;
                    }
                });
            }
        }
        // An already completed task gets its continuation scheduled right away, outside the lock.
        if (completed) {
            runContinuation(tcs, continuation, this, executor, ct);
        }
        return tcs.getTask();
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> continuation) {
        // Uses the executor from ExecutorFactory.immediate() and no cancellation token.
        return continueWith(continuation, IMMEDIATE_EXECUTOR, null);
    }

    private static <TContinuationResult, TResult> void runContinuation(
            final TaskCompletionSource<TContinuationResult> tcs,
            final Continuation<TResult, TContinuationResult> continuation,
            final Task<TResult> task,
            Executor executor, final CancellationToken ct) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Cancellation is checked when the continuation is about to run, after this
                    // task has completed.
                    if (ct != null && ct.isCancellationRequested()) {
                        tcs.setCancelled();
                        return;
                    }
                    try {
                        tcs.setResult(continuation.then(task));
                    } catch (CancellationException e) {
                        tcs.setCancelled();
                    } catch (Exception e) {
                        tcs.setError(e);
                    }
                }
            });
        } catch (Exception e) {
            tcs.setError(new ExecutorFailure(e));
        }
    }

    /**
     * Runs with the lock held by the caller. The list is set to null afterwards; continueWith
     * never adds to it again because it sees completed first. A continuation that throws stops the
     * remaining ones and the exception leaves trySet*; checked exceptions are wrapped in
     * RuntimeException.
     */
    private void runContinuations() {
        synchronized (lock) {
            for (Continuation<TResult, Void> continuation : continuations) {
                try {
                    continuation.then(this);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            continuations = null;
        }
    }

    /**
     * Returns false if the task already has an outcome; the first of result, error or cancellation
     * wins.
     */
    boolean trySetCancelled() {
        synchronized (lock) {
            if (completed) {
                return false;
            }
            completed = true;
            cancelled = true;
            // Wakes any thread waiting on the lock for completion.
            lock.notifyAll();
            runContinuations();
            return true;
        }
    }

    boolean trySetResult(TResult result) {
        synchronized (lock) {
            if (completed) {
                return false;
            }
            completed = true;
            this.result = result;
            lock.notifyAll();
            runContinuations();
            return true;
        }
    }

    boolean trySetError(Exception error) {
        synchronized (lock) {
            if (completed) {
                return false;
            }
            completed = true;
            this.error = error;
            // Continuations run next; any of them that calls getError sets observed back to true.
            this.observed = false;
            lock.notifyAll();
            runContinuations();

            // A tracker is created only if no continuation read the error and a handler is
            // installed.
            if (!observed && getUnobservedExceptionHandler() != null) {
                this.unobservedExceptionTracker = new UnobservedExceptionTracker(this);
            }

            return true;
        }
    }
}
