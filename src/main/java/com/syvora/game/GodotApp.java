package com.syvora.game;

import org.godotengine.godot.GodotActivity;

/**
 * 项目自己的 Godot activity。
 */
public class GodotApp extends GodotActivity {
}
