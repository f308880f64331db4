/*
 * Sends the system Back press to the Godot engine instead of the default activity handling, doing
 * nothing while no Godot instance exists.
 */
package com.syvora.game;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import org.godotengine.godot.Godot;

/**
 * 这里只保持系统 Back 先进入 Godot。
 */
public final class StarcaseGodotActivity extends GodotApp {
    private final OnBackPressedCallback starcaseBack =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    Godot godot = getGodot();
                    if (godot != null) {
                        godot.onBackPressed();
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tied to this activity's lifecycle, so the dispatcher drops the callback once the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, starcaseBack);
    }

    /**
     * The legacy path reuses the same callback, so both routes share its null check.
     */
    @Override
    public void onBackPressed() {
        starcaseBack.handleOnBackPressed();
    }
}
