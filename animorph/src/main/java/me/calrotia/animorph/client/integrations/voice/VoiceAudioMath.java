package me.calrotia.animorph.client.integrations.voice;

/**
 * Loudness of the 16-bit PCM samples the voice mods hand out.
 */
public final class VoiceAudioMath {

    private VoiceAudioMath() {
    }

    /**
     * Root mean square of the samples, each scaled by 1/32768, so the result lies between 0
     * (silence or no samples) and 1 (full scale). A full-scale sine wave gives about 0.71.
     */
    public static float rms(short[] samples) {
        if (samples.length == 0) {
            return 0.0F;
        }
        double sum = 0.0D;
        for (short sample : samples) {
            double value = sample / 32768.0D;
            sum += value * value;
        }
        return (float) Math.sqrt(sum / samples.length);
    }
}
