// Stand-in for Minecraft's com.mojang.blaze3d.shaders.Uniform.
package com.mojang.blaze3d.shaders;

/** Keeps the last value set; nothing is sent to a GL program. */
public class Uniform {
    private final String name;
    private float floatValue;
    private int intValue;

    public Uniform(String name) {
        this.name = name;
    }

    public void set(float value) {
        this.floatValue = value;
    }

    public void set(int value) {
        this.intValue = value;
    }
}
