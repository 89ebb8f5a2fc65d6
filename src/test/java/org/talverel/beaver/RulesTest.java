/*
 * Pins down the rules beneath the game's jobs with exact numbers: font choice and scaling, saving
 * scores, when the rules screen comes first, menu button sets, scoring, the same-shape bounce, the
 * grace for a first crush, game-over offers and the curve of well size and speed. Most tests set
 * GameScreen fields directly, then call render(0) so the screen acts on them.
 */
package org.talverel.beaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.talverel.beaver.Harness.*;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the jobs rest on, in the running game.
 */
public class RulesTest {
	/**
	 * One second in nanoseconds, the unit the game's timestamps and fall delays use.
	 */
	static final long SEC = 1000000000L;
	BeaverGame game;
	GameScreen s;

	@Before
	public void onTheMainMenu() throws Exception {
		game = start();
		s = game.gameScreen;
	}

	@Test
	public void getFontTakesTheSmallestFontTallEnoughAndScalesIt() throws Exception {
		on(() -> {
			BitmapFont f = game.getFont(0, 37);
			assertSame(game.fonts[0][1], f);
			// fonts[0][1] is drawn at 64 pixels; a 37-pixel request is scaled to 38/64 rather than
			// 37/64, which comes only when false is passed.
			assertEquals(38f / 64, f.getScaleX(), 1e-6);
			f = game.getFont(0, 37, false);
			assertEquals(37f / 64, f.getScaleX(), 1e-6);
			f = game.getFont(32);
			assertSame(game.fonts[1][0], f);
			assertEquals(1f, f.getScaleX(), 1e-6);
			f = game.getFont(200);
			assertSame(game.fonts[1][2], f);
			assertEquals(200f / 128, f.getScaleX(), 1e-6);
			return null;
		});
	}

	@Test
	public void saveScoreRaisesTheHighScoreOnlyWhenBeaten() throws Exception {
		on(() -> {
			game.highScore = 40;
			game.bestUnreportedScore = 40;
			// A score below the high score changes neither stored value, yet it is still reported.
			game.saveScore(30);
			assertEquals(40, game.highScore);
			assertEquals(40, game.bestUnreportedScore);
			game.saveScore(45);
			return null;
		});
		assertEquals("45", pref("HIGH_SCORE"));
		assertEquals("45", pref("BEST_UNREPORTED_SCORE"));
		assertTrue(Harness.platform.calls.contains("reportScore 30"));
	}

	@Test
	public void howToPlayComesFirstUpToTheThreshold() throws Exception {
		on(() -> {
			game.highScore = 50;
			game.startGame();
			// A high score of 50 still counts as a first game: the threshold is inclusive, and 51
			// goes straight in.
			assertSame(game.howToPlayScreen, game.getScreen());
			assertTrue(game.howToPlayScreen.preGame);
			game.highScore = 51;
			game.startGame();
			assertSame(game.gameScreen, game.getScreen());
			return null;
		});
	}

	@Test
	public void switchVisibleButtonsShowsOneSetAndKeepsTheToggles() throws Exception {
		on(() -> {
			game.menuScreen.switchVisibleButtons(MenuScreen.BUTTONS_DIFFICULTY);
			assertNull(button("HOW TO PLAY"));
			assertNull(button("ABOUT"));
			assertNotNull(button("NORMAL"));
			game.menuScreen.switchVisibleButtons(0);
			int textButtons = 0, iconButtons = 0;
			for (ButtonInputProcessor.Button b : input().buttons) {
				if (b.enabled && b.text != null) textButtons++;
				if (b.enabled && b.text == null) iconButtons++;
			}
			assertEquals(0, textButtons);
			assertEquals(2, iconButtons);
			return null;
		});
	}

	@Test
	public void eatingScoresWithAMultiplierForQuickEats() throws Exception {
		on(() -> {
			game.difficulty = BeaverGame.DIFFICULTY_NORMAL;
			game.reallyStartGame();
			piece(s, 0, s.beaverX, s.beaverY);
			s.render(0);
			assertEquals(1, s.points);
			piece(s, 0, s.beaverX, s.beaverY);
			s.render(0);
			assertEquals(2, s.multiplier);
			// The second quick eat counts double: 1 point, then 1 + 2 = 3.
			assertEquals(3, s.points);

			// a slow eat starts again from one
			s.lastTetrominoEatenTime = s.time - 2 * SEC;
			piece(s, 0, s.beaverX, s.beaverY);
			s.render(0);
			assertEquals(1, s.multiplier);
			assertEquals(4, s.points);

			// the multiplier stops at its maximum
			s.multiplier = s.maxMultiplier;
			s.lastTetrominoEatenTime = s.time;
			piece(s, 0, s.beaverX, s.beaverY);
			s.render(0);
			assertEquals(s.maxMultiplier, s.multiplier);
			assertEquals(4 + s.maxMultiplier, s.points);
			return null;
		});
	}

