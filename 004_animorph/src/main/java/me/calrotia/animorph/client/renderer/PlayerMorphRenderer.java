/*
 * Draws a player through a GeckoLib replaced-entity renderer using the player's own morph model,
 * then draws text bones and a name label on top. method_3936 hands the entity to defaultRender,
 * which bakes the model, resets bone visibility in preRender through modelState, applies layer
 * bone hiding, renders the geometry and layers, and finally calls renderFinal, which draws text
 * with renderTexts. Bone visibility is rebuilt every frame from the player's state, the
 * first-person hide list and the static layerParts map. renderCamera is a separate entry point
 * that runs the current animations and moves a pose stack to the "camera" bone. Text cubes are
 * skipped by renderCube and drawn later by renderTexts with depth testing off.
 */
package me.calrotia.animorph.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.api.ILayer;
import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.client.interfaces.GeoBonePolyMeshAccess;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.interfaces.geo.GeoCubeAccess;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.geo.ParsedPolyMesh;
import me.calrotia.animorph.client.models.textures.CustomNativeImageBackedTexture;
import me.calrotia.animorph.client.ragdoll.entity.FakeClientPlayer;
import me.calrotia.animorph.client.renderer.layers.MorphArmorRenderLayer;
import me.calrotia.animorph.client.renderer.layers.MorphCapeRenderLayer;
import me.calrotia.animorph.client.renderer.layers.MorphElytraRenderLayer;
import me.calrotia.animorph.client.renderer.layers.MorphHeldItemRenderLayer;
import me.calrotia.animorph.client.renderer.layers.MorphLayersRenderLayer;
import me.calrotia.animorph.client.utils.GeckoUtils;
import me.calrotia.animorph.client.utils.TextUtils;
import me.calrotia.animorph.common.models.ModelLayer;

import net.minecraft.class_1309;
import net.minecraft.class_1664;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_270;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5244;
import net.minecraft.class_5617;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_8646;
import net.minecraft.class_9013;
import net.minecraft.class_9025;
import net.minecraft.class_922;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.loading.math.MolangQueries;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.util.ClientUtil;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.RenderUtil;

public class PlayerMorphRenderer extends GeoReplacedEntityRenderer<class_742, IPlayerMorph> {
    /**
     * Maps bone names to class_1664 entries and is built once for all instances; modelState walks
     * it every frame and shows or hides each matching bone according to method_7348.
     */
    private final static Map<String, class_1664> layerParts = new HashMap<>();

    static {
        // Each class_1664 value is keyed by its method_7429 string, so a bone with exactly that
        // name is toggled by that entry.
        for (class_1664 part : class_1664.values()) {
            layerParts.put(part.method_7429(), part);
        }

        // These extra bone names point at entries that are already present, so a second bone
        // follows the same toggle as the first; a name matching an earlier key would replace that
        // key's entry.
        layerParts.put("jacket_2", class_1664.field_7564);
        layerParts.put("left_sleeve_hand", class_1664.field_7568);
        layerParts.put("right_sleeve_hand", class_1664.field_7570);
        layerParts.put("left_pants_foot", class_1664.field_7566);
        layerParts.put("right_pants_foot", class_1664.field_7565);
    }

    /**
     * Returns null for any bone name that is not a key in layerParts.
     */
    public static class_1664 getPlayerModelPart(String boneName) {
        return layerParts.get(boneName);
    }

    /**
     * Kept in a field as well as registered as a layer, because modelState must tell this layer
     * which bones are hidden through changeStateBone.
     */
    private final MorphArmorRenderLayer morphArmorRenderLayer;

    public PlayerMorphRenderer(class_5617.class_5618 renderManager, PlayerMorphModel model, boolean slim) {
        super(renderManager, model, null);

        this.addRenderLayer(morphArmorRenderLayer = new MorphArmorRenderLayer(this, model, renderManager.method_48481()));
        this.addRenderLayer(new MorphHeldItemRenderLayer(this, renderManager.method_43338()));
        this.addRenderLayer(new MorphCapeRenderLayer(this, model));
        this.addRenderLayer(new MorphElytraRenderLayer(this, model));
        this.addRenderLayer(new MorphLayersRenderLayer(this, model));
    }

