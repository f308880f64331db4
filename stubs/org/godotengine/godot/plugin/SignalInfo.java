// Stand-in for the engine's Android library (org.godotengine.godot): the engine is not rebuilt here.
package org.godotengine.godot.plugin;

/** A plug-in signal's name and argument types. */
public final class SignalInfo {
    private final String name;
    private final Class<?>[] paramTypes;

    public SignalInfo(String name, Class<?>... paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes.clone();
    }

    public String getName() {
        return name;
    }

    public Class<?>[] getParamTypes() {
        return paramTypes.clone();
    }
}
