package com.pelviza.edpsim;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future implementation that can be completed once. See the methods defined by the Future 
 * class for more information.
 */
public class EdpFuture<V> implements ListenableFuture<V> {
    
    //Used to emulate wait(), notify() semantics
    private final CountDownLatch completionSignal = new CountDownLatch(1);
    
    /**
     * Set before the latch counts down and read only after await returns. The latch's
     * happens-before ordering makes the value visible to getters.
     */
    private V result = null;
    /** Set by setFailed before the latch counts down; get then throws it in an ExecutionException. */
    private Throwable failure = null;
    private List<Map.Entry<Executor, Runnable>> callbacks = new ArrayList<Map.Entry<Executor, Runnable>>();

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        throw new UnsupportedOperationException("cancel() is not supported");
    }

    @Override
    public boolean isCancelled() {
        // cancel() is not supported, so the future is never cancelled.
        return false;
    }

    @Override
    public boolean isDone() {
        // The latch starts at 1, so a count of 0 means setDone has run.
        return completionSignal.getCount() <= 0;
    }
    
    protected void setDone(V result) {
        setDone(result, null);
    }
    
    protected void setFailed(Throwable failure) {
        setDone(null, failure);
    }
    
    private void setDone(V result, Throwable failure) {
        //wake up all waiting threads; under the lock of addListener, so a listener is either in
        //the list before the count-down or sees the future done and runs at once. The future is
        //completed once: a later call changes nothing and runs no listener again.
        synchronized (this) {
            if (isDone()) {
                return;
            }
            this.result = result;
            this.failure = failure;
            completionSignal.countDown();
        }
        
        // Callbacks run after waiters are released, each on its own executor. One failing executor
        // does not stop the rest. No listener joins the list once the count is down.
        for (Map.Entry<Executor, Runnable> entry : callbacks) {
            Executor ex = entry.getKey();
            final Runnable runnable = entry.getValue();
            
            try {
                ex.execute(runnable);
            } catch (Exception ignored) {
                //exceptions from callbacks are ignored
            }
        }
    }
    
    @Override
    public V get() throws InterruptedException, ExecutionException {
        //wait for completion signal
        completionSignal.await();
        if (failure != null) {
            throw new ExecutionException(failure);
        }
        return result;
    }
    
    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        //wait for completion signal up to a timeout
        boolean completedInTime = completionSignal.await(timeout, unit);
        
        // A timeout leaves the future as it was, and a later get can still return the result.
        if (!completedInTime) {
            throw new TimeoutException();
        }
        if (failure != null) {
            throw new ExecutionException(failure);
        }
        
        return result;
    }

    public synchronized void addListener(Runnable runnable, Executor executor) {
        // A listener added after completion runs at once on its executor; otherwise it waits for
        // setDone.
        if (isDone()) {
            executor.execute(runnable);
        } else {
            callbacks.add(new AbstractMap.SimpleImmutableEntry<Executor, Runnable>(executor, runnable));
        }
    }
}
