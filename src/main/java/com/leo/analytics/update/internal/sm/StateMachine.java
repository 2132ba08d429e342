/*
 * Subclasses register states with addState (a null parent makes a root), choose one with
 * setInitialState and then call start. start runs at the front of the handler's queue, so the
 * initial state is entered before any message that was already queued. All state callbacks run on
 * the one handler thread. transitionTo only records a target. performTransitions applies it after
 * the current message or from start, and loops if an enter or exit asks for another transition.
 */
package com.leo.analytics.update.internal.sm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hierarchical state machine on its own thread. A message goes to the current state, then up its
 * parents until one handles it; a transitionTo made meanwhile runs after that, exiting up to the
 * common parent and entering down to the target.
 */
public class StateMachine {

    private final Handler mHandler;
    /**
     * Links each child to its parent; a state missing from this map is treated as a root.
     */
    private final Map<State, State> mParents = new HashMap<>();
    private State mInitialState;
    private State mCurrentState;
    /**
     * Set by transitionTo and cleared by performTransitions.
     */
    private State mDestState;

    protected StateMachine(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        // Every message sent through this handler is routed to dispatch on this thread.
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                dispatch(msg);
            }
        };
    }

    protected final void addState(State state, State parent) {
        mParents.put(state, parent);
    }

    protected final void setInitialState(State state) {
        mInitialState = state;
    }

    protected final void transitionTo(State state) {
        mDestState = state;
    }

    public final Message obtainMessage(int what, int arg1, int arg2) {
        // The message targets this machine's handler, so sending it delivers it to dispatch.
        return Message.obtain(mHandler, what, arg1, arg2);
    }

    public final void sendMessage(int what) {
        mHandler.sendMessage(Message.obtain(mHandler, what));
    }

    public final void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    public void start() {
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                // Stops the initial state from being entered a second time if start is called
                // again.
                if (mCurrentState == null) {
                    transitionTo(mInitialState);
                    performTransitions();
                }
            }
        });
    }

    private void dispatch(Message msg) {
        State state = mCurrentState;
        // A message that no state handles is dropped after the root; before start, with no current
        // state, it is ignored.
        while (state != null && !state.processMessage(msg)) {
            state = mParents.get(state);
        }
        // Runs even when nothing handled the message, applying any transitionTo made meanwhile.
        performTransitions();
    }

    private List<State> pathFromRoot(State state) {
        List<State> path = new ArrayList<>();
        for (State s = state; s != null; s = mParents.get(s)) {
            // Inserting at index 0 puts the root first; for example, C under B under A gives [A,
            // B, C]. A null state gives an empty path.
            path.add(0, s);
        }
        return path;
    }

    private void performTransitions() {
        while (mDestState != null) {
            State dest = mDestState;
            mDestState = null;
            List<State> from = pathFromRoot(mCurrentState);
            List<State> to = pathFromRoot(dest);
            int common = 0;
            // Counts the shared ancestors. For example, going from [A, B, C] to [A, D] gives
            // common = 1, so C and then B exit, and D enters.
            while (common < from.size() && common < to.size() && from.get(common) == to.get(common)) {
                common++;
            }
            // For example, from [A, B] to [A, B], common drops from 2 to 1, so B exits and enters
            // again while A stays.
            if (common == to.size() && common == from.size() && common > 0) {
                // transition to the current state: exit and enter it again
                common--;
            }
            // Exits run leaf first, stopping before the first shared ancestor.
            for (int i = from.size() - 1; i >= common; i--) {
                from.get(i).exit();
            }
            mCurrentState = dest;
            // Enters run downward from the first state that is not shared, ending at the target.
            for (int i = common; i < to.size(); i++) {
                to.get(i).enter();
            }
        }
    }
}
