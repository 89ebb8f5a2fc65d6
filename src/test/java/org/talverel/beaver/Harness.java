package org.talverel.beaver;

import static org.junit.Assert.assertNotNull;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the game once per test JVM in a desktop window, as the launcher does but with forceExit
 * off and fresh preferences, and runs test steps on its GL thread.
 */
final class Harness {
	static final int WIDTH = 480;
	static final int HEIGHT = 800;
	static final RecordingPlatform platform = new RecordingPlatform();
	/**
	 * The desktop backend keeps the preferences named main here.
	 */
	static final File prefsFile = new File(System.getProperty("user.home"), ".prefs/main");
	static BeaverGame game;
	static boolean splashShownFirst;

	interface Step<T> {
		T run() throws Exception;
	}

	/** Returns the running game on the main menu, with no game to continue and no platform calls. */
	static synchronized BeaverGame start() throws Exception {
		if (game == null) {
			// Deleted before the app starts, so the game reads no preferences from an earlier run.
			prefsFile.delete();
			LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
			config.title = "Busy Beaver";
			config.width = WIDTH;
			config.height = HEIGHT;
			// With forceExit off, the backend does not call System.exit when the app ends, which
			// would end the test JVM.
			config.forceExit = false;
			final BeaverGame g = new BeaverGame(platform);
			new LwjglApplication(g, config);
			// Read in the first posted step, so it sees the screen the game opened with.
			splashShownFirst = on(() -> g.getScreen() == g.splashScreen);
			waitUntil("the main menu", () -> g.menuScreen != null && g.getScreen() == g.menuScreen);
			game = g;
		}
		on(() -> {
			game.canContinue = false;
			game.showMenuScreen();
			game.menuScreen.switchVisibleButtons(MenuScreen.BUTTONS_MAIN_MENU);
			// Cleared after the menu is shown, so only calls that the test itself causes are
			// recorded.
			platform.calls.clear();
			platform.playerName = null;
			platform.signedIn = false;
			return null;
		});
		return game;
	}

	/** Runs the step on the GL thread, before a frame, and returns its result. */
	@SuppressWarnings("unchecked")
	static <T> T on(final Step<T> step) throws Exception {
		// Slot 0 holds the step's result, slot 1 anything it threw.
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				try {
					result[0] = step.run();
				} catch (Throwable t) {
					result[1] = t;
				}
				done.countDown();
			}
		});
		if (!done.await(10, TimeUnit.MINUTES)) throw new AssertionError("the GL thread ran no step");
		if (result[1] instanceof Exception) throw (Exception) result[1];
		if (result[1] != null) throw (Error) result[1];
		return (T) result[0];
	}

	/** Checks the condition once a frame, for up to ten minutes: the first frames under QEMU are slow. */
	static void waitUntil(String what, Step<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10 * 60 * 1000;
		// Each check is a separately posted step, so the loop waits one frame per check.
		while (!on(condition)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain for " + what);
		}
	}

	static ButtonInputProcessor input() {
		return (ButtonInputProcessor) Gdx.input.getInputProcessor();
	}

	/** The enabled button that the current screen shows with this text, or null. */
	static ButtonInputProcessor.Button button(String text) {
		for (ButtonInputProcessor.Button b : input().buttons) {
			if (b.enabled && text.equals(b.text)) return b;
		}
		return null;
	}

	static boolean touch(String text) {
		ButtonInputProcessor.Button b = button(text);
		assertNotNull(text, b);
		// Touches the centre of the button, in bottom-up coordinates.
		return touchAt((b.x0 + b.x1) / 2, (b.y0 + b.y1) / 2);
	}

	/** Touches the current screen at x, y measured from its bottom-left corner, as a player would. */
	static boolean touchAt(float x, float y) {
		ButtonInputProcessor p = input();
		// Example: with a height of 800, y 5 becomes screen y 795.
		return p.touchDown((int) x, p.height - (int) y, 0, 0);
	}

	static boolean key(int keycode) {
		return input().keyDown(keycode);
	}

	/** A value as the preferences file on disk holds it. */
	static String pref(String key) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(prefsFile)) {
			p.loadFromXML(in);
		}
		return p.getProperty(key);
	}

	static Object field(GameScreen s, String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(s);
	}

	/** Puts a piece of the shape, unrotated, into the well with its lowest filled cell at x, y. */
	@SuppressWarnings("unchecked")
	static GameScreen.Tetromino piece(GameScreen s, int shape, int x, int y) throws Exception {
		GameScreen.Tetromino t = s.new Tetromino();
		t.shapeNumber = shape;
		s.rotateShape(GameScreen.shapes[shape], t.shape, 0);
		// The first filled cell, by lowest row j and then lowest column i, is placed at x, y.
		for (int j = 0; j < 4; j++) {
			for (int i = 0; i < 4; i++) {
				if (t.shape[i][j]) {
					t.setPos(x - i, y - j);
					((Set<GameScreen.Tetromino>) field(s, "tetrominos")).add(t);
					return t;
				}
			}
		}
		// A shape with no filled cell is returned unplaced and not added.
		return t;
	}

	/**
	 * Starts a game holding these points, with the grace already used, and drops a piece onto the
	 * beaver; returns once the game is over and the game-over screen takes touches.
	 */
	static void crush(final long points) throws Exception {
		final GameScreen s = game.gameScreen;
		on(() -> {
			game.reallyStartGame();
			s.points = points;
			// With the grace used, the crush is not forgiven.
			s.graceUsed = true;
			piece(s, 0, s.beaverX, s.beaverY + 1);
			// Far in the past, so the piece falls on the next frame.
			s.tetrominoLastFall = -1000000000L;
			return null;
		});
		waitUntil("the game over", () -> !s.beaverAlive && s.time > s.gameOverTime + s.gameOverDelay);
	}
}
