/*
 * Drives the running game through Harness: every test starts on the main menu with recorded
 * platform calls cleared, and each on() block runs on the GL thread between frames, so screen
 * changes inside it happen at once, while waitUntil lets frames pass for timed events. Effects are
 * checked on the game's fields, on the preferences file and on the calls list of the recording
 * platform.
 */
package org.talverel.beaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.talverel.beaver.Harness.*;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * One test for each job of the game, through the running game as a player or a platform layer
 * reaches it.
 */
public class JobsTest {
	BeaverGame game;
	/**
	 * The one platform the game was built with; start clears its calls, player name and sign-in
	 * flag before each test.
	 */
	RecordingPlatform platform = Harness.platform;

	@Before
	public void onTheMainMenu() throws Exception {
		game = start();
	}

	@Test
	public void startLoadsBehindTheSplashThenShowsTheMenuWithMusic() throws Exception {
		assertTrue(splashShownFirst);
		assertTrue(on(() -> game.getScreen() == game.menuScreen && !game.splashScreen.firstTime
				&& game.assetManager.getProgress() == 1 && game.music.isPlaying()));
	}

	@Test
	public void menuChoosesDifficultyAndStartsGames() throws Exception {
		final boolean[] exited = {false};
		on(() -> {
			// A high score above the threshold keeps the how-to-play screen from coming before the
			// game.
			game.highScore = 100;
			touch("NEW GAME");
			assertNull(button("NEW GAME"));
			assertNotNull(button("EASY"));
			assertTrue(key(Keys.BACK));
			assertNull(button("EASY"));
			touch("NEW GAME");
			touch("HARD");
			assertEquals(BeaverGame.DIFFICULTY_HARD, game.difficulty);
			assertSame(game.gameScreen, game.getScreen());

			game.showMenuScreen();
			assertTrue(key(Keys.ENTER));
			assertSame(game.gameScreen, game.getScreen());

			// BACK on the main set exits: the call is caught here so that the game stays up
			final Application app = Gdx.app;
			game.showMenuScreen();
			// Every call but exit is forwarded to the real Application; exit only sets the flag,
			// so the window stays open for the other tests.
			Gdx.app = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
					(proxy, method, args) -> method.getName().equals("exit") ? exited[0] = true : method.invoke(app, args));
			try {
				key(Keys.BACK);
			} finally {
				// Restored even if the key press throws, since all later tests share Gdx.app.
				Gdx.app = app;
			}
			return null;
		});
		assertTrue(exited[0]);
	}

	@Test
	public void howToPlayOpensFromTheMenuAndBeforeAFirstGame() throws Exception {
		on(() -> {
			touch("HOW TO PLAY");
			assertSame(game.howToPlayScreen, game.getScreen());
			assertNull(button("PLAY"));
			// Five pixels in from the top-left corner, where the back button sits.
			touchAt(5, HEIGHT - 5);
			assertSame(game.menuScreen, game.getScreen());

			// A high score of -1 is below the threshold, so choosing a difficulty shows the rules
			// first, with PLAY enabled.
			game.highScore = -1;
			touch("NEW GAME");
			touch("EASY");
			assertSame(game.howToPlayScreen, game.getScreen());
			touch("PLAY");
			assertSame(game.gameScreen, game.getScreen());
			assertEquals(BeaverGame.DIFFICULTY_EASY, game.difficulty);
			return null;
		});
	}

	@Test
	public void playMovesTheBeaverAndDropsPieces() throws Exception {
		final GameScreen s = game.gameScreen;
		final int[] start = on(() -> {
			game.highScore = 100;
			key(Keys.ENTER);
			key(Keys.LEFT);
			return new int[] {s.beaverX, s.beaverY};
		});
		assertEquals(start[0] - 1, (int) on(() -> s.beaverX));
		on(() -> key(Keys.D));
		assertEquals(start[0], (int) on(() -> s.beaverX));
		// A touch at the bottom middle moves the beaver up one cell.
		on(() -> touchAt(WIDTH / 2, 10));
		assertEquals(start[1] + 1, (int) on(() -> s.beaverY));

		@SuppressWarnings("unchecked")
		final Set<GameScreen.Tetromino> pieces = (Set<GameScreen.Tetromino>) field(s, "tetrominos");
		// Pieces spawn and fall on timers, so this waits over frames instead of stepping in one
		// block.
		waitUntil("a piece to spawn", () -> !pieces.isEmpty());
		final GameScreen.Tetromino first = on(() -> pieces.iterator().next());
		final int y0 = first.y;
		waitUntil("the piece to fall", () -> first.y < y0);
	}

	@Test
	public void gameOverSavesAndReportsTheScoreThenPlaysAgain() throws Exception {
		on(() -> game.highScore = 5L);
		// crush ends a game holding 20 points; being above the old high score of 5, it is saved,
		// written to the file and reported.
		crush(20);
		assertEquals(20, game.highScore);
		assertEquals("20", pref("HIGH_SCORE"));
		assertTrue(platform.calls.contains("reportScore 20"));
		on(() -> {
			touch("PLAY AGAIN");
			assertSame(game.gameScreen, game.getScreen());
			assertTrue(game.gameScreen.beaverAlive);
			assertEquals(0, game.gameScreen.points);
			return null;
		});
	}

	@Test
	public void interruptedGameContinuesAndAppPauseWaitsForATouch() throws Exception {
		final GameScreen s = game.gameScreen;
		on(() -> {
			game.highScore = 100;
			key(Keys.ENTER);
			s.points = 7;
			// ESCAPE leaves a running game for the menu, where CONTINUE goes back to the same
			// screen with its points kept.
			assertTrue(key(Keys.ESCAPE));
			assertSame(game.menuScreen, game.getScreen());
			touch("CONTINUE");
			assertSame(s, game.getScreen());
			assertEquals(7, s.points);

			game.pause();
			assertTrue(s.paused);
			touchAt(WIDTH / 2, HEIGHT / 2);
			assertFalse(s.paused);
			return null;
		});
	}

	@Test
	public void musicAndSoundTogglesAreKept() throws Exception {
		on(() -> {
			// Bottom-left is the music toggle; each press flips it and writes the new value to the
			// file.
			touchAt(5, 5);
			assertFalse(game.musicOn);
			assertFalse(game.music.isPlaying());
			assertEquals("false", pref("MUSIC_ON"));
			touchAt(5, 5);
			assertTrue(game.music.isPlaying());
			assertEquals("true", pref("MUSIC_ON"));

			// The sound toggle sits next to it, 77 pixels in for a 480-wide window; inside a game
			// its toggle is at the top, 85 pixels in.
			touchAt(WIDTH * 0.15f + 5, 5);
			assertEquals("false", pref("SOUND_ON"));
			game.highScore = 100;
			key(Keys.ENTER);
			touchAt(WIDTH / 6f + 5, HEIGHT - 5);
			assertTrue(game.soundOn);
			assertEquals("true", pref("SOUND_ON"));
			return null;
		});
	}

	@Test
	public void highScoresAndAchievementsAskThePlatform() throws Exception {
		// touch returns a boolean, so && presses the second button only if the first was handled;
		// both requests go out with false.
		on(() -> touch("HIGH\nSCORES") && touch("ACHIEVE\nMENTS"));
		assertEquals(Arrays.asList("showLeaderboards false", "showAchievements false"), platform.calls);
	}

	@Test
	public void aboutShowsTheSignedInPlayerAndSignsOut() throws Exception {
		platform.playerName = "Ann";
		// The checks run in a later step so that a frame can draw the about screen in between.
		on(() -> touch("ABOUT"));
		on(() -> {
			assertSame(game.aboutScreen, game.getScreen());
			assertTrue(game.aboutScreen.drawnText.contains("version: FIXME"));
			assertTrue(game.aboutScreen.drawnText.contains("signed in as\nAnn"));
			return touch("SIGN OUT");
		});
		on(() -> {
			assertFalse(game.aboutScreen.drawnText.contains("Ann"));
			assertNull(button("SIGN OUT"));
			touchAt(5, HEIGHT - 5);
			assertSame(game.menuScreen, game.getScreen());
			return null;
		});
		assertEquals(Arrays.asList("signOut"), platform.calls);
	}

	@Test
	public void signInScreenAsksThePlatformToSignIn() throws Exception {
		on(() -> {
			game.showSignInScreen(SignInScreen.SHOW_ACHIEVEMENTS);
			assertSame(game.signInScreen, game.getScreen());
			// A touch in the middle of the sign-in screen asks for achievements with signing in
			// attempted.
			touchAt(WIDTH / 2, HEIGHT / 2);
			assertTrue(key(Keys.BACK));
			assertSame(game.menuScreen, game.getScreen());
			return null;
		});
		assertEquals(Arrays.asList("showAchievements true"), platform.calls);
	}

	@Test
	public void platformLayerCallsReachTheGame() throws Exception {
		on(() -> {
			game.highScore = 10;
			game.saveScore(12);
			game.reportScore();
			game.setPlayerName("Bo");
			game.setScreen(game.aboutScreen);
			game.showMenuScreen();
			assertSame(game.menuScreen, game.getScreen());
			assertSame(game.fonts[0][1], game.getFont(0, 64));
			return null;
		});
		assertEquals(Arrays.asList("reportScore 12"), platform.calls);
		assertEquals("12", pref("HIGH_SCORE"));
		assertEquals("Bo", pref("PLAYER_NAME"));
	}
}
