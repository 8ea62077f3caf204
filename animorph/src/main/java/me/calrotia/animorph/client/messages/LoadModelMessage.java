/*
 * Registers a server-provided model and what it depends on with the client managers. decode reads
 * a presence flag and, only when it is true, a ModelData object. handler returns early for a
 * missing model. Otherwise it registers, in order: the model's textures, each texture layer as a
 * layer and as textures, the model itself, its animation content under the model id, and each
 * animation controller that carries content.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.TextureLayer;
import me.calrotia.networking.client.models.AbstractMessage;
import me.calrotia.networking.models.MessageType;
import me.calrotia.networking.serialization.FriendlyByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class LoadModelMessage extends AbstractMessage<LoadModelMessage> {

    protected ModelData modelData;

    public LoadModelMessage(MessageType messageType) {
        super(messageType);
    }

    public LoadModelMessage(ModelData modelData) {
        this.modelData = modelData;
    }

    public void handler(ClientPlayNetworking.Context context) {
        // A false presence flag on the wire yields a null model, which is ignored.
        if (this.modelData == null) return;

        // The final argument comes from the model property's isLayer, while the texture layers
        // below always pass true.
        AnimorphClient.getTexturesManager().registerServerTextures(
                this.modelData.modelId(),
                this.modelData.texturePath(),
                this.modelData.texture(),
                this.modelData.textureAnimation(),
                this.modelData.modelProperty().isLayer()
        );

        for (TextureLayer textureLayer : this.modelData.textureLayers()) {
            AnimorphClient.getModelsManager().registerLayer(textureLayer.id(), textureLayer);
            AnimorphClient.getTexturesManager().registerServerTextures(
                    textureLayer.id(),
                    textureLayer.texturePath(),
                    textureLayer.texture(),
                    textureLayer.textureAnimation(),
                    true
            );
        }

        AnimorphClient.getModelsManager().registerModel(this.modelData);

        AnimorphClient.getAnimationsManager().registerAnimation(
                this.modelData.modelId(),
                this.modelData.animationContent()
        );
        this.modelData.modelProperty().getAnimationControllers().forEach((animationControllerData) -> {
            // Controllers flagged as ids are skipped; only those that carry content are
            // registered, each under its own id.
            if (animationControllerData.isId()) return;

            AnimorphClient.getAnimationsManager().registerController(
                    animationControllerData.id(),
                    animationControllerData.content()
            );
        });
    }

    @Override
    public LoadModelMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);
        ModelData modelData = null;
        if (friendlyByteBuf.readBoolean()) {
            modelData = friendlyByteBuf.readCustomObject(ModelData.class);
        }
        return new LoadModelMessage(modelData);
    }

    @Override
    public void encode(ByteBuf buf, LoadModelMessage value) { }
}
