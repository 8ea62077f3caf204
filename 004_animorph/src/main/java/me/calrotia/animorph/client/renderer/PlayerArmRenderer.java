/*
 * Draws first-person arms from a GeckoLib model for one IPlayerArm instance that the renderer
 * owns, and drives that model's animation before drawing. The constructor registers three render
 * layers in order: held item, armor and model-layer overlays. renderArm and renderVanillaArm
 * follow the same sequence for each arm bone. First modelState resets bone visibility from the
 * static layerParts map. Then overlay bones are hidden, the base geometry is drawn, and the
 * overlay bones are restored. The arm texture layer and the remaining layers come next, and suit
 * layers follow at the end. Text cubes are skipped during geometry rendering and drawn last by
 * TextUtils.
 */
package me.calrotia.animorph.client.renderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.GeoBonePolyMeshAccess;
import me.calrotia.animorph.client.interfaces.IPlayerArm;
import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;
import me.calrotia.animorph.client.models.ArmModel;
import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;
import me.calrotia.animorph.client.models.layers.PlayerArmImpl;
import me.calrotia.animorph.client.models.textures.CustomNativeImageBackedTexture;
import me.calrotia.animorph.client.renderer.layers.arms.ArmArmorRenderLayer;
import me.calrotia.animorph.client.renderer.layers.arms.ArmHeldItemRenderLayer;
import me.calrotia.animorph.client.renderer.layers.arms.ArmLayersRenderLayer;
import me.calrotia.animorph.client.utils.TextUtils;
import me.calrotia.animorph.common.models.ModelLayer;

import net.minecraft.class_1306;
import net.minecraft.class_1664;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_759;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayersContainer;

public class PlayerArmRenderer implements GeoRenderer<IPlayerArm> {
    protected final GeoRenderLayersContainer<IPlayerArm> renderLayers = new GeoRenderLayersContainer<>(this);
    /**
     * Maps bone names to class_1664 values and is filled once for all instances. modelState and
     * restoreOverlayBone both read it, so a bone whose name is absent here is never hidden by the
     * part check.
     */
    private static final Map<String, class_1664> layerParts = new HashMap<>();
    private final ArmModel model;
    /**
     * The one animatable this renderer draws. renderRecursively substitutes it for whatever
     * animatable the caller passes.
     */
    private final PlayerArmImpl animatable = new PlayerArmImpl();

    static {
        // Keys each class_1664 value by its method_7429 string. The puts after the loop add extra
        // bone names that share a part, so "left_sleeve_hand" is toggled by the same check as
        // field_7568. Any existing key they repeat is overwritten.
        for (class_1664 part : class_1664.values()) {
            layerParts.put(part.method_7429(), part);
        }
        // Add overlay bones
        layerParts.put("jacket_2", class_1664.field_7564);
        layerParts.put("left_sleeve_hand", class_1664.field_7568);
        layerParts.put("right_sleeve_hand", class_1664.field_7570);
        layerParts.put("left_pants_foot", class_1664.field_7566);
        layerParts.put("right_pants_foot", class_1664.field_7565);
    }

    /**
     * Kept as a field because renderArm and renderVanillaArm call its renderArmTextureLayer and
     * renderSuitLayers directly, not only through the layer container.
     */
    private final ArmLayersRenderLayer armLayersRenderLayer;

    public PlayerArmRenderer(class_759 heldItemRenderer) {
        this.model = animatable.getModel();
        // The returned manager is not kept. Only the lookup under this renderer's instance id is
        // performed here.
        animatable.getAnimatableInstanceCache().getManagerForId(this.getInstanceId(animatable));
        // Layers go into the container in the order added, so held item comes before armor, and
        // armor before the overlay layer.
        this.renderLayers.addLayer(new ArmHeldItemRenderLayer(this, heldItemRenderer));
        // Armor
        this.renderLayers.addLayer(new ArmArmorRenderLayer(this, model));
        // Overlays (Suit, texture, model layers)
        this.armLayersRenderLayer = new ArmLayersRenderLayer(this, model);
        this.renderLayers.addLayer(armLayersRenderLayer);
    }

