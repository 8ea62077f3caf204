/*
 * Base for the player-morph animation controllers, holding shared helpers for playing animations
 * and reading morph data. Before an animation plays, a per-animation AnimationTuning map sets the
 * controller's transition length, override flag and variant mode; then the variant picked by
 * resolveVariant is queued. Other helpers wire keyframe sounds to the player, check whether the
 * morph is emoting for a layer or for this controller, and build an ordered list of names for the
 * held item, from its exact id to broad categories.
 */
package me.calrotia.animorph.client.controllers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.api.AnimorphController;
import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.client.interfaces.IPlayerMorph;
import me.calrotia.animorph.client.interfaces.geo.IAnimationController;
import me.calrotia.animorph.client.models.CustomRawAnimation;
import me.calrotia.animorph.client.models.LayerEmoteState;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.utils.CustomDataTickets;
import me.calrotia.animorph.common.models.AnimationTuning;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;

public class CustomAnimationController extends AnimorphController {

    protected final Minecraft client;
    /**
     * Keyed by animation name and empty until setAnimationTransitions is called, so every lookup
     * falls back to the controller's default transition time.
     */
    private Map<String, AnimationTuning> animationTransitions = new HashMap<>();

    public CustomAnimationController(String controllerName, int transitionTime) {
        super(controllerName, transitionTime);
        this.client = Minecraft.getInstance();
    }

    public void setAnimationTransitions(Map<String, AnimationTuning> transitions) {
        // Keeps the given map itself rather than a copy, so later changes the caller makes to it
        // are seen by applyTransition.
        this.animationTransitions = transitions;
    }

    /**
     * Sets the controller's transition length, override flag and variant mode for the animation about to play.
     */
    protected void applyTransition(AnimationState<IPlayerData> state, String animKey) {
        AnimationTuning tuning = animationTransitions.get(animKey);
        // A tuning time of -1 means "use the default": with a default of 5, a tuning of 10 gives
        // 10, while a tuning of -1 or no entry gives 5.
        int time = tuning != null && tuning.transitionTime() != -1 ? tuning.transitionTime() : this.transitionTime;
        state.getController().transitionLength(time);
        if (state.getController() instanceof IAnimationController<?> ac) {
            // Null is passed when there is no tuning, which clears any override or variant mode
            // left over from the previous animation.
            ac.animorph$setCurrentOverride(tuning != null ? tuning.override() : null);
            ac.animorph$setCurrentVariantMode(tuning != null ? tuning.mode() : null);
        }
    }

    /** Plays {@code animation}, applying its {@link AnimationTuning}, swapping to a matching variant. */
    protected PlayState playAnimationVariant(AnimationState<IPlayerData> animationState, CustomRawAnimation animation) {
        return playAnimationVariant(animationState, animation.getAnimationName());
    }

    protected PlayState playAnimationVariant(AnimationState<IPlayerData> animationState, String baseAnimationName) {
        // Tuning is looked up by the base name, not the resolved variant, so every variant shares
        // its base animation's transition settings.
        applyTransition(animationState, baseAnimationName);
        return animationState.setAndContinue(resolveVariant(animationState, baseAnimationName).getRawAnimation());
    }

    public void enableSoundHandler(AnimationController<IPlayerData> controller) {
        controller.setSoundKeyframeHandler(event -> {
            AbstractClientPlayer player = event.getAnimatable().animorph$getPlayer();
            // The keyframe's sound string must be a valid resource location, because
            // ResourceLocation.parse throws on a malformed id and the exception escapes the
            // handler.
            player.makeSound(SoundEvent.createVariableRangeEvent(ResourceLocation.parse(event.getKeyframeData().getSound())));
        });
    }

    public void enableParticleHandler(AnimationController<IPlayerData> controller) {
        controller.setParticleKeyframeHandler(event -> event.getAnimatable().animorph$getPlayer());
    }

