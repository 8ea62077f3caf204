/*
 * Gson deserializer that turns the "animation_controllers" object of an animator file into
 * AnimatorControllers. Each controller entry becomes an AnimatorController, and each of its states
 * gets three maps built by the helpers: animations with their play conditions, transitions with
 * their conditions, and blend times. Every condition string passes through
 * MolangPreprocessor.preprocess into a MathValue. Linked maps and sets keep the file's key order
 * throughout, so iteration order matches the JSON.
 */
package me.calrotia.animorph.client.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import me.calrotia.animorph.client.models.controllers.AnimationCondition;
import me.calrotia.animorph.client.models.controllers.AnimatorController;
import me.calrotia.animorph.client.models.controllers.AnimatorControllers;
import me.calrotia.animorph.client.models.controllers.AnimatorState;
import me.calrotia.animorph.client.models.controllers.TransitionCondition;
import me.calrotia.animorph.client.molang.MolangPreprocessor;

import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.loading.math.MathValue;

public class AnimatorControllerAdapter implements JsonDeserializer<AnimatorControllers> {

	@Override
	public AnimatorControllers deserialize(JsonElement json, Type type, final JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
		final JsonObject obj = json.getAsJsonObject().getAsJsonObject("animation_controllers");
		final Map<String, AnimatorController> controllers = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
			String controllerId = entry.getKey();
			AnimatorController controller = this.deserialize(controllerId, entry.getValue());
			controllers.put(controllerId, controller);
		}

		// True only with two or more controllers; one or zero controllers gives false.
		final boolean multiple = controllers.size() > 1;
		return new AnimatorControllers(controllers, multiple);
	}

	private AnimatorController deserialize(String controllerId, JsonElement json) {
		final JsonObject jsonObject = json.getAsJsonObject();
		// A missing initial_state becomes an empty string rather than null.
		final String initialState = jsonObject.has("initial_state") ? jsonObject.get("initial_state").getAsString() : "";
		final Set<AnimatorState> states = new LinkedHashSet<>();

		// The states object is required: if it is absent, getAsJsonObject returns null and the
		// loop below throws.
		final JsonObject statesObject = jsonObject.getAsJsonObject("states");
		for (Map.Entry<String, JsonElement> entry : statesObject.entrySet()) {
			String stateId = entry.getKey();
			JsonObject stateObject = entry.getValue().getAsJsonObject();

			final Map<String, AnimationCondition> conditions = this.deserializeAnimationConditions(stateObject);
			final Map<String, TransitionCondition> transitionConditions = this.deserializeTransitionConditions(stateObject);
			final Map<String, Float> blendsCurve = this.deserializeBlendsCurve(stateObject);
			AnimatorState state = new AnimatorState(stateId, conditions, transitionConditions, blendsCurve);
			states.add(state);
		}

		return new AnimatorController(controllerId, states, initialState);
	}

	private Map<String, Float> deserializeBlendsCurve(JsonObject stateObject) {
		Map<String, Float> blendsCurve = new LinkedHashMap<>();
		// blend_transition may be a number, stored under the key "default", or an object mapping
		// target state id to blend time. For example {"idle": 0.2, "run": 0.5} gives two entries,
		// and a missing field gives an empty map.
		JsonElement blendsCurveElement = stateObject.get("blend_transition");
		if (blendsCurveElement != null) {
			if (!blendsCurveElement.isJsonObject()) {
				float blendTime = blendsCurveElement.getAsFloat();
				blendsCurve.put("default", blendTime);
			} else {
				JsonObject blendsObject = blendsCurveElement.getAsJsonObject();
				for (Map.Entry<String, JsonElement> blendEntry : blendsObject.entrySet()) {
					String targetStateId = blendEntry.getKey();
					float blendTime = blendEntry.getValue().getAsFloat();
					blendsCurve.put(targetStateId, blendTime);
				}
			}
		}
		return blendsCurve;
	}

	private Map<String, TransitionCondition> deserializeTransitionConditions(JsonObject stateObject) {
		Map<String, TransitionCondition> transitionConditions = new LinkedHashMap<>();
		JsonArray transitionsObject = stateObject.getAsJsonArray("transitions");
		if (transitionsObject != null) {
			for (JsonElement transitionElement : transitionsObject) {
				JsonObject transitionObject = transitionElement.getAsJsonObject();
				// Each transition is an object whose first key is the target state id and whose
				// value is the condition string; further keys in the same object are ignored and
				// an empty object is skipped. A repeated target id overwrites the earlier
				// condition but keeps its original position in the map.
				final String transitionId = transitionObject.keySet().stream().findFirst().orElse(null);
				if (transitionId == null) continue;

				final MathValue condition = MolangPreprocessor.preprocess(transitionObject.get(transitionId).getAsString());
				transitionConditions.put(transitionId, new TransitionCondition(transitionId, condition));
			}
		}
		return transitionConditions;
	}

	private Map<String, AnimationCondition> deserializeAnimationConditions(JsonObject stateObject) {
		Map<String, AnimationCondition> animationConditions = new LinkedHashMap<>();

		JsonArray animsObject = stateObject.getAsJsonArray("animations");
		if (animsObject != null) {
			for (JsonElement animElement : animsObject) {
				// A bare name plays without a condition, like an entry without one.
				if (animElement.isJsonPrimitive()) {
					String animationId = animElement.getAsString();
					animationConditions.put(animationId, new AnimationCondition(RawAnimation.begin().thenPlay(animationId), MolangPreprocessor.preprocess("true")));
					continue;
				}
				JsonObject animationObject = animElement.getAsJsonObject();
				// Only the first key of an entry object is read; an empty object is skipped.
				final String animationId = animationObject.keySet().stream().findFirst().orElse(null);
				if (animationId == null) continue;

				JsonElement value = animationObject.get(animationId);

				final String conditionString;
				final boolean override;
				// The value is either a condition string or an object with optional condition and
				// override fields. {"walk": "q.is_moving"} gives that condition with override
				// false, and {"attack": {"override": true}} gives condition "true" with override
				// true.
				if (value.isJsonObject()) {
					JsonObject valueObject = value.getAsJsonObject();
					conditionString = valueObject.has("condition") ? valueObject.get("condition").getAsString() : "true";
					override = valueObject.has("override") && valueObject.get("override").getAsBoolean();
				} else {
					conditionString = value.getAsString();
					override = false;
				}

				final MathValue condition = MolangPreprocessor.preprocess(conditionString);
				// Each animation is wrapped as a single-step RawAnimation that plays that id; a
				// repeated id replaces the earlier entry.
				RawAnimation rawAnimation = RawAnimation.begin().thenPlay(animationId);

				animationConditions.put(animationId, new AnimationCondition(rawAnimation, condition, override));
			}
		}
		return animationConditions;
	}
}