    @Override
    public void renderRecursively(class_4587 poseStack, IPlayerArm animatable, GeoBone bone, class_1921 renderType, class_4597 bufferSource, class_4588 buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Forwards this.animatable rather than the parameter, so every recursive bone pass works
        // on the renderer's own instance.
        GeoRenderer.super.renderRecursively(poseStack, this.animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public void actuallyRender(class_4587 poseStack, IPlayerArm animatable, BakedGeoModel model, @Nullable class_1921 renderType, class_4597 bufferSource, @Nullable class_4588 buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Store current matrix stack state
        poseStack.method_22903();  // Save the current state of the matrix stack

        class_742 livingEntity = animatable.animorph$getPlayer();
        // Counts as sitting only when method_5765 is true and method_5854 is non-null. Sitting
        // leaves both limb values at zero.
        boolean shouldSit = livingEntity.method_5765() && livingEntity.method_5854() != null;
        float limbSwingAmount = 0.0F;
        float limbSwing = 0.0F;

        // Limb values are read only when not sitting and method_5805 is true. When method_6109 is
        // true the swing is tripled, so 0.5 becomes 1.5. The amount is capped at 1.0, so 1.4
        // becomes 1.0.
        if (!shouldSit && livingEntity.method_5805()) {
            limbSwingAmount = livingEntity.field_42108.method_48570(partialTick);
            limbSwing = livingEntity.field_42108.method_48572(partialTick);
            if (livingEntity.method_6109()) {
                limbSwing *= 3.0F;
            }

            if (limbSwingAmount > 1.0F) {
                limbSwingAmount = 1.0F;
            }
        }

        // A re-render skips the animation update, so the pose already computed in this frame is
        // reused instead of being evaluated twice.
        if (!isReRender) {
            float motionThreshold = this.getMotionAnimThreshold(animatable);
            class_243 velocity = livingEntity.method_18798();
            // Averages the absolute x and z velocity. For example, (0.2, -0.1) gives 0.15. The
            // moving flag is true only if this reaches the threshold and the swing amount is
            // non-zero.
            float avgVelocity = (float)((Math.abs(velocity.field_1352) + Math.abs(velocity.field_1350)) / 2.0);

            AnimationState<IPlayerArm> animationState = new AnimationState<>(animatable, limbSwing, limbSwingAmount, partialTick, avgVelocity >= motionThreshold && limbSwingAmount != 0.0F);
            long instanceId = this.getInstanceId(animatable);
            GeoModel<IPlayerArm> currentModel = getGeoModel();

            animationState.setData(DataTickets.TICK, animatable.getTick(animatable));
            animationState.setData(DataTickets.ENTITY, livingEntity);
            // Head yaw and pitch are passed as zero, so animations that read them see a neutral
            // head.
            animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, livingEntity.method_6109(), 0.0F, 0.0F));
            // Extra state data is added before handleAnimations so it is present when the
            // animations evaluate.
            currentModel.addAdditionalStateData(animatable, instanceId, animationState::setData);
            currentModel.handleAnimations(animatable, instanceId, animationState, partialTick);
        }

        // With a null buffer, the animation still updates but no geometry is drawn.
        if (buffer != null) {
            GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
        }

        // Pop the matrix stack to restore original state
        poseStack.method_22909();  // Restore the matrix stack to its original state
    }

