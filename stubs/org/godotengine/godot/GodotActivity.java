// Stand-in for the engine's Android library (org.godotengine.godot): the engine is not rebuilt here.
package org.godotengine.godot;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

/** The engine's activity: makes its {@link Godot} when created. */
public class GodotActivity extends ComponentActivity {
    private Godot godot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        godot = new Godot(this);
    }

    /** The engine instance, or null while there is none. */
    public Godot getGodot() {
        return godot;
    }
}
