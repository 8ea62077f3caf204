/*
 * Holds the mod identifier, a shared SLF4J logger named after it and a switch that gates optional
 * logging, and binds the shared model classes to their serializers. registerSerializers puts
 * fifteen class-to-serializer pairs into the networking library's SerializerRegistry singleton,
 * creating one new serializer instance per class. Among the registered classes are
 * ModelHitbox.Vector3 and ModelHitbox.Vector2, which DebugWireFormat writes and reads through
 * writeCustomObject and readCustomObject.
 */
package me.calrotia.animorph.common;

import java.util.function.Consumer;

import me.calrotia.animorph.common.models.CustomArms;
import me.calrotia.animorph.common.models.EmoteData;
import me.calrotia.animorph.common.models.EmoteProperty;
import me.calrotia.animorph.common.models.FirstPersonProperty;
import me.calrotia.animorph.common.models.Hitboxes;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.ModelHitbox;
import me.calrotia.animorph.common.models.ModelLayer;
import me.calrotia.animorph.common.models.ModelProperty;
import me.calrotia.animorph.common.models.SyncEmoteData;
import me.calrotia.animorph.common.models.SyncLayerEmoteData;
import me.calrotia.animorph.common.models.TextureLayer;
import me.calrotia.animorph.common.serializers.CustomArmsSerializer;
import me.calrotia.animorph.common.serializers.EmoteDataSerializer;
import me.calrotia.animorph.common.serializers.EmotePropertySerializer;
import me.calrotia.animorph.common.serializers.FPPropertySerializer;
import me.calrotia.animorph.common.serializers.HitboxesDataSerializer;
import me.calrotia.animorph.common.serializers.ModelDataSerializer;
import me.calrotia.animorph.common.serializers.ModelHitboxDataSerializer;
import me.calrotia.animorph.common.serializers.ModelLayerSerializer;
import me.calrotia.animorph.common.serializers.ModelOptionsSerializer;
import me.calrotia.animorph.common.serializers.ModelPropertyDataSerializer;
import me.calrotia.animorph.common.serializers.SyncEmoteDataSerializer;
import me.calrotia.animorph.common.serializers.SyncLayerEmoteDataSerializer;
import me.calrotia.animorph.common.serializers.TextureLayerSerializer;
import me.calrotia.animorph.common.serializers.Vector2DataSerializer;
import me.calrotia.animorph.common.serializers.Vector3DataSerializer;
import me.calrotia.networkingmessages.networking.serialization.SerializerRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnimorphCommon {

    /**
     * Used both as the logger name and as the mod's identifier; both uses read this one constant.
     */
    public static final String MOD_ID = "animorph";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Compile-time constant: with it set to false, sendOptionalLogger never calls its consumer.
     */
    public static final boolean LOG_ENABLED = false;

    /**
     * The consumer runs only when LOG_ENABLED is true, so message building placed inside the
     * lambda is skipped while logging is off, e.g. sendOptionalLogger(l -> l.info("x=" + x))
     * builds no string when disabled.
     */
    public static void sendOptionalLogger(Consumer<Logger> loggerConsumer) {
        if (LOG_ENABLED) {
            loggerConsumer.accept(LOGGER);
        }
    }

    /**
     * Each call registers a new serializer instance for every class listed; nested model types are
     * registered alongside their outer types, e.g. Vector2/Vector3 with ModelHitbox and
     * ModelOptions with FirstPersonProperty.
     */
    public static void registerSerializers() {
        SerializerRegistry.INSTANCE.register(ModelHitbox.Vector2.class, new Vector2DataSerializer());
        SerializerRegistry.INSTANCE.register(ModelHitbox.Vector3.class, new Vector3DataSerializer());
        SerializerRegistry.INSTANCE.register(ModelHitbox.class, new ModelHitboxDataSerializer());
        SerializerRegistry.INSTANCE.register(Hitboxes.class, new HitboxesDataSerializer());
        SerializerRegistry.INSTANCE.register(CustomArms.class, new CustomArmsSerializer());
        // The nested options class is registered under its own Class key, separate from
        // FirstPersonProperty.
        SerializerRegistry.INSTANCE.register(FirstPersonProperty.ModelOptions.class, new ModelOptionsSerializer());
        SerializerRegistry.INSTANCE.register(FirstPersonProperty.class, new FPPropertySerializer());
        SerializerRegistry.INSTANCE.register(ModelProperty.class, new ModelPropertyDataSerializer());
        SerializerRegistry.INSTANCE.register(EmoteData.class, new EmoteDataSerializer());
        SerializerRegistry.INSTANCE.register(EmoteProperty.class, new EmotePropertySerializer());
        SerializerRegistry.INSTANCE.register(SyncEmoteData.class, new SyncEmoteDataSerializer());
        SerializerRegistry.INSTANCE.register(SyncLayerEmoteData.class, new SyncLayerEmoteDataSerializer());
        SerializerRegistry.INSTANCE.register(ModelLayer.class, new ModelLayerSerializer());
        SerializerRegistry.INSTANCE.register(TextureLayer.class, new TextureLayerSerializer());
        SerializerRegistry.INSTANCE.register(ModelData.class, new ModelDataSerializer());
    }

}