    /**
     * Returns before pushing the matrix if the model has no baked model yet. Otherwise it updates
     * the animation unconditionally, draws the requested arm and, when bothArms is set, the
     * opposite arm. It then pops the matrix and draws suit layers and text on top.
     */
    public void renderArm(class_4587 matrixStack, class_1921 renderType, class_4597 bufferSource, class_4588 buffer, float partialTick, int packedLight, int packedOverlay, int colour, class_1306 arm, boolean bothArms) {
        BakedGeoModel model = this.model.getBakedModel(animatable);
        if (model == null) return;

        matrixStack.method_22903();  // Save current state

        // Resets every bone's visibility each call, undoing hides left by an earlier call for the
        // other arm or by renderVanillaArm.
        modelState(animatable, model);

        class_742 livingEntity = animatable.animorph$getPlayer();
        boolean shouldSit = livingEntity.method_5765() && livingEntity.method_5854() != null;

        float limbSwingAmount = 0.0F;
        float limbSwing = 0.0F;
        if (!shouldSit && livingEntity.method_5805()) {
            limbSwingAmount = livingEntity.field_42108.method_48570(partialTick);
            limbSwing = livingEntity.field_42108.method_48572(partialTick);
            if (livingEntity.method_6109()) limbSwing *= 3.0F;
            if (limbSwingAmount > 1.0F) limbSwingAmount = 1.0F;
        }

        // Same velocity and moving test as actuallyRender. It runs here because this path never
        // calls actuallyRender, and the bones must be posed before they are looked up.
        float motionThreshold = this.getMotionAnimThreshold(animatable);
        class_243 velocity = livingEntity.method_18798();
        float avgVelocity = (float) ((Math.abs(velocity.field_1352) + Math.abs(velocity.field_1350)) / 2.0);

        AnimationState<IPlayerArm> animationState = new AnimationState<>(
                animatable, limbSwing, limbSwingAmount, partialTick,
                avgVelocity >= motionThreshold && limbSwingAmount != 0.0F
        );

        long instanceId = this.getInstanceId(animatable);
        GeoModel<IPlayerArm> currentModel = getGeoModel();

        animationState.setData(DataTickets.TICK, animatable.getTick(animatable));
        animationState.setData(DataTickets.ENTITY, livingEntity);
        animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(
                shouldSit,
                livingEntity.method_6109(),
                0.0f,
                0.0f
        ));

        // Additional state data is added before handleAnimations, as in actuallyRender.
        currentModel.addAdditionalStateData(animatable, instanceId, animationState::setData);
        currentModel.handleAnimations(animatable, instanceId, animationState, partialTick);

