/*
 * A Gson deserializer that turns an animation-controller JSON document into AnimatorControllers.
 * The public deserialize reads the "animation_controllers" object and builds one
 * AnimatorController per key. The private overload reads each controller's initial state and its
 * states. For every state, three helpers parse the animation conditions, the transitions and the
 * blend times. Conditions are Molang strings converted to MathValue by MolangPreprocessor.
 * LinkedHashMap and LinkedHashSet keep every collection in JSON order.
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

public class AnimatorControllerAdapter
    implements JsonDeserializer<AnimatorControllers>
{
    @Override
    public AnimatorControllers deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException
    {
        // The "animation_controllers" object must be present. getAsJsonObject returns null when it
        // is absent, and the loop below would then throw on entrySet.
        JsonObject obj = json.getAsJsonObject().getAsJsonObject( "animation_controllers");
        Map<String, AnimatorController> controllers = new LinkedHashMap<>();

        // Iterate over entries - O(n)
        for (Map.Entry<String, JsonElement> entry : obj.entrySet())
        {
            String controllerId = entry.getKey();
            AnimatorController controller = deserialize(controllerId, entry.getValue());
            controllers.put(controllerId, controller);
        }

        // Pre-compute multiple flag
        boolean multiple = controllers.size() > 1;

        // multiple is true only with two or more controllers. For example, a document with one
        // controller gives false.
        return new AnimatorControllers(controllers, multiple);
    }

    private AnimatorController deserialize(String controllerId, JsonElement json)
    {
        JsonObject jsonObject = json.getAsJsonObject();
        // An absent initial_state becomes the empty string rather than null.
        String initialState = jsonObject.has("initial_state") ? jsonObject.get("initial_state").getAsString() : "";
        Set<AnimatorState> states = new LinkedHashSet<>();

        // Each controller must have a "states" object, for the same null reason as
        // "animation_controllers".
        JsonObject statesObject = jsonObject.getAsJsonObject("states");

        for (Map.Entry<String, JsonElement> entry : statesObject.entrySet())
        {
            String stateId = entry.getKey();
            JsonObject stateObject = entry.getValue().getAsJsonObject();

            // Animations
            Map<String, AnimationCondition> animationConditions = deserializeAnimationConditions(stateObject);

            // Transitions
            Map<String, TransitionCondition> transitionConditions = deserializeTransitionConditions(stateObject);

            // Blend transitions
            Map<String, Float> blendsCurve = deserializeBlendsCurve(stateObject);

            AnimatorState state = new AnimatorState(stateId, animationConditions, transitionConditions, blendsCurve);
            states.add(state);
        }

        return new AnimatorController(controllerId, states, initialState);
    }

    /**
     * blend_transition takes two forms. A bare number is stored under the key "default", so 0.25
     * gives {default=0.25}. An object maps target state IDs to times, so {"walk":0.2} gives
     * {walk=0.2}. When the key is absent, the result is an empty map.
     */
    private Map<String, Float> deserializeBlendsCurve(JsonObject stateObject)
    {
        Map<String, Float> blendsCurve = new LinkedHashMap<>();

        JsonElement blendsCurveElement = stateObject.get("blend_transition");
        if (blendsCurveElement != null)
        {
            if (!blendsCurveElement.isJsonObject())
            {
                float blendTime = blendsCurveElement.getAsFloat();
                blendsCurve.put("default", blendTime);
            }
            else
            {
                JsonObject blendsObject = blendsCurveElement.getAsJsonObject();
                for (Map.Entry<String, JsonElement> blendEntry : blendsObject.entrySet())
                {
                    String targetStateId = blendEntry.getKey();
                    float blendTime = blendEntry.getValue().getAsFloat();
                    blendsCurve.put(targetStateId, blendTime);
                }
            }
        }
        return blendsCurve;
    }

    private Map<String, TransitionCondition> deserializeTransitionConditions(JsonObject stateObject)
    {
        Map<String, TransitionCondition> transitionConditions = new LinkedHashMap<>();
        // getAsJsonArray returns null when "transitions" is absent, and that case yields an empty
        // map.
        JsonArray transitionsObject = stateObject.getAsJsonArray("transitions");
        if (transitionsObject != null)
        {
            for (JsonElement transitionElement : transitionsObject)
            {
                JsonObject transitionObject = transitionElement.getAsJsonObject();
                // Each array element is expected to be a single-key object of the form
                // {"targetState": "molang"}. Only the first key is read, any extra keys are
                // ignored, and an empty object is skipped.
                String transitionId = transitionObject.keySet().stream().findFirst().orElse(null);

                if (transitionId == null)
                    continue;

                // Parse Molang expressions
                MathValue condition = MolangPreprocessor.preprocess(transitionObject.get(transitionId).getAsString());

                // A repeated target ID overwrites the earlier condition but keeps the earlier
                // position in the map's order.
                transitionConditions.put(transitionId, new TransitionCondition(transitionId, condition));
            }
        }

        return transitionConditions;
    }

    private Map<String, AnimationCondition> deserializeAnimationConditions(JsonObject stateObject)
    {
        Map<String, AnimationCondition> animationConditions = new LinkedHashMap<>();
        // As with transitions, an absent "animations" array gives an empty map.
        JsonArray animsObject = stateObject.getAsJsonArray("animations");

        if (animsObject != null)
        {
            for (JsonElement animElement : animsObject)
            {
                JsonObject animationObject = animElement.getAsJsonObject();
                String animationId = animationObject.keySet().stream().findFirst().orElse(null);

                if (animationId == null)
                    continue;

                MathValue condition = MolangPreprocessor.preprocess(animationObject.get(animationId).getAsString());
                // Builds a RawAnimation with a single stage that plays the animation named by the
                // key. The key is used both as the map key and as the animation name.
                RawAnimation rawAnimation = RawAnimation.begin().thenPlay(animationId);
                // As with transitions, a duplicate animation ID replaces the earlier entry.
                animationConditions.put(animationId, new AnimationCondition(rawAnimation, condition));
            }

        }
        return animationConditions;
    }
}