	@Test
	public void fourPiecesOfOneShapeInARowStartTheBounce() throws Exception {
		on(() -> {
			game.reallyStartGame();
			// Each piece is placed and destroyed at once; the run 2, 2, 2, 3 has no four alike, so
			// the mode stays normal.
			for (int shape : new int[] {2, 2, 2, 3}) {
				piece(s, shape, 0, 20).destroy();
			}
			s.render(0);
			assertEquals(GameScreen.BEAVER_MODE_NORMAL, s.beaverMode);
			for (int i = 0; i < 3; i++) {
				// Three more of shape 3 make four in a row, which switches to SPECIAL1 and takes
				// control from the player.
				piece(s, 3, 0, 20).destroy();
			}
			s.render(0);
			assertEquals(GameScreen.BEAVER_MODE_SPECIAL1, s.beaverMode);
			assertFalse(s.playerInControl);
			return null;
		});
	}

	@Test
	public void firstCrushIsForgivenAndTheNextEndsTheGame() throws Exception {
		on(() -> {
			game.reallyStartGame();
			GameScreen.Tetromino t = piece(s, 0, s.beaverX, s.beaverY + 1);
			// A last fall far in the past makes this render drop the piece onto the beaver.
			s.tetrominoLastFall = -SEC;
			s.render(0);
			assertTrue(s.graceActive);
			assertTrue(s.beaverAlive);
			assertEquals(s.beaverY + 1, t.y);
			// The grace undoes the fall: the piece stays one row above and the beaver's cell is
			// empty.
			assertNull(((GameScreen.Tetromino[][]) field(s, "well"))[s.beaverX][s.beaverY]);

			// when the grace runs out, the undone fall comes again
			s.graceUntil = s.time;
			s.render(0);
			assertFalse(s.beaverAlive);
			return null;
		});
	}

	@Test
	public void gameOverOffersSignInOrTheRatePrompt() throws Exception {
		crush(50);
		on(() -> {
			assertTrue(s.signInButton.enabled);
			assertFalse(s.rateOKButton.enabled);
			// 120 by 85 lands on the sign-in button, which keeps the 50 points to report after
			// sign-in and returns to the menu.
			touchAt(WIDTH * 0.25f, HEIGHT * 0.1f + 5);
			assertEquals(50, game.scoreToReportOnSignIn);
			assertSame(game.menuScreen, game.getScreen());
			return null;
		});
		assertTrue(Harness.platform.calls.contains("showLeaderboards true"));

		Harness.platform.signedIn = true;
		crush(150);
		on(() -> {
			assertFalse(s.signInButton.enabled);
			return touch("OK");
		});
		assertEquals("true", pref("VISITED_STORE_LISTING"));
		assertTrue(Harness.platform.calls.contains("gotoStoreListing"));

		// Once the store listing has been visited, the prompt is not offered again.
		crush(150);
		assertFalse(s.rateOKButton.enabled);
	}

	@Test
	public void difficultyAndPointsSetTheWellAndItsSpeed() throws Exception {
		on(() -> {
			game.difficulty = BeaverGame.DIFFICULTY_EASY;
			s.points = 0;
			s.setCurveParams();
			assertEquals(2f, s.wellZoom, 1e-6);
			assertEquals(4, s.softLimitLeft);
			assertEquals(11, s.softLimitRight);
			assertEquals(11, s.softLimitTop);
			// Easy at 0 points: zoom 2, soft limits 4, 11 and 11, and a piece falls every 0.4 s.
			assertEquals(400000000L, s.tetrominoFallDelay);

			s.points = 600;
			s.setCurveParams();
			// At 600 points: zoom 1, soft limits 0, 15 and 19, and 0.2 s a fall.
			assertEquals(1f, s.wellZoom, 1e-6);
			assertEquals(0, s.softLimitLeft);
			assertEquals(15, s.softLimitRight);
			assertEquals(19, s.softLimitTop);
			assertEquals(200000000L, s.tetrominoFallDelay);

			game.difficulty = BeaverGame.DIFFICULTY_NORMAL;
			s.points = 0;
			s.setCurveParams();
			assertEquals(1.6f, s.wellZoom, 1e-6);
			assertEquals(3, s.softLimitLeft);
			assertEquals(12, s.softLimitRight);
			assertEquals(14, s.softLimitTop);

			game.difficulty = BeaverGame.DIFFICULTY_HARD;
			s.setCurveParams();
			assertEquals(1f, s.wellZoom, 1e-6);
			return null;
		});
	}
}
