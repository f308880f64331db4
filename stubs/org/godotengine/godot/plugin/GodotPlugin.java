// Stand-in for the engine's Android library (org.godotengine.godot): the engine is not rebuilt here.
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

/** Base of an engine plug-in, created by the engine with its {@link Godot}. */
public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    protected void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(action);
    }

    /** The stand-in has no engine thread: the action runs at once on the calling thread. */
    protected void runOnHostThread(Runnable action) {
        action.run();
    }

    /** Hands the signal to the game when it is registered and its arguments match its types. */
    protected void emitSignal(SignalInfo signal, Object... arguments) {
        if (!getPluginSignals().contains(signal)) {
            throw new IllegalArgumentException("signal not registered: " + signal.getName());
        }
        Class<?>[] types = signal.getParamTypes();
        boolean matches = arguments.length == types.length;
        for (int index = 0; matches && index < types.length; ++index) {
            matches = types[index].isInstance(arguments[index]);
        }
        if (!matches) {
            throw new IllegalArgumentException("arguments do not match signal " + signal.getName());
        }
        godot.emitSignal(signal.getName(), arguments);
    }
}
