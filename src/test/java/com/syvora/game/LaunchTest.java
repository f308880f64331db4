/*
 * Resolves the LAUNCHER intent, runs StartupGateActivity, follows the activity it asks for to
 * StarcaseGodotActivity, and gives back that created activity so other tests begin from the same
 * launch. The one test here checks that the engine created the NativeHttps plug-in from the
 * manifest's plug-in metadata.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import icu.jingqaq.pckhotupdatelab.NativeHttpsPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 1, and the app's start under Robolectric: plays Android's part from the LAUNCHER intent to
 * StarcaseGodotActivity with its engine and plug-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** Starts the app as Android would and gives the started engine activity. */
    static StarcaseGodotActivity startGame() {
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        assertNotNull("LAUNCHER intent resolves", resolved);
        assertEquals(StartupGateActivity.class.getName(), resolved.activityInfo.name);

        // setClassName makes the intent explicit; setup() runs the lifecycle up to resume so the
        // gate does its work.
        StartupGateActivity gate = Robolectric.buildActivity(StartupGateActivity.class,
                launcher.setClassName(resolved.activityInfo.packageName,
                        resolved.activityInfo.name)).setup().get();
        // Robolectric records the started activity instead of launching it, so the game is then
        // built from that same intent.
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(StarcaseGodotActivity.class.getName(), next.getComponent().getClassName());
        // The flags must equal exactly CLEAR_TOP plus SINGLE_TOP, with no other bit set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                next.getFlags());
        assertTrue("gate finishes", gate.isFinishing());

        // setup() runs onCreate, which makes the Godot and, through it, the plug-ins.
        return Robolectric.buildActivity(StarcaseGodotActivity.class, next).setup().get();
    }

    @Test
    public void launcherStartsTheEngineActivityWithItsPlugin() {
        StarcaseGodotActivity game = startGame();
        assertTrue(game.getGodot().getPlugin("NativeHttps") instanceof NativeHttpsPlugin);
    }
}
