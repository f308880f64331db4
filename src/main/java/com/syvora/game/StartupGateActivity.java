/*
 * Starts StarcaseGodotActivity and finishes at once, so this activity leaves nothing on the back
 * stack.
 */
package com.syvora.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动 Godot activity 后立即结束自身。
 */
public final class StartupGateActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = new Intent(this, StarcaseGodotActivity.class);
        // If the Godot activity already runs, activities above it are cleared and it is reused
        // rather than recreated.
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(launch);
        finish();
    }
}
