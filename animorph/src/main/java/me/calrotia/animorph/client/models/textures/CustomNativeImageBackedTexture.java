package me.calrotia.animorph.client.models.textures;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;

/**
 * A texture animated as its .mcmeta describes. The image holds the frames in rows, left to right
 * then top to bottom; the texture shows one of them, chosen from the game time, or the blend of
 * two when the animation interpolates.
 */
public class CustomNativeImageBackedTexture extends DynamicTexture {
    /**
     * Animated textures by the location they are registered under, for setAndUpdate.
     */
    private static final Map<ResourceLocation, CustomNativeImageBackedTexture> TEXTURES = new ConcurrentHashMap<>();

    private final ResourceLocation id;
    /**
     * The whole image with every frame. The texture's own pixels hold the frame shown.
     */
    private final NativeImage frameSheet;
    private final List<Frame> frames;
    private final int totalTime;
    private final boolean interpolate;
    private int shownFrame = 0;
    private float shownBlend = 0F;

    public CustomNativeImageBackedTexture(ResourceLocation id, AnimationMetadataSection animation, NativeImage image) {
        this(id, image, animation.calculateFrameSize(image.getWidth(), image.getHeight()), frames(animation, image), animation.isInterpolatedFrames());
    }

    private CustomNativeImageBackedTexture(ResourceLocation id, NativeImage image, FrameSize frameSize, List<Frame> frames, boolean interpolate) {
        // The first frame is copied before the texture is created, so it is what the first upload
        // shows.
        super(copyFrame(image, frames.getFirst(), frames.getFirst(), 0F, new NativeImage(frameSize.width(), frameSize.height(), false)));
        this.id = id;
        this.frameSheet = image;
        this.frames = frames;
        this.totalTime = frames.stream().mapToInt(Frame::time).sum();
        this.interpolate = interpolate;
        TEXTURES.put(id, this);
    }

    /**
     * Shows the frame the game time has reached, if the texture registered under {@code texture}
     * is an animated one. Called for each drawn texture once per rendered frame.
     */
    public static void setAndUpdate(ResourceLocation texture) {
        CustomNativeImageBackedTexture animated = TEXTURES.get(texture);
        Minecraft minecraft = Minecraft.getInstance();
        if (animated == null || minecraft.level == null) return;

        animated.update(minecraft.level.getGameTime() + minecraft.getTimer().getGameTimeDeltaPartialTick(false));
    }

    private void update(double ticks) {
        double time = ticks % this.totalTime;
        int frame = 0;
        while (time >= this.frames.get(frame).time()) {
            time -= this.frames.get(frame).time();
            frame++;
        }
        // The next frame fades in over the whole time of the current one.
        float blend = this.interpolate ? (float) (time / this.frames.get(frame).time()) : 0F;

        // A texture drawn several times in one rendered frame is copied and uploaded once.
        if (frame == this.shownFrame && blend == this.shownBlend) return;
        this.shownFrame = frame;
        this.shownBlend = blend;

        copyFrame(this.frameSheet, this.frames.get(frame), this.frames.get((frame + 1) % this.frames.size()), blend, this.getPixels());
        this.upload();
    }

    @Override
    public void close() {
        TEXTURES.remove(this.id, this);
        this.frameSheet.close();
        super.close();
    }

    /**
     * The frames in play order. Without a frame list in the metadata, every frame of the image
     * plays in order for the default time.
     */
    private static List<Frame> frames(AnimationMetadataSection animation, NativeImage image) {
        FrameSize frameSize = animation.calculateFrameSize(image.getWidth(), image.getHeight());
        int columns = image.getWidth() / frameSize.width();
        int count = columns * (image.getHeight() / frameSize.height());
        List<Frame> frames = new ArrayList<>();

        // Listed frames past the last frame of the image are dropped, as Minecraft does.
        animation.forEachFrame((index, time) -> {
            if (index < count) frames.add(new Frame(index % columns * frameSize.width(), index / columns * frameSize.height(), time));
        });

        if (frames.isEmpty()) {
            for (int index = 0; index < count; index++) {
                frames.add(new Frame(index % columns * frameSize.width(), index / columns * frameSize.height(), animation.getDefaultFrameTime()));
            }
        }
        return frames;
    }

    /**
     * Copies {@code frame} into {@code target}, blended with {@code next} by {@code blend} (0 is
     * {@code frame} alone), and returns {@code target}.
     */
    private static NativeImage copyFrame(NativeImage sheet, Frame frame, Frame next, float blend, NativeImage target) {
        for (int y = 0; y < target.getHeight(); y++) {
            for (int x = 0; x < target.getWidth(); x++) {
                int pixel = sheet.getPixelRGBA(frame.x() + x, frame.y() + y);
                if (blend > 0F) pixel = mix(pixel, sheet.getPixelRGBA(next.x() + x, next.y() + y), blend);
                target.setPixelRGBA(x, y, pixel);
            }
        }
        return target;
    }

    /**
     * Blends the three colour channels; the alpha stays the current frame's, as in Minecraft's
     * interpolated animations.
     */
    private static int mix(int from, int to, float blend) {
        int result = from & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >> shift & 0xFF;
            int b = to >> shift & 0xFF;
            result |= Math.round(a + (b - a) * blend) << shift;
        }
        return result;
    }

    /**
     * One frame: its top-left pixel in the image and how many ticks it shows.
     */
    private record Frame(int x, int y, int time) {
    }
}
