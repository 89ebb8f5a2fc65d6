package org.talverel.beaver;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

/**
 * Starts the game in a desktop window, with the do-nothing platform of BeaverGame().
 */
public class DesktopLauncher {
	public static void main(String[] args) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = "Busy Beaver";
		// A 480 by 800 portrait window, the same size the test harness opens.
		config.width = 480;
		config.height = 800;
		new LwjglApplication(new BeaverGame(), config);
	}
}