        // requested arm
        model.getBone(arm.method_15434() + "_arm").ifPresent(geoBone -> {
            // Forced visible here because modelState only touches top-level bones and layerParts
            // names. A hide set on the arm bone by an earlier bothArms=false call would otherwise
            // stay.
            geoBone.setHidden(false);
            // Hide overlay bones before rendering base geometry
            hideOverlayChildBones(animatable, model);
            // Render base arm geometry and cube-based suit layers
            renderRecursively(matrixStack, animatable, geoBone, renderType, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, colour);
            // Restore overlay bones after base is done
            restoreOverlayChildBones(animatable, model);
            // Render the arm texture layer, then the remaining render layers
            this.armLayersRenderLayer.renderArmTextureLayer(matrixStack, geoBone, animatable, bufferSource, packedLight, partialTick, packedOverlay);
            // Runs after the overlay bones are restored, so the render layers see the overlay
            // bones in their normal visibility.
            applyRenderLayersForBone(matrixStack, animatable, geoBone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        });

        // opposite arm
        model.getBone(arm.method_5928().method_15434() + "_arm").ifPresent(geoBone -> {
            // With bothArms false, the opposite bone is hidden rather than merely skipped. That
            // hidden flag also makes the text pass below skip it.
            if (!bothArms) {
                geoBone.setHidden(true);
                return;
            }

            geoBone.setHidden(false);
            // Hide overlay bones before rendering base geometry
            hideOverlayChildBones(animatable, model);
            // Render base arm geometry and cube-based suit layers
            renderRecursively(matrixStack, animatable, geoBone, renderType, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, colour);
            // Restore overlay bones after base is done
            restoreOverlayChildBones(animatable, model);
            // Render the arm texture layer, then the remaining render layers
            this.armLayersRenderLayer.renderArmTextureLayer(matrixStack, geoBone, animatable, bufferSource, packedLight, partialTick, packedOverlay);
            // Same sequence as the requested arm, so both arms get identical layering.
            applyRenderLayersForBone(matrixStack, animatable, geoBone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        });

        // Popped before suit layers and text, which are drawn with the caller's matrix state.
        matrixStack.method_22909();  // Restore matrix stack
    
        // Render suit layers at the end so they are always on top of all arms
        this.armLayersRenderLayer.renderSuitLayers(matrixStack, animatable, bufferSource, packedLight, partialTick, packedOverlay, arm, bothArms);

        // Render text overlays (must be after overlays so they appear on top of outer layers)
        model.getBone(arm.method_15434() + "_arm").ifPresent(geoBone -> {
            // The requested arm is normally visible by now, but this check still guards against
            // any hide applied by the layers above.
            if (geoBone.isHidden()) return; // Skip if arm is hidden
            
            // Use recursive rendering to handle child bones with textCubeModel
            TextUtils.renderTextRecursive(matrixStack, animatable, geoBone, bufferSource, packedLight, class_310.method_1551().field_1772);
        });

        // Text for the opposite arm draws only when bothArms kept it visible.
        model.getBone(arm.method_5928().method_15434() + "_arm").ifPresent(geoBone -> {
            if (geoBone.isHidden()) return; // Skip if arm is hidden
            
            // Use recursive rendering to handle child bones with textCubeModel
            TextUtils.renderTextRecursive(matrixStack, animatable, geoBone, bufferSource, packedLight, class_310.method_1551().field_1772);
        });
    }

    @Override
    public GeoModel<IPlayerArm> getGeoModel() {
        return model;
    }

    @Override
    public IPlayerArm getAnimatable() {
        return animatable;
    }

    /**
     * Exposes the container's list, which holds the layers in the order the constructor added
     * them.
     */
    public List<GeoRenderLayer<IPlayerArm>> getRenderLayers() {
        return this.renderLayers.getRenderLayers();
    }

    /**
     * Event hooks carry no behaviour here: compile and post do nothing, and pre always answers
     * false.
     */
    public void fireCompileRenderLayersEvent() {
    }

    public boolean firePreRenderEvent(class_4587 poseStack, BakedGeoModel model, class_4597 bufferSource, float partialTick, int packedLight) {
        return false;
    }

    public void firePostRenderEvent(class_4587 poseStack, BakedGeoModel model, class_4597 bufferSource, float partialTick, int packedLight) {
    }

    /**
     * Refreshes every texture the arm can use through CustomNativeImageBackedTexture.setAndUpdate.
     * The order is the main texture, then the morph's texture layers, then each model layer's
     * textures. Any lookup that returns null is skipped.
     */
    @Override
    public void updateAnimatedTextureFrame(IPlayerArm animatable) {
        // Update main model texture
        class_2960 mainTexture = this.getTextureLocation(animatable);
        if (mainTexture != null) {
            CustomNativeImageBackedTexture.setAndUpdate(mainTexture);
        }

        // Update all texture layers
        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getTextureLayers().forEach(textureLayer -> {
            class_2960 texture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayer);
            if (texture != null) {
                CustomNativeImageBackedTexture.setAndUpdate(texture);
            }
        });

        // Update model layer textures
        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getModelLayers().forEach(modelLayerId -> {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(modelLayerId);
            // Only ModelLayer entries carry textures. Other ILayer kinds are passed over.
            if (layer instanceof ModelLayer modelLayer) {
                // The layer's model id is also used as the key for its base texture.
                String layerModelId = modelLayer.modelId();
                class_2960 texture = AnimorphClient.getTexturesManager().getTextureLayer(layerModelId);

                // Update layer's texture layers
                modelLayer.textureLayers().forEach(textureLayerId -> {
                    class_2960 layerTexture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayerId);
                    if (layerTexture != null) {
                        CustomNativeImageBackedTexture.setAndUpdate(layerTexture);
                    }
                });

                // Update layer's base texture
                if (texture != null) {
                    CustomNativeImageBackedTexture.setAndUpdate(texture);
                }
            }
        });
    }

    @Override
    public void renderCubesOfBone(class_4587 poseStack, GeoBone bone, class_4588 buffer, int packedLight, int packedOverlay, int colour) {
        // The regular cubes are drawn first. The bone is then cast to GeoBonePolyMeshAccess, so
        // every bone reaching here must implement it. A poly mesh, if present, is drawn with the
        // bone's own texture size so its UVs scale correctly.
        GeoRenderer.super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        GeoBonePolyMeshAccess access = (GeoBonePolyMeshAccess) bone;
        ParsedPolyMesh polyMesh = access.animorph$getPolyMesh();
        if (polyMesh != null) {
            PolyMeshRenderer.render(poseStack, polyMesh, buffer, packedLight, packedOverlay, colour, access.animorph$getTextureWidth(), access.animorph$getTextureHeight());
        }
    }

    @Override
    public void renderCube(class_4587 poseStack, GeoCube cube, class_4588 buffer, int packedLight, int packedOverlay, int colour) {
        // Skip text cubes - their text is drawn separately by TextUtils
        if (cube instanceof GeoCubeAccess access) {
            // A cube with a text property produces no quads. Its text is drawn at the end of
            // renderArm.
            if (access.animorph$getTextCubeProperty() != null) {
                return;
            }
        }
        GeoRenderer.super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }

    public ArmLayersRenderLayer getArmLayersRenderLayer() {
        return this.armLayersRenderLayer;
    }

    /**
     * Draws one arm in its rest pose without running any animation. The opposite arm is always
     * hidden, and suit layers receive bothArms false. Overlay bones stay hidden through the whole
     * call, including the suit layers, and are restored only at the end. The matrix push and pop
     * wrap only the arm bone's drawing.
     */
    public void renderVanillaArm(class_4587 matrixStack, IPlayerArm animatable, class_1921 renderType, class_4597 bufferSource, class_4588 buffer, float partialTick, int packedLight, int packedOverlay, int colour, class_1306 arm) {
        BakedGeoModel model = this.model.getBakedModel(animatable);
        if (model == null) return;

        // Apply model state
        modelState(animatable, model);

        // Hidden before the arm is drawn and kept hidden until restoreOverlayChildBones runs after
        // the suit layers.
        hideOverlayChildBones(animatable, model);

        // Hide the opposite arm and reset this arm to its initial pose
        model.getBone(arm.method_5928().method_15434() + "_arm").ifPresent(bone -> {
            bone.setHidden(true);
        });

        model.getBone(arm.method_15434() + "_arm").ifPresent(geoBone -> {
            geoBone.setHidden(false);
            // Reset bone to initial state (ignore animations)
            resetBoneToInitial(geoBone);
            matrixStack.method_22903();
            // Render current model
            renderRecursively(matrixStack, animatable, geoBone, renderType, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, colour);
            // Render the arm texture layer and the remaining render layers
            this.armLayersRenderLayer.renderArmTextureLayer(matrixStack, geoBone, animatable, bufferSource, packedLight, partialTick, packedOverlay);
            applyRenderLayersForBone(matrixStack, animatable, geoBone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
            matrixStack.method_22909();
        });
        // The matrix pop above has already run, so suit layers use the caller's matrix state.
        this.armLayersRenderLayer.renderSuitLayers(matrixStack, animatable, bufferSource, packedLight, partialTick, packedOverlay, arm, false);

        restoreOverlayChildBones(animatable, model);
    }

    /**
     * Recursively reset bone to its initial state (without animations)
     */
    private void resetBoneToInitial(GeoBone bone) {
        // With no initial snapshot, the bone and all of its children are left untouched.
        BoneSnapshot snapshot = bone.getInitialSnapshot();
        if (snapshot == null) {
            return;
        }
        // Reset bone to initial position, rotation and scale
        bone.setPosX(snapshot.getOffsetX());
        bone.setPosY(snapshot.getOffsetY());
        bone.setPosZ(snapshot.getOffsetZ());
        bone.setRotX(snapshot.getRotX());
        bone.setRotY(snapshot.getRotY());
        bone.setRotZ(snapshot.getRotZ());
        bone.setScaleX(snapshot.getScaleX());
        bone.setScaleY(snapshot.getScaleY());
        bone.setScaleZ(snapshot.getScaleZ());

        // Reset child bones
        for (GeoBone child : bone.getChildBones()) {
            resetBoneToInitial(child);
        }
    }

    /**
     * Uses two passes. The first makes every bone in every top-level tree visible. The second
     * hides each layerParts bone whose method_7348 check fails for the player. For example, if
     * field_7568 fails, both "left_sleeve" and "left_sleeve_hand" become hidden. Bones missing
     * from the model are skipped.
     */
    private void modelState(IPlayerArm animatable, BakedGeoModel model) {
        class_742 player = animatable.animorph$getPlayer();
        // Reset all to visible
        for (GeoBone bone : model.topLevelBones()) {
            setHiddenRecursively(bone, false);
        }
        // Hide based on the player's enabled skin parts
        layerParts.forEach((boneName, part) -> {
            // Guards against a null part, so a bone whose part is null keeps the visibility set by
            // the first pass.
            if (part == null) return;
            model.getBone(boneName).ifPresent(bone -> {
                bone.setHidden(!player.method_7348(part));
            });
        });
    }

    /**
     * Applies the flag to the whole subtree depth-first.
     */
    private void setHiddenRecursively(GeoBone bone, boolean hidden) {
        bone.setHidden(hidden);
        for (GeoBone child : bone.getChildBones()) {
            setHiddenRecursively(child, hidden);
        }
    }

    /**
     * Covers every layer id in the morph's layers map. A ModelLayer with at least one texture
     * layer is left alone. Every other layer hides each bone named in its hideBones list, and
     * names missing from the model are ignored.
     */
    private void hideOverlayChildBones(IPlayerArm animatable, BakedGeoModel model) {
        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getLayers().keySet().forEach(layerId -> {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(layerId);
            if (layer instanceof ModelLayer modelLayer && !modelLayer.textureLayers().isEmpty()) {
                return;
            }

            for (String boneName : layer.hideBones()) {
                model.getBone(boneName).ifPresent(bone -> bone.setHidden(true));
            }
        });
    }

    private void restoreOverlayChildBones(IPlayerArm animatable, BakedGeoModel model) {
        class_742 player = animatable.animorph$getPlayer();
        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getLayers().keySet().forEach(layerId -> {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(layerId);
            // Uses the same skip rule as hideOverlayChildBones. The two must stay in step, or the
            // restore would touch bones the hide never changed.
            if (layer instanceof ModelLayer modelLayer && !modelLayer.textureLayers().isEmpty()) {
                return;
            }

            for (String boneName : layer.hideBones()) {
                restoreOverlayBone(model, player, boneName);
                // Each hidden name is restored along with its "_2" variant. For example, "jacket"
                // also restores "jacket_2", which layerParts ties to field_7564.
                restoreOverlayBone(model, player, boneName + "_2");
            }
        });
    }

    private void restoreOverlayBone(BakedGeoModel model, class_742 player, String boneName) {
        model.getBone(boneName).ifPresent(bone -> {
            class_1664 modelPart = layerParts.get(boneName);
            // A bone becomes visible unless it has a mapped part whose method_7348 check fails.
            // Names absent from layerParts are therefore always shown again.
            bone.setHidden(modelPart != null && !player.method_7348(modelPart));
        });
    }

    public ArmModel getModel() {
        return this.model;
    }
}
