// Stand-in for GeckoLib's software.bernie.geckolib.animation.keyframe.event.data.SoundKeyframeData.
package software.bernie.geckolib.animation.keyframe.event.data;

public class SoundKeyframeData {
    private final String sound;

    public SoundKeyframeData(String sound) {
        this.sound = sound;
    }

    public String getSound() {
        return this.sound;
    }
}