    protected PlayState reset(AnimationState<IPlayerMorph> animationState) {
        // Resets only when something is queued, but always returns STOP, so the controller halts
        // either way.
        if (animationState.getController().getCurrentAnimation() != null) {
            animationState.resetCurrentAnimation();
        }
        return PlayState.STOP;
    }

    protected CustomMorphData getMorphData(IPlayerData entity) {
        // The cast requires the entity's model to be a PlayerMorphModel; any other model throws
        // ClassCastException.
        return ((PlayerMorphModel) entity.animorph$getModel()).getData();
    }

    /**
     * Whether {@code animationState} has an active emote. Layer-scoped states
     * check their own layer; otherwise the main emote state is checked,
     * unless this controller is listed as an exception.
     */
    protected boolean hasEmoting(CustomMorphData data, AnimationState<IPlayerData> animationState) {
        String layerId = animationState.getData(CustomDataTickets.LAYER_ID);
        if (layerId != null) {
            LayerEmoteState layerState = data.getLayersEmoteState().getLayer(layerId);
            return layerState != null && layerState.hasEmoting();
        }
        // The controller-name exception applies only to the main emote state; a layer-scoped state
        // ignores it.
        if (data.getEmoteState().hasEmoting()) {
            return !data.getEmoteState().hasException(this.controllerName);
        }
        return false;
    }

    /**
     * Generates candidate animation names for the item in hand:
     * specific item path -> broad weapon/tool categories.
     *
     * <p>Example for a Diamond Sword: {@code ["diamond_sword", "sword", "weapon"]}
     */
    protected List<String> getItemAnimationCandidates(ItemStack itemStack) {
        if (itemStack.isEmpty() || itemStack.getItem() == null) {
            // An empty stack yields an empty immutable list, so callers must not add to the
            // result.
            return List.of();
        }

        Item item = itemStack.getItem();
        // A LinkedHashSet keeps insertion order, most specific name first, and drops repeats: a
        // trident's path is "trident", so the category is not added twice and the result is
        // ["trident", "weapon"].
        Set<String> candidates = new LinkedHashSet<>();

        // 1. Exact item path (e.g. "diamond_sword")
        candidates.add(BuiltInRegistries.ITEM.getKey(item).getPath());

        // 2. Broad item-class (e.g. "sword")
        if (item instanceof SwordItem) {
            candidates.add("sword");
            candidates.add("weapon");
        } else if (item instanceof TridentItem) {
            candidates.add("trident");
            candidates.add("weapon");
        } else if (item instanceof BowItem) {
            candidates.add("bow");
            candidates.add("weapon");
        } else if (item instanceof CrossbowItem) {
            candidates.add("crossbow");
            candidates.add("weapon");
        } else if (item instanceof ShieldItem) {
            candidates.add("shield");
        }

        // This chain is independent of the one above, so one item can collect both weapon and tool
        // names, e.g. an iron axe gives ["iron_axe", "axe", "tool", "weapon"].
        if (item instanceof AxeItem) {
            candidates.add("axe");
            candidates.add("tool");
            candidates.add("weapon");
        } else if (item instanceof PickaxeItem) {
            candidates.add("pickaxe");
            candidates.add("tool");
            candidates.add("mining_tool");
        } else if (item instanceof ShovelItem) {
            candidates.add("shovel");
            candidates.add("tool");
            candidates.add("mining_tool");
        } else if (item instanceof HoeItem) {
            candidates.add("hoe");
            candidates.add("tool");
        } else if (item instanceof ShearsItem) {
            candidates.add("shears");
            candidates.add("tool");
        } else if (item instanceof FishingRodItem) {
            candidates.add("fishing_rod");
            candidates.add("tool");
        } else if (item instanceof DiggerItem) {
            candidates.add("mining_tool");
            candidates.add("tool");
        } else if (item instanceof TieredItem) {
            candidates.add("tool");
        }

        // Copies into a mutable ArrayList in the set's order, so callers can try the names in
        // sequence.
        return new ArrayList<>(candidates);
    }
}
