/*
 * Shows the rules as centred text over the background, with a back button to the menu and a play
 * button that calls game.reallyStartGame(). The constructor takes its sprites from the game's
 * atlas and asset manager; resize sets the camera, sizes and button places that render draws with,
 * so resize has to run before the first render. show hands input to the screen's own button
 * processor, which also maps the BACK key to the menu.
 */
package org.talverel.beaver;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Explains the controls and rules. Shown from the menu, or before a game when preGame is set, in
 * which case its play button starts the game.
 */
public class HowToPlayScreen implements Screen {

	private OrthographicCamera camera;
	private SpriteBatch batch;

	float backButtonWidth;
	float playButtonWidth, playButtonHeight;
	float width, height;
	float longerDimension, shorterDimension;
	float margin;
	boolean landscape;

	BeaverGame game;

	/**
	 * Set by the caller before the screen is shown: true when a game is to start from here.
	 */
	boolean preGame;

	private Sprite backSprite;

	private Sprite backgroundSprite;

	private Sprite buttonSprite;
	private ButtonInputProcessor.Button backButton;
	private ButtonInputProcessor.Button playButton;

	private HowToPlayInputProcessor howToPlayInputProcessor;

	final String howToPlayText =
		"HOW TO PLAY\n\n" +
		"Move the beaver left, right and up with the arrow keys, WASD or the arrows on the screen.\n\n" +
		"Eat the falling pieces before one lands on the beaver.\n\n" +
		"Eat quickly, one piece after another, to raise the multiplier.\n\n" +
		"Eat four pieces of the same shape in a row and the beaver bounces through the well.";

	BitmapFont.TextBounds bounds;

	public HowToPlayScreen(final BeaverGame game) {
		this.game = game;
		howToPlayInputProcessor = new HowToPlayInputProcessor();

		batch = new SpriteBatch();
		backSprite = game.atlas.createSprite("back");

		backgroundSprite = new Sprite((Texture) game.assetManager.get("data/background.jpg"));

		buttonSprite = game.atlas.createSprite("button");

		backButton = new ButtonInputProcessor.Button(new ButtonInputProcessor.ButtonListener() {
			public void touchDown(int screenX, int screenY, int pointer, int button) {
				game.setScreen(game.menuScreen);
			}
		}, backSprite, 0.0f);
		howToPlayInputProcessor.addButton(backButton);

		playButton = new ButtonInputProcessor.Button(new ButtonInputProcessor.ButtonListener() {
			public void touchDown(int screenX, int screenY, int pointer, int button) {
				game.reallyStartGame();
			}
		}, "PLAY", buttonSprite, 0.0f);
		howToPlayInputProcessor.addButton(playButton);

		bounds = new BitmapFont.TextBounds();
	}

	@Override
	public void render(float delta) {
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		backgroundSprite.draw(batch);
		howToPlayInputProcessor.draw(batch, game);
		// The font is sized from the shorter side, so a 480-pixel-wide portrait window asks for
		// 24-pixel text.
		BitmapFont font = game.getFont(0, shorterDimension * 0.05f);
		font.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		// The wrapped text is centred vertically, as on the about screen.
		font.getWrappedBounds(howToPlayText, width - margin * 2, bounds);
		// drawWrapped takes y as the top of the text, so putting it half the block's height above
		// the middle centres the block; both calls must use the same wrap width, the width less
		// both margins.
		font.drawWrapped(batch, howToPlayText, margin, height * 0.5f + bounds.height * 0.5f, width - margin * 2, BitmapFont.HAlignment.CENTER);
		batch.end();
	}

	@Override
	public void resize(int width, int height) {
		// leave room for the ad banner when it takes up most of the width
		float usableHeight = height;
		// Only a banner wider than 70% of the window reduces the height: at 480 pixels wide that
		// means wider than 336.
		if (game.platform.getAdWidth() > width * 0.7f) {
			usableHeight = height - game.platform.getAdHeight(width);
		}

		this.width = width;
		this.height = usableHeight;
		shorterDimension = Math.min(width, height);
		longerDimension = Math.max(width, height);
		landscape = (width > height);
		margin = Math.round(shorterDimension * 0.03f);

		// A square as big as the longer side, centred on the window, covers it in both
		// orientations; for 480 by 800 it is 800 square at x -160.
		backgroundSprite.setSize(longerDimension, longerDimension);
		backgroundSprite.setPosition(width * 0.5f - longerDimension * 0.5f, height * 0.5f - longerDimension * 0.5f);

		camera = new OrthographicCamera(1f, height / width);
		// setToOrtho(false) resets the viewport to the window's pixel size with y growing upward,
		// so the sizes passed to the constructor do not last and every position here is in pixels.
		camera.setToOrtho(false);

		backButtonWidth = landscape ? width * 0.1f : width * 0.15f;
		// The back button is a square in the top-left corner of the usable area, 72 pixels for a
		// 480-wide portrait window.
		backButton.setPosAndSize(0.0f, usableHeight - backButtonWidth, backButtonWidth, backButtonWidth);
		playButtonWidth = landscape ? width * 0.5f : width * 0.75f;
		playButtonHeight = playButtonWidth * 0.25f;
		// The play button is centred along the bottom edge: 360 by 90 at x 60 for a 480-wide
		// portrait window.
		playButton.setPosAndSize(width * 0.5f - playButtonWidth * 0.5f, 0.0f, playButtonWidth, playButtonHeight);
		// The processor flips touch y against this height, as the button test shows, so it gets
		// the full window height.
		howToPlayInputProcessor.height = height;
		howToPlayInputProcessor.setMargin((int)(longerDimension / 150));
	}

	@Override
	public void show() {
		Gdx.input.setInputProcessor(howToPlayInputProcessor);
		// The play button is neither drawn nor touched unless a game is to start from here.
		playButton.enabled = preGame;
		game.platform.analyticsSendView("HowToPlayScreen");
	}

	@Override
	public void hide() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
		batch.dispose();
	}

	class HowToPlayInputProcessor extends ButtonInputProcessor {
		public boolean keyDown(int keycode) {
			boolean handled = false;
			// Keys.BACK is the Android back key; every other key returns false.
			if (keycode == Keys.BACK) {
				game.setScreen(game.menuScreen);
				handled = true;
			}
			return handled;
		}
	}
}
