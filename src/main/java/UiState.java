/*
 * Tracks the current UI state and sub-state, with a stack for nested states and a tick counter.
 * onFrame, called once per frame, resets the sub-state and counter whenever the state changes, and
 * resets the counter alone whenever the sub-state changes.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public class UiState {

    public int state;
    public int lastState = -1;
    public int subState;
    public int lastSubState;
    public Stack stateStack;
    public int stateTicks;

    public UiState() {
        stateStack = new Stack();
    }

    final public void pushState(int i) {
        // The previous state is saved for popState, which restores it.
        stateStack.push(new Integer(state));
        state = i;
    }

    final public void popState() {
        state = ((Integer) stateStack.pop()).intValue();
    }

    public void onFrame(Graphics g) {
        ++stateTicks;
        if (state != lastState) {
            // A changed state always starts at sub-state 0; lastState starts at -1, so the first
            // frame takes this path.
            lastSubState = subState = 0;
            stateTicks = 0;
            lastState = state;
            return;
        }
        if (subState != lastSubState) {
            stateTicks = 0;
            lastSubState = subState;
        }
    }

    public void onTap(int keyCode) {
    }

    public void onReleaseKey(int keyCode) {
    }
}
