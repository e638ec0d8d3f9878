package input;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the keys held down and speeds up key-driven moves while a key stays held: every repeat
 * adds half a step, up to ten steps.
 */
public final class KeyEventTracker {
    private static final float MAX_MULTIPLIER = 10f;

    public final Set<Integer> keyRange = new HashSet<>();
    public float stepMultiplier = 1f;
    private int repeats;

    public void onKeyDown(int keyCode) {
        if (!keyRange.add(keyCode)) {
            repeats++;
        }
        stepMultiplier = Math.min(1f + repeats * 0.5f, MAX_MULTIPLIER);
    }

    public void onKeyUp(int keyCode) {
        keyRange.remove(keyCode);
        if (keyRange.isEmpty()) {
            repeats = 0;
            stepMultiplier = 1f;
        }
    }

    /**
     * The current step multiplier.
     */
    public float getAcceleration() {
        return stepMultiplier;
    }

    public Set<Integer> getKeyRange() {
        return keyRange;
    }
}
