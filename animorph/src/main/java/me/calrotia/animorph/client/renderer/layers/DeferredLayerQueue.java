/*
 * Holds translucent layer draws back and replays them after the world pass, farthest first.
 * enqueue snapshots a bone tree's transforms and the current pose and normal matrices alongside a
 * replay callback. flush later restores each snapshot, rebuilds a pose stack from the saved
 * matrices, runs the callback, then submits the batch and empties the static queue.
 * beginWorldRenderPass and flush set and clear the shared flag that isWorldRenderActive reports.
 */
package me.calrotia.animorph.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;

public final class DeferredLayerQueue
{
    // translucent layer render-order

    @FunctionalInterface
    public interface Replay
    {
        /**
         * Receives a new pose stack holding the matrices captured at enqueue time, plus the
         * client's main buffer source.
         */
        void render(PoseStack poseStack, MultiBufferSource bufferSource);
    }

    /**
     * Records every transform a bone had at enqueue time, because bone objects are mutable and may
     * change before the flush; apply writes the values back through the bone's own setters.
     */
    private record BoneSnapshot(GeoBone bone, float rotX, float rotY, float rotZ, float posX, float posY, float posZ,
                                float scaleX, float scaleY, float scaleZ, float pivotX, float pivotY, float pivotZ,
                                boolean hidden)
    {
        static BoneSnapshot of(GeoBone bone)
        {
            return new BoneSnapshot(bone, bone.getRotX(), bone.getRotY(), bone.getRotZ(), bone.getPosX(), bone.getPosY(), bone.getPosZ(), bone.getScaleX(), bone.getScaleY(), bone.getScaleZ(), bone.getPivotX(), bone.getPivotY(), bone.getPivotZ(), bone.isHidden());
        }

        void apply()
        {
            this.bone.updateRotation(this.rotX, this.rotY, this.rotZ);
            this.bone.updatePosition(this.posX, this.posY, this.posZ);
            this.bone.updateScale(this.scaleX, this.scaleY, this.scaleZ);
            this.bone.updatePivot(this.pivotX, this.pivotY, this.pivotZ);
            this.bone.setHidden(this.hidden);
        }
    }

    /**
     * The matrices are copies, so later pushes and pops on the caller's pose stack leave them
     * untouched.
     */
    private record Entry(List<BoneSnapshot> bones, Matrix4f pose, Matrix3f normal, double distanceSq, Replay replay) {}

    /**
     * Static and shared by all callers; entries build up until flush, which clears the list.
     */
    private static final List<Entry> queue = new ArrayList<>();
    private static boolean worldRenderActive = false;

    private DeferredLayerQueue() {}

    public static void beginWorldRenderPass()
    {
        worldRenderActive = true;
    }

    public static boolean isWorldRenderActive()
    {
        return worldRenderActive;
    }

    /**
     * Each root is walked depth-first, so the list holds a parent before its children; distanceSq
     * is the only sort key flush uses.
     */
    public static void enqueue(List<GeoBone> roots, PoseStack poseStack, double distanceSq, Replay replay)
    {
        List<BoneSnapshot> bones = new ArrayList<>();

        for (GeoBone root : roots)
        {
            collectBones(root, bones);
        }

        // new Matrix4f and new Matrix3f copy the stack's current top entry rather than keeping a
        // reference to it.
        queue.add(new Entry(bones, new Matrix4f(poseStack.last().pose()), new Matrix3f(poseStack.last().normal()), distanceSq, replay));
    }

    private static void collectBones(GeoBone bone, List<BoneSnapshot> out)
    {
        out.add(BoneSnapshot.of(bone));

        for (GeoBone child : bone.getChildBones())
        {
            collectBones(child, out);
        }
    }

    public static void flush()
    {
        // The flag is cleared before the empty check, so it resets even when nothing was queued.
        worldRenderActive = false;

        if (queue.isEmpty())
        {
            return;
        }

        // Descending distance: entries at 25 and 4 replay 25 first, so the nearer translucent
        // layer blends over the farther one.
        queue.sort(Comparator.comparingDouble(Entry::distanceSq).reversed());

        MultiBufferSource.BufferSource bufferSource = Minecraft.getInstance().renderBuffers().bufferSource();

        for (Entry entry : queue)
        {
            // Bones are restored before each replay so the callback sees the pose saved with its
            // own entry, not the last one applied.
            entry.bones().forEach(BoneSnapshot::apply);
            PoseStack poseStack = new PoseStack();
            poseStack.last().pose().set(entry.pose());
            poseStack.last().normal().set(entry.normal());
            entry.replay().render(poseStack, bufferSource);
        }

        // endBatch draws everything buffered now, and clearing the queue stops entries from
        // replaying on the next flush.
        bufferSource.endBatch();
        queue.clear();
    }
}
