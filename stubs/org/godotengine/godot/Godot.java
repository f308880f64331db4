// Stand-in for the engine's Android library (org.godotengine.godot): the engine is not rebuilt here.
// It has no game and no render thread: what reaches the game is recorded, so it can be read back.
package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.plugin.GodotPlugin;

/** The engine instance of one activity, with the plug-ins registered in the manifest. */
public class Godot {
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    /** A signal that reached the game, with its arguments. */
    public static final class Signal {
        public final String name;
        public final List<Object> arguments;

        Signal(String name, Object[] arguments) {
            this.name = name;
            this.arguments = Arrays.asList(arguments);
        }
    }

    private final Activity activity;
    private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
    private final List<Signal> signals = new ArrayList<>();
    private int backRequests;

    public Godot(Activity activity) {
        this.activity = activity;
        Bundle metaData;
        try {
            metaData = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
        if (metaData == null) return;
        for (String key : metaData.keySet()) {
            if (!key.startsWith(PLUGIN_PREFIX)) continue;
            try {
                GodotPlugin plugin = (GodotPlugin) Class.forName(metaData.getString(key))
                        .getConstructor(Godot.class).newInstance(this);
                plugins.put(plugin.getPluginName(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("cannot create plug-in " + key, error);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /** Hands a Back request to the game. */
    public synchronized void onBackPressed() {
        backRequests++;
    }

    /** The plug-in that a game script's singleton look-up gives, or null. */
    public GodotPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Hands a plug-in's signal to the game. */
    public synchronized void emitSignal(String signalName, Object... arguments) {
        signals.add(new Signal(signalName, arguments));
    }

    public synchronized int getBackRequests() {
        return backRequests;
    }

    /** The signals that reached the game, in order. */
    public synchronized List<Signal> getSignals() {
        return new ArrayList<>(signals);
    }
}