    @Override
    public void method_3936(class_742 entity, float entityYaw, float partialTick, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        // currentEntity must be set before rendering, because applyRotations, renderTexts and the
        // label code cast it to class_742 and read it.
        currentEntity = entity;
        IPlayerMorph playerMorph = (IPlayerMorph) entity;

        // Passing null for the render type and buffer makes defaultRender resolve both itself.
        defaultRender(poseStack, playerMorph, bufferSource, null, null, entityYaw, partialTick, packedLight);
    }

    @Override
    public void preRender(class_4587 poseStack, IPlayerMorph animatable, BakedGeoModel model, @Nullable class_4597 bufferSource, @Nullable class_4588 buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // Visibility is reset only on the first pass; a re-render keeps the hidden states already
        // set for this frame, including those changed after modelState.
        if (!isReRender) {
            this.modelState(animatable, model, animatable.animorph$isRenderFirstPerson());
        }

        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * For each layer id in the morph's model properties, a ModelLayer that has texture layers is
     * skipped, and any other layer hides each bone it lists. A name with no matching bone is
     * ignored. This runs after preApplyRenderLayers and before actuallyRender, so these bones stay
     * hidden for the main pass even though modelState showed them.
     */
    private void hideOverlayBonesForTextureLayers(IPlayerMorph animatable, BakedGeoModel model) {
        for (String layerId : animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getLayers().keySet()) {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(layerId);
            if (layer instanceof ModelLayer modelLayer && !modelLayer.textureLayers().isEmpty()) {
                continue;
            }

            for (String boneName : layer.hideBones()) {
                model.getBone(boneName).ifPresent(bone -> bone.setHidden(true));
            }
        }
    }

    @Override
    public void defaultRender(class_4587 poseStack, IPlayerMorph animatable, class_4597 bufferSource, @Nullable class_1921 renderType, @Nullable class_4588 buffer, float yaw, float partialTick, int packedLight) {
        // The baked model is looked up per animatable; when it is null nothing is pushed or drawn
        // and no cleanup runs.
        BakedGeoModel model = animatable.animorph$getModel().getBakedModel(animatable);
        if (model == null)
            return;

        // This push is matched by the pop below, and renderFinal runs after that pop, so text is
        // placed from the outer pose rather than the model pose.
        poseStack.method_22903();

        // Colour and overlay are worked out once and passed unchanged to every later stage.
        int renderColor = this.getRenderColor(animatable, partialTick, packedLight).argbInt();
        int packedOverlay = getPackedOverlay(animatable, 0, partialTick);
        ((PlayerMorphModel) this.getGeoModel()).updateModel(model);

        // With no render type given, one is built from getTextureLocation; a buffer is fetched
        // only when that produced a non-null type.
        if (renderType == null)
            renderType = getRenderType(animatable, this.getTextureLocation(animatable), bufferSource, partialTick);

        if (buffer == null && renderType != null)
            buffer = bufferSource.getBuffer(renderType);

        preRender(poseStack, animatable, model, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, renderColor);

        // When the pre-render event returns false, everything inside is skipped, but the pop,
        // renderFinal, cleanup and Molang clear still run.
        if (firePreRenderEvent(poseStack, model, bufferSource, partialTick, packedLight)) {
            preApplyRenderLayers(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
            // Must come after preApplyRenderLayers and before actuallyRender, so layer-driven
            // hiding wins over the reset done in preRender.
            hideOverlayBonesForTextureLayers(animatable, model);
            actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, renderColor);
            applyRenderLayers(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
            postRender(poseStack, animatable, model, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, renderColor);
            firePostRenderEvent(poseStack, model, bufferSource, partialTick, packedLight);
        }

        poseStack.method_22909();

        // Runs after the pop so it draws in the outer pose, while the baked model still holds this
        // frame's bone transforms.
        renderFinal(poseStack, animatable, model, bufferSource, buffer, partialTick, packedLight, packedOverlay, renderColor);
        doPostRenderCleanup();
        //clear from molang
        MolangQueries.clearActor();
    }

    @Override
    public void renderFinal(class_4587 poseStack, IPlayerMorph animatable, BakedGeoModel model, class_4597 bufferSource, @Nullable class_4588 buffer, float partialTick, int packedLight, int packedOverlay, int colour) {
        super.renderFinal(poseStack, animatable, model, bufferSource, buffer, partialTick, packedLight, packedOverlay, colour);

        // Text is drawn after GeckoLib's own final step so it lands on top of everything already
        // queued.
        this.renderTexts(poseStack, animatable, model, bufferSource, packedLight, partialTick);
    }

    /**
     * Rebuilds the body transform used in the main pass (bed offset, native scale, rotations)
     * because the model's pose has already been popped. It then walks every top-level bone through
     * TextUtils with the depth test off, so text shows through the geometry.
     */
    private void renderTexts(class_4587 matrices, IPlayerMorph animatable, BakedGeoModel model, class_4597 bufferSource, int packedLight, float partialTick) {
        var player = animatable.animorph$getPlayer();
        // No text is drawn when there is no player or when method_7325 is true.
        if (player == null || player.method_7325()) return;

        matrices.method_22903();

        // Passed to getLerpBodyRot only when method_5765 is true and method_5854 is not null.
        boolean shouldSit = player.method_5765() && (player.method_5854() != null);
        float lerpBodyRot = GeckoUtils.getLerpBodyRot(partialTick, player, shouldSit);

        // In pose field_18078 the stack is pushed back along the bed direction by the eye height
        // at field_18076 minus 0.1; for example, an eye height of 0.3 with a direction whose x
        // step is 1 and z step is 0 moves the stack by -0.2 on x.
        if (((class_742) this.currentEntity).method_18376() == class_4050.field_18078) {
            class_2350 bedOrientation = animatable.animorph$getPlayer().method_18401();

            if (bedOrientation != null) {
                float eyePosOffset = animatable.animorph$getPlayer().method_18381(class_4050.field_18076) - 0.1F;
                matrices.method_46416(-bedOrientation.method_10148() * eyePosOffset, 0.0F, -bedOrientation.method_10165() * eyePosOffset);
            }
        }

        // Scaling comes before applyRotations, so any translation there is in scaled units;
        // applyRotations divides its lift by this same value to cancel that.
        float nativeScale = animatable.animorph$getPlayer().method_55693();
        float ageInTicks = ((class_742) this.currentEntity).field_6012 + partialTick;

        matrices.method_22905(nativeScale, nativeScale, nativeScale);
        applyRotations(animatable, matrices, ageInTicks, lerpBodyRot, partialTick, nativeScale);

        RenderSystem.disableDepthTest();

        // Each top-level bone is handed to TextUtils, which recurses into its children.
        model.topLevelBones().forEach(bone -> TextUtils.renderTextRecursive(matrices, animatable, bone, bufferSource, packedLight, this.method_3932()));

        RenderSystem.enableDepthTest();

        matrices.method_22909();
    }

    /**
     * Returning before the super call also skips every child of the camera bone. The passed buffer
     * is ignored and a new one is fetched from bufferSource for renderType.
     */
    @Override
    public void renderRecursively(class_4587 poseStack, IPlayerMorph animatable, GeoBone bone, class_1921 renderType, class_4597 bufferSource, class_4588 buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        //We don't want to render the camera bone so just skip it as it is invisible and should not show up in model
        if (bone.getName().equalsIgnoreCase("camera"))
            return;

        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, bufferSource.getBuffer(renderType), isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /**
     * Returns false and leaves the stack untouched when the model has no "camera" bone. Otherwise
     * it advances the animations for this frame so the bone is up to date, then moves the stack to
     * that bone's position and rotation. The return value tells the caller whether the stack was
     * changed.
     */
    public boolean renderCamera(class_4587 matrixStack, IPlayerMorph playerMorph, float partialTick) {
        PlayerMorphModel model = playerMorph.animorph$getModel();
        GeoBone cameraBone = model.getBone("camera").orElse(null);

        if (cameraBone == null) return false;

        // The player's method_5628 id is the instance id for both the animation manager and
        // handleAnimations.
        long instanceId = playerMorph.animorph$getPlayer().method_5628();

        playerMorph.getAnimatableInstanceCache().getManagerForId(instanceId);

        double animTime = playerMorph.getTick(playerMorph);
        // Limb swing and swing amount are 0 and moving is false, so only the tick and entity data
        // set next affect the animations.
        AnimationState<IPlayerMorph> animationState = new AnimationState<>(playerMorph, 0, 0, partialTick, false);
        animationState.setData(DataTickets.TICK, animTime);
        animationState.setData(DataTickets.ENTITY, playerMorph.animorph$getPlayer());

        // Apply the current animations so the camera bone's transform is up to date
        model.handleAnimations(playerMorph, instanceId, animationState, partialTick);

        float scale = playerMorph.animorph$getPlayer().method_55693();

        applyCameraTransform(matrixStack, cameraBone, scale);
        return true;
    }

    /**
     * Bone values are in model units, so each is divided by 16 and multiplied by the player scale;
     * a posY of 8 at scale 1 gives 0.5. Y and Z are negated between bone space and the stack. The
     * stack moves to the pivot, applies the rotations, adds the bone offset, then moves back by
     * the pivot. A pivot of (0, 24, 0) at scale 1 moves by -1.5 on y and later by +1.5.
     */
    private void applyCameraTransform(class_4587 matrixStack, GeoBone bone, float playerScale) {
        float posX = bone.getPosX() / 16f * playerScale;
        float posY = bone.getPosY() / 16f * playerScale;
        float posZ = bone.getPosZ() / 16f * playerScale;

        float pivotX = bone.getPivotX() / 16f * playerScale;
        float pivotY = bone.getPivotY() / 16f * playerScale;
        float pivotZ = bone.getPivotZ() / 16f * playerScale;

        float rotX = bone.getRotX();
        float rotY = bone.getRotY();
        float rotZ = bone.getRotZ();

        matrixStack.method_46416(pivotX, -pivotY, -pivotZ);

        // Rotations are applied in Z, Y, X order with negated angles, and any zero angle is
        // skipped.
        if (rotZ != 0) matrixStack.method_22907(class_7833.field_40718.rotation(-rotZ));
        if (rotY != 0) matrixStack.method_22907(class_7833.field_40716.rotation(-rotY));
        if (rotX != 0) matrixStack.method_22907(class_7833.field_40714.rotation(-rotX));

        matrixStack.method_46416(posX, -posY, -posZ);
        matrixStack.method_46416(-pivotX, pivotY, pivotZ);
    }

    @Override
    protected void applyRotations(IPlayerMorph animatable, class_4587 poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        if (animatable instanceof FakeClientPlayer) {
            return;
        }

        // The shake adds cos(age × 3.25) × π × 0.4 degrees to the yaw, so it swings by at most
        // about 1.26 degrees either way.
        if (this.isShaking(animatable))
            rotationYaw += (float) (Math.cos(((class_742) this.currentEntity).field_6012 * 3.25D) * Math.PI * 0.4D);

        // The base yaw turn is skipped in pose field_18078, because the bed branch below sets its
        // own yaw.
        if (!((class_742) this.currentEntity).method_41328(class_4050.field_18078))
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F - rotationYaw));

        if (this.currentEntity instanceof class_1309 livingEntity) {
            // When method_6123 is true the body is tilted by -90 minus method_36455 on X and spun
            // by -75 degrees per tick on Y.
            if (livingEntity.method_6123()) {
                poseStack.method_22907(class_7833.field_40714.rotationDegrees(-90.0F - livingEntity.method_36455()));
                poseStack.method_22907(class_7833.field_40716.rotationDegrees((livingEntity.field_6012 + partialTick) * -75.0F));
            } else if (livingEntity.method_41328(class_4050.field_18078)) {
                class_2350 bedOrientation = livingEntity.method_18401();

                // Uses the bed direction's angle when there is one and falls back to rotationYaw,
                // then adds a fixed 270-degree turn.
                poseStack.method_22907(class_7833.field_40716.rotationDegrees(bedOrientation != null ? RenderUtil.getDirectionAngle(bedOrientation) : rotationYaw));
                poseStack.method_22907(class_7833.field_40716.rotationDegrees(270.0F));
            } else if (class_922.method_38563(livingEntity)) {
                // Dividing by nativeScale cancels the earlier scale: a method_17682 of 1.8 at
                // scale 2 translates by 0.95, which is 1.9 after scaling, before the 180-degree Z
                // flip.
                poseStack.method_46416(0.0F, (livingEntity.method_17682() + 0.1F) / nativeScale, 0.0F);
                poseStack.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
            }
        }
    }

    @Override
    public boolean method_3933(class_742 entity, class_4604 frustum, double x, double y, double z) {
        return super.method_3933(entity, frustum, x, y, z);
    }

    @Override
    protected void method_3926(class_742 entity, class_2561 text, class_4587 matrices, class_4597 vertexConsumers, int light, float tickDelta) {
        // The label distance comes from method_23168 on field_4676 and is compared with 100 below.
        double distance = this.field_4676.method_23168(entity);

        matrices.method_22903();

        if (distance < 100.0D) {
            class_269 scoreboard = entity.method_7327();
            class_266 scoreboardObjective = scoreboard.method_1189(class_8646.field_45158);

            // With an objective in slot field_45158, an extra label made of the score, the
            // field_41874 separator and the objective's method_1114 text is drawn first. The stack
            // is then raised 0.25875 so the main label sits above it, and the push and pop keep
            // that shift local.
            if (scoreboardObjective != null) {
                class_9013 readableScoreboardScore = scoreboard.method_55430(entity, scoreboardObjective);
                class_2561 scoreComponent = class_9013.method_55398(readableScoreboardScore, scoreboardObjective.method_55380(class_9025.field_47566));

                super.method_3926(entity, class_2561.method_43473().method_10852(scoreComponent).method_10852(class_5244.field_41874).method_10852(scoreboardObjective.method_1114()), matrices, vertexConsumers, light, tickDelta);
                matrices.method_46416(0.0F, 0.25875F, 0.0F);
            }
        }

        super.method_3926(entity, text, matrices, vertexConsumers, light, tickDelta);

        matrices.method_22909();
    }

    @Override
    @Nullable
    public class_1921 getRenderType(IPlayerMorph animatable, class_2960 texture, @Nullable class_4597 bufferSource, float partialTick) {
        return super.getRenderType(animatable, texture, bufferSource, partialTick);
    }

    /**
     * Unlike the overload above, the texture comes from the morph model's getTextureResource
     * instead of getTextureLocation.
     */
    @Nullable
    public class_1921 getRenderType(IPlayerMorph animatable, @Nullable class_4597 bufferSource, float partialTick) {
        return super.getRenderType(animatable, animatable.animorph$getModel().getTextureResource(animatable), bufferSource, partialTick);
    }

    @Override
    public boolean method_3921(class_742 entity) {
        // Compared with maxDistance squared: 32 gives 1024 when method_21751 is true, otherwise 64
        // gives 4096.
        double distanceSq = this.field_4676.method_23168(entity);
        float maxDistance = entity.method_21751() ? 32.0F : 64.0F;

        if (distanceSq >= (maxDistance * maxDistance))
            return false;

        class_310 minecraftClient = class_310.method_1551();
        class_746 clientPlayerEntity = minecraftClient.field_1724;
        boolean visible = !entity.method_5756(clientPlayerEntity);

        // For another player on a team, the team's rule alone decides the result. field_1442
        // follows visibility, and field_1443 never shows the label. field_1444 needs the same team
        // and then either method_1199 or visibility. field_1446 needs a different team plus
        // visibility. When the viewer has no team, visibility decides each rule except field_1443.
        if (entity != clientPlayerEntity) {
            class_270 abstractTeam = entity.method_5781();
            class_270 abstractTeam2 = clientPlayerEntity.method_5781();

            if (abstractTeam != null) {
                class_270.class_272 visibilityRule = abstractTeam.method_1201();

                return switch (visibilityRule) {
                    case field_1442 -> visible;
                    case field_1443 -> false;
                    case field_1444 ->
                            abstractTeam2 == null ? visible : abstractTeam.method_1206(abstractTeam2) && (abstractTeam.method_1199() || visible);
                    case field_1446 ->
                            abstractTeam2 == null ? visible : !abstractTeam.method_1206(abstractTeam2) && visible;
                };
            }
        }

        // The local player, or a player with no team, shows a label only when method_1498 holds,
        // the player is not the camera entity, the player is visible and method_5782 is false.
        return class_310.method_1498() && entity != minecraftClient.method_1560() && visible && !entity.method_5782();
    }

    @Override
    public class_243 method_23169(class_742 abstractClientPlayerEntity, float partialTick) {
        class_742 player = class_310.method_1551().field_1724;
        // The local player drawn in first person is shifted by the offset from its first-person
        // model options instead of the normal offset.
        if (abstractClientPlayerEntity == player && player instanceof IPlayerMorph playerMorph && playerMorph.animorph$isRenderFirstPerson()) {
            return GeckoUtils.updatePositionOffset(abstractClientPlayerEntity, partialTick, GeckoUtils.vector3ToVec3d(playerMorph.animorph$getFirstPersonProperty().modelOptions().offset()));
        }

        // When method_18276 is true the model drops by scale × 2 / 16, so 0.125 at scale 1;
        // otherwise the inherited offset is used.
        return abstractClientPlayerEntity.method_18276() ?
                new class_243(0, abstractClientPlayerEntity.method_55693() * -2f / 16.0, 0) : super.method_23169(abstractClientPlayerEntity, partialTick);
    }

    @Override
    public Color getRenderColor(IPlayerMorph animatable, float partialTick, int packedLight) {
        Color color = super.getRenderColor(animatable, partialTick, packedLight);

        // Invisible players that the client can still see are drawn translucent
        if (animatable.animorph$getPlayer().method_5767() && !animatable.animorph$getPlayer().method_5756(ClientUtil.getClientPlayer())) {
            // Alpha is scaled by 38/255, so a fully opaque 255 becomes 38 before method_15386 is
            // applied.
            return Color.ofARGB(class_3532.method_15386(color.getAlpha() * 38 / 255f), color.getRed(), color.getGreen(), color.getBlue());
        }

        return color;
    }

    /**
     * Runs at most once per frame, before GeckoLib's pre-render. When method_7325 is true, every
     * bone is hidden except head and hat and their ancestors. Otherwise it shows every bone and
     * clears the armor layer's bone states, applies the first-person hide list for the local
     * player, and applies layerParts last. Because layerParts runs last, a bone named in it has
     * its first-person hiding replaced by the method_7348 result.
     */
    private void modelState(IPlayerMorph animatable, BakedGeoModel model, boolean isFirstPerson) {
        class_742 player = animatable.animorph$getPlayer();

        // FakeClientPlayer instances have their animator controllers replaced with an empty set.
        if (animatable instanceof FakeClientPlayer) {
            animatable.animorph$setAnimatorControllers(Set.of());
        }

        if (player.method_7325()) {
            model.topLevelBones().forEach(bone -> setHiddenRecursively(bone, true));

            model.getBone("head").ifPresent(this::showWithParents);
            model.getBone("hat").ifPresent(this::showWithParents);
        } else {
            class_310 client = class_310.method_1551();

            for (GeoBone bone : model.topLevelBones()) {
                setHiddenRecursively(bone, false);
                morphArmorRenderLayer.changeStateBone(bone.getName(), false);
            }

            if (client.field_1724 == player && isFirstPerson) {
                // Each first-person hidden bone is also reported to the armor layer, so armor
                // parts on that bone follow the same state.
                animatable.animorph$getFirstPersonProperty().modelOptions().hideBones().forEach(boneName -> {
                    model.getBone(boneName).ifPresent(geoBone -> setHiddenRecursively(geoBone, true));
                    morphArmorRenderLayer.changeStateBone(boneName, true);
                });
            }

            layerParts.forEach((boneName, part) -> {
                if (part == null) return;

                model.getBone(boneName).ifPresent(partBone -> partBone.setHidden(!player.method_7348(part)));
            });
        }
    }

    /**
     * Only the chain from this bone up to the root is shown; sibling bones keep their hidden
     * state.
     */
    private void showWithParents(GeoBone bone) {
        bone.setHidden(false);

        GeoBone parent = bone.getParent();
        while (parent != null) {
            parent.setHidden(false);
            parent = parent.getParent();
        }
    }

    /**
     * Depth-first: the bone is set before its children, and every descendant gets the same value.
     */
    private void setHiddenRecursively(GeoBone bone, boolean hidden) {
        bone.setHidden(hidden);

        for (GeoBone child : bone.getChildBones()) {
            setHiddenRecursively(child, hidden);
        }
    }

    @Override
    public void renderCubesOfBone(class_4587 matrices, GeoBone bone, class_4588 buffer, int packedLight, int packedOverlay, int colour) {
        super.renderCubesOfBone(matrices, bone, buffer, packedLight, packedOverlay, colour);
        // Poly mesh geometry goes into the same buffer after the bone's ordinary cubes.
        tryRenderPolyMesh(matrices, bone, buffer, packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCube(class_4587 poseStack, GeoCube cube, class_4588 buffer, int packedLight, int packedOverlay, int colour) {
        // Text cubes are drawn separately by renderTexts
        if (cube instanceof GeoCubeAccess access && access.animorph$getTextCubeProperty() != null) return;

        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
    }

    private void tryRenderPolyMesh(class_4587 matrices, GeoBone geoBone, class_4588 buffer, int packedLight, int packedOverlay, int colour) {
        // Every bone is cast to GeoBonePolyMeshAccess, and a bone with no parsed mesh draws
        // nothing extra.
        GeoBonePolyMeshAccess access = (GeoBonePolyMeshAccess) geoBone;
        ParsedPolyMesh polyMesh = access.animorph$getPolyMesh();

        if (polyMesh != null) {
            matrices.method_22903();
            // The mesh is mirrored on X inside its own push and pop, so the flip does not reach
            // later cubes; the bone's texture size is passed along for UV mapping.
            matrices.method_22905(-1F, 1F, 1F);

            PolyMeshRenderer.render(matrices, polyMesh, buffer, packedLight, packedOverlay, colour, access.animorph$getTextureWidth(), access.animorph$getTextureHeight());

            matrices.method_22909();
        }
    }

    @Override
    public void updateAnimatedTextureFrame(IPlayerMorph animatable) {
        // After the base frame update, each registered texture for the morph's texture layers is
        // refreshed, and any id with no registered texture is skipped.
        super.updateAnimatedTextureFrame(animatable);

        // Texture layers
        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getTextureLayers().forEach(textureLayer -> {
            class_2960 texture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayer);

            if (texture != null) {
                CustomNativeImageBackedTexture.setAndUpdate(texture);
            }
        });

        // Model layers (with original textures)
        animatable.animorph$getModel().getData().getPlayerMorphInfo().getModelProperty().getModelLayers().forEach(modelLayerId -> {
            ILayer layer = AnimorphClient.getModelsManager().getLayer(modelLayerId);
            // Ids that do not resolve to a ModelLayer are skipped. For each remaining layer, its
            // own texture layers are refreshed first, then the texture registered under the
            // layer's modelId.
            if (!(layer instanceof ModelLayer modelLayer)) return;

            String layerModelId = modelLayer.modelId();
            class_2960 texture = AnimorphClient.getTexturesManager().getTextureLayer(layerModelId);

            modelLayer.textureLayers().forEach(textureLayer -> {
                class_2960 textTexture = AnimorphClient.getTexturesManager().getTextureLayer(textureLayer);

                if (textTexture != null) {
                    CustomNativeImageBackedTexture.setAndUpdate(textTexture);
                }
            });

            if (texture != null) {
                CustomNativeImageBackedTexture.setAndUpdate(texture);
            }
        });
    }
}
