// Stand-in for Minecraft's net.minecraft.client.Options.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /**
     * Always first person in this stub; Minecraft's can change.
     */
    public CameraType getCameraType() {
        return cameraType;
    }
}
