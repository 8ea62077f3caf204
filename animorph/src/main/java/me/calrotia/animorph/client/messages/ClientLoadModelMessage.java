/*
 * Loads a custom morph sent by the server into the client caches: its main and layer textures,
 * each layer model, the model itself, its animations and its inline animation controllers.
 */
package me.calrotia.animorph.client.messages;

import io.netty.buffer.ByteBuf;

import java.util.stream.Stream;

import me.calrotia.animorph.client.AnimorphClient;
import me.calrotia.animorph.common.models.ModelData;
import me.calrotia.animorph.common.models.TextureLayer;
import me.calrotia.networkingmessages.networking.common.MessageType;
import me.calrotia.networkingmessages.networking.models.AbstractMessage;
import me.calrotia.networkingmessages.networking.serialization.FriendlyByteBuf;

/**
 * Message sent from server to client to load into the client's cache the json geometry and animations of a custom morph.
 */
public class ClientLoadModelMessage extends AbstractMessage<ClientLoadModelMessage> {
    private ModelData modelData;

    public ClientLoadModelMessage(MessageType messageType) {
        super(messageType);
    }

    public ClientLoadModelMessage(ModelData modelData) {
        this.modelData = modelData;
    }

    public void handleOnClient() {
        // decode yields null data when the presence flag was false, and then there is nothing to
        // load.
        if (this.modelData == null) {
            return;
        }

        // The main texture is keyed by the model id; when the model is itself a layer,
        // TexturesManager appends "_layer" to that key.
        AnimorphClient.getTexturesManager().registerServerTextures(this.modelData.modelId(), this.modelData.texturePath(), this.modelData.texture(), this.modelData.textureAnimation(), this.modelData.modelProperty().isLayer());
        // Each texture layer is registered as a layer model and as a texture with layer set to
        // true, so its texture key becomes its id plus "_layer", which is the key getTextureLayer
        // looks up.
        for (TextureLayer textureLayer : this.modelData.textureLayers()) {
            AnimorphClient.getModelsManager().registerLayer(textureLayer.id(), textureLayer);
            AnimorphClient.getTexturesManager().registerServerTextures(textureLayer.id(), textureLayer.texturePath(), textureLayer.texture(), textureLayer.textureAnimation(), true);
        }

        AnimorphClient.getModelsManager().registerModel(this.modelData);
        // The animations are keyed by the model id, the same key used for the model and its main
        // texture.
        AnimorphClient.getAnimationsManager().registerAnimation(this.modelData.modelId(), this.modelData.animationContent());

        // Controllers marked as ids refer to controllers registered elsewhere and carry no
        // content. Only inline controllers, third- and first-person, are registered here.
        Stream.concat(this.modelData.modelProperty().getAnimationControllers().stream(), this.modelData.modelProperty().getFpAnimationControllers().stream()).forEach(animationControllerData -> {
            if (animationControllerData.isId()) return;
            AnimorphClient.getAnimationsManager().registerController(animationControllerData.id(), animationControllerData.content());
        });
    }

    @Override
    public ClientLoadModelMessage decode(ByteBuf buf) {
        FriendlyByteBuf friendlyByteBuf = new FriendlyByteBuf(buf);

        ModelData data = null;
        // A leading boolean tells whether ModelData follows.
        if (friendlyByteBuf.readBoolean()) {
            data = friendlyByteBuf.readCustomObject(ModelData.class);
        }
        
        return new ClientLoadModelMessage(data);
    }

    @Override
    public void encode(ByteBuf buf, ClientLoadModelMessage value) {
    }
}
