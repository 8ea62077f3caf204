// Stand-in for GeckoLib's software.bernie.geckolib.animation.keyframe.BoneAnimationQueue.
package software.bernie.geckolib.animation.keyframe;

import java.util.LinkedList;
import java.util.Queue;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * The points queued for one bone by one controller, one queue per channel axis.
 */
public record BoneAnimationQueue(GeoBone bone,
                                 Queue<AnimationPoint> rotationXQueue, Queue<AnimationPoint> rotationYQueue, Queue<AnimationPoint> rotationZQueue,
                                 Queue<AnimationPoint> positionXQueue, Queue<AnimationPoint> positionYQueue, Queue<AnimationPoint> positionZQueue,
                                 Queue<AnimationPoint> scaleXQueue, Queue<AnimationPoint> scaleYQueue, Queue<AnimationPoint> scaleZQueue) {
    public BoneAnimationQueue(GeoBone bone) {
        this(bone, new LinkedList<>(), new LinkedList<>(), new LinkedList<>(), new LinkedList<>(), new LinkedList<>(),
                new LinkedList<>(), new LinkedList<>(), new LinkedList<>(), new LinkedList<>());
    }
}
