/*
 * Shared base for Animorph animation controllers, giving subclasses helpers to call from their
 * state handlers. A per-key transition table lets applyTransition pick a blend length per
 * animation, falling back to the controller-wide transition time. It also wires sound keyframes to
 * the owning player and decides whether an emote blocks this controller. Finally, it turns a held
 * item stack into an ordered list of animation keys to try.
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
import me.calrotia.animorph.client.models.LayerEmoteState;
import me.calrotia.animorph.client.models.PlayerMorphModel;
import me.calrotia.animorph.client.models.data.CustomMorphData;
import me.calrotia.animorph.client.utils.CustomDataTickets;

import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1766;
import net.minecraft.class_1787;
import net.minecraft.class_1792;
import net.minecraft.class_1794;
import net.minecraft.class_1799;
import net.minecraft.class_1810;
import net.minecraft.class_1819;
import net.minecraft.class_1820;
import net.minecraft.class_1821;
import net.minecraft.class_1829;
import net.minecraft.class_1831;
import net.minecraft.class_1835;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_742;
import net.minecraft.class_7923;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;

public class CustomAnimationController extends AnimorphController {
	protected final class_310 client = class_310.method_1551();
	/**
	 * Keyed by animation name and replaced as a whole by setAnimationTransitions, which stores the
	 * given map reference directly.
	 */
	private Map<String, Integer> animationTransitions = new HashMap<>();

	public CustomAnimationController(String controllerName, int transitionTime) {
		super(controllerName, transitionTime);
	}

	public void setAnimationTransitions(Map<String, Integer> transitions) {
		this.animationTransitions = transitions;
	}

	/**
	 * With a table of {"attack"=5} and a transition time of 10, "attack" gets 5 and any other key,
	 * such as "walk", gets 10. The chosen length is set on the whole controller, not only on this
	 * key.
	 */
	protected void applyTransition(AnimationState<IPlayerData> state, String animKey) {
		int time = this.animationTransitions.getOrDefault(animKey, this.transitionTime);
		state.getController().transitionLength(time);
	}

	/**
	 * Each sound keyframe's sound string is parsed with class_2960.method_60654, wrapped by
	 * class_3414.method_47908 and handed to the animatable's player through method_56078.
	 */
	public void enableSoundHandler(AnimationController<IPlayerData> controller) {
		controller.setSoundKeyframeHandler(event -> {
			class_742 player = ((IPlayerData) event.getAnimatable()).animorph$getPlayer();
			player.method_56078(class_3414.method_47908(class_2960.method_60654(event.getKeyframeData().getSound())));
		});
	}

	public void enableParticleHandler(AnimationController<IPlayerData> controller) {
		controller.setParticleKeyframeHandler(event -> ((IPlayerData) event.getAnimatable()).animorph$getPlayer());
	}

	/**
	 * Resets only when an animation is current, and always returns STOP, so a handler can return
	 * this result directly.
	 */
	protected PlayState reset(AnimationState<IPlayerMorph> animationState) {
		if (animationState.getController().getCurrentAnimation() != null)
			animationState.resetCurrentAnimation();

		return PlayState.STOP;
	}

	/**
	 * The cast is unconditional: the entity's model must be a PlayerMorphModel, or a
	 * ClassCastException is thrown.
	 */
	protected CustomMorphData getMorphData(IPlayerData entity) {
		return ((PlayerMorphModel) entity.animorph$getModel()).getData();
	}

	/**
	 * A controller with a LAYER_ID looks only at its own layer and ignores the main emote, and an
	 * unknown layer counts as not emoting. A controller without a layer is blocked by the main
	 * emote unless that emote lists this controllerName as an exception.
	 */
	protected boolean hasEmoting(CustomMorphData data, AnimationState<IPlayerData> animationState) {
		String layerId = animationState.getData(CustomDataTickets.LAYER_ID);

		if (layerId != null) {
			LayerEmoteState layerState = data.getLayersEmoteState().getLayer(layerId);
			return layerState != null && layerState.hasEmoting();
		}

		if (data.getEmoteState().hasEmoting()) {
			// If it's an emote, check if it has an exception for this controller
			return !data.getEmoteState().hasException(this.controllerName);
		}

		return false;
	}

	/**
	 * Candidates run from most to least specific. The LinkedHashSet keeps insertion order and
	 * drops repeats, so "weapon" added by both instanceof chains appears once, at its first
	 * position. For example, a class_1743 item gives [registry key, "axe", "tool", "weapon"]. An
	 * empty stack or a null item gives an empty list.
	 */
	protected List<String> getItemAnimationCandidates(class_1799 itemStack) {
		if (itemStack.method_7960() || itemStack.method_7909() == null) return List.of();

		class_1792 item = itemStack.method_7909();
		Set<String> candidates = new LinkedHashSet<>();

		// Item specific animation
		candidates.add(class_7923.field_41178.method_10221(item).method_12832());

		if (item instanceof class_1829) {
			candidates.add("sword");
			candidates.add("weapon");
		} else if (item instanceof class_1835) {
			candidates.add("trident");
			candidates.add("weapon");
		} else if (item instanceof class_1753) {
			candidates.add("bow");
			candidates.add("weapon");
		} else if (item instanceof class_1764) {
			candidates.add("crossbow");
			candidates.add("weapon");
		} else if (item instanceof class_1819) {
			candidates.add("shield");
		}

		// This chain is independent of the one above, so one item can collect both a weapon-type
		// key and a tool key.
		if (item instanceof class_1743) {
			candidates.add("axe");
			candidates.add("tool");
			candidates.add("weapon");
		} else if (item instanceof class_1810) {
			candidates.add("pickaxe");
			candidates.add("tool");
			candidates.add("mining_tool");
		} else if (item instanceof class_1821) {
			candidates.add("shovel");
			candidates.add("tool");
			candidates.add("mining_tool");
		} else if (item instanceof class_1794) {
			candidates.add("hoe");
			candidates.add("tool");
		} else if (item instanceof class_1820) {
			candidates.add("shears");
			candidates.add("tool");
		} else if (item instanceof class_1787) {
			candidates.add("fishing_rod");
			candidates.add("tool");
		} else if (item instanceof class_1766) {
			candidates.add("mining_tool");
			candidates.add("tool");
		} else if (item instanceof class_1831) {
			candidates.add("tool");
		}

		// The copy keeps the set's order for callers that try candidates in sequence.
		return new ArrayList<>(candidates);
	}
}
