// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.data.KeyframeAnimation.
package dev.kosmx.playerAnim.core.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dev.kosmx.playerAnim.core.util.Ease;

public final class KeyframeAnimation {
    public final int beginTick;
    public final int stopTick;
    public final boolean isInfinite;
    public final int returnToTick;
    public final boolean isEasingBefore;
    public final Map<String, Object> extraData;
    private final Map<String, StateCollection> bodyParts;

    public KeyframeAnimation(int beginTick, int stopTick, boolean isInfinite, int returnToTick, boolean isEasingBefore,
                             Map<String, StateCollection> bodyParts, Map<String, Object> extraData) {
        this.beginTick = beginTick;
        this.stopTick = stopTick;
        this.isInfinite = isInfinite;
        this.returnToTick = returnToTick;
        this.isEasingBefore = isEasingBefore;
        this.bodyParts = Collections.unmodifiableMap(new LinkedHashMap<>(bodyParts));
        this.extraData = Collections.unmodifiableMap(new LinkedHashMap<>(extraData));
    }

    /** Ticks from the start until the emote has fully stopped. */
    public int getLength() {
        return stopTick;
    }

    public Map<String, StateCollection> getBodyParts() {
        return bodyParts;
    }

    /** One body part: its position, rotation, bend and scale channels. */
    public static final class StateCollection {
        public final State x;
        public final State y;
        public final State z;
        public final State pitch;
        public final State yaw;
        public final State roll;
        /** Null when the part cannot bend. */
        public final State bend;
        public final State bendDirection;
        public final boolean isScalable;
        /** Null when the part is not scalable. */
        public final State scaleX;
        public final State scaleY;
        public final State scaleZ;

        public StateCollection(float x, float y, float z, boolean isBendable, boolean isScalable) {
            this.x = new State(x);
            this.y = new State(y);
            this.z = new State(z);
            this.pitch = new State(0);
            this.yaw = new State(0);
            this.roll = new State(0);
            this.bend = isBendable ? new State(0) : null;
            this.bendDirection = isBendable ? new State(0) : null;
            this.isScalable = isScalable;
            this.scaleX = isScalable ? new State(1) : null;
            this.scaleY = isScalable ? new State(1) : null;
            this.scaleZ = isScalable ? new State(1) : null;
        }

        public boolean isEnabled() {
            for (State state : new State[]{x, y, z, pitch, yaw, roll, bend, bendDirection, scaleX, scaleY, scaleZ}) {
                if (state != null && state.isEnabled()) {
                    return true;
                }
            }
            return false;
        }

        /** One channel: a resting value and its keyframes in tick order. A channel is enabled once it has a keyframe. */
        public static final class State {
            public final float defaultValue;
            private final List<KeyFrame> keyFrames = new ArrayList<>();

            public State(float defaultValue) {
                this.defaultValue = defaultValue;
            }

            public boolean isEnabled() {
                return !keyFrames.isEmpty();
            }

            public List<KeyFrame> getKeyFrames() {
                return Collections.unmodifiableList(keyFrames);
            }

            /** Inserted after every keyframe at the same or an earlier tick. */
            public void addKeyFrame(KeyFrame keyFrame) {
                // No value check, so NaN is stored; playerAnimator's addKeyFrame throws
                // IllegalArgumentException on a NaN value.
                keyFrames.add(findAtTick(keyFrame.tick) + 1, keyFrame);
            }

            /** Index of the last keyframe at or before the tick, or -1 when the tick precedes them all. */
            public int findAtTick(int tick) {
                int low = 0;
                int high = keyFrames.size() - 1;
                int found = -1;
                while (low <= high) {
                    int mid = (low + high) >>> 1;
                    if (keyFrames.get(mid).tick <= tick) {
                        found = mid;
                        low = mid + 1;
                    } else {
                        high = mid - 1;
                    }
                }
                return found;
            }
        }
    }

    public static final class KeyFrame {
        public final int tick;
        public final float value;
        public final Ease ease;
        public final Float easingArg;

        public KeyFrame(int tick, float value, Ease ease, Float easingArg) {
            this.tick = tick;
            this.value = value;
            this.ease = ease;
            this.easingArg = easingArg;
        }
    }
}
