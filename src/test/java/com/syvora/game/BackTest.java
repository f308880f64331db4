/*
 * Checks that Back reaches the engine's Godot, which counts one per request, while the activity
 * keeps running, both with an engine and before one exists.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: system Back goes to the engine and the activity stays. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {
    @Test
    public void backReachesTheEngineThroughBothPaths() {
        StarcaseGodotActivity game = LaunchTest.startGame();

        // The dispatcher path runs first, then the direct call, so the count must go from 1 to 2
        // and each path must hand over exactly one request.
        game.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, game.getGodot().getBackRequests());
        game.onBackPressed();
        assertEquals(2, game.getGodot().getBackRequests());
        assertFalse(game.isFinishing());
    }

    @Test
    public void backWithNoEngineIsDropped() {
        // Calling get() without setup() never runs onCreate, so no Godot exists yet; Back must
        // then neither throw nor finish the activity.
        StarcaseGodotActivity game =
                Robolectric.buildActivity(StarcaseGodotActivity.class).get();
        assertNull(game.getGodot());
        game.onBackPressed();
        assertFalse(game.isFinishing());
    }
}
