/*
 * Notifies registered listeners about a task-like object c once the bits from c.v() overlap the
 * mask d_3, calling the a_2 notifier on each listener through the nf built from that listener's
 * executor. Registration takes the lock object from c.w() to add the listener to the queue and the
 * map together, then dispatches right away, outside the lock, if the masked bits are already set.
 * The no-argument a() repeats that dispatch for every queued listener, and removal takes the same
 * lock to drop a listener from both collections.
 */
package com.google.firebase.d;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.e.na;
import com.google.android.gms.e.nf;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

class q<TListenerType, TResult extends j.a_2> {

    /**
     * Registration order of listeners; a concurrent queue so a() can iterate it without holding
     * the lock.
     */
    private final Queue<TListenerType> a;
    /**
     * Per-listener nf runner, always added and removed together with the queue entry, under the
     * c.w() lock.
     */
    private final HashMap<TListenerType, nf> b;
    private j<TResult> c;
    /**
     * Bit mask of watched states; e.g. c.v() of 0b0100 against a mask of 0b0110 gives a non-zero
     * AND, so listeners fire.
     */
    private int d_3;
    private a_2<TListenerType, TResult> e;

    public q(@NonNull j<TResult> task, int mask, @NonNull a_2<TListenerType, TResult> notifier) {
        a = new ConcurrentLinkedQueue<>();
        b = new HashMap<>();
        this.c = task;
        this.d_3 = mask;
        this.e = notifier;
    }

    public interface a_2<TListenerType, TResult> {
        void a(@NonNull TListenerType type, @NonNull TResult result);
    }

    public void a() {
        // only notify once the task has reached one of the watched states
        boolean trigger = ((c.v() & d_3) != 0);
        if (trigger) {
            final TResult result = c.x();
            // Weakly consistent iteration, so listeners added or removed during the loop may or
            // may not be seen.
            for (final TListenerType listener : a) {
                nf executor = b.get(listener);
                // A listener already removed from the map but still reached by the loop is
                // skipped.
                if (executor != null) {
                    executor.a(new Runnable() {
                        @Override
                        public void run() {
                            e.a(listener, result);
                        }
                    });
                }
            }
        }
    }

    public void a(@Nullable Activity activity, @Nullable Executor executor, @NonNull final TListenerType listener) {
        com.google.android.gms.common.internal.d.a(listener);
        boolean trigger = false;
        nf runner = null;
        synchronized (c.w()) {
            // Checked under the same lock as the add, so the result and the registration are
            // consistent.
            trigger = ((c.v() & d_3) != 0);
            a.add(listener);
            runner = new nf(executor);
            b.put(listener, runner);
            if (activity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // isDestroyed exists only from API 17, so older devices skip this check.
                    com.google.android.gms.common.internal.d.b(activity.isDestroyed() ? false : true, "Activity is already destroyed!");
                }
                // drop the listener when the activity goes away
                na.a().a(activity, listener, new Runnable() {
                    @Override
                    public void run() {
                        a(listener);
                    }
                });
            }
        }

        // Called after the lock is released, through the listener's executor.
        if (trigger) {
            // The result is read after the lock is released and sent only to the newly added
            // listener.
            final TResult result = c.x();
            runner.a(new Runnable() {
                @Override
                public void run() {
                    e.a(listener, result);
                }
            });
        }
    }

    public void a(@NonNull TListenerType listener) {
        com.google.android.gms.common.internal.d.a(listener);
        synchronized (c.w()) {
            // Removal happens under the same lock as registration, so the map and the queue never
            // disagree for long.
            b.remove(listener);
            a.remove(listener);
            na.a().a(listener);
        }


    }
}
