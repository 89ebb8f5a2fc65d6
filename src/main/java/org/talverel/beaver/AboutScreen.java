/*
 * Shows a credits and version page with a back button and a sign-out button, both registered with
 * an inner input processor that also maps the Back key to the menu. show must run before render
 * because it fetches the player name and builds the displayed text. resize must also run before
 * render because it creates the camera and lays out both buttons.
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

public class AboutScreen implements Screen {

	private OrthographicCamera camera;
	private SpriteBatch batch;

	float backButtonWidth;
	float signOutButtonWidth, signOutButtonHeight;
	float width, height;
	float longerDimension, shorterDimension;
	float margin;
	boolean landscape;

	BeaverGame game;

	private Sprite backSprite;

	private Sprite backgroundSprite;

	private Sprite buttonSprite;
	private ButtonInputProcessor.Button backButton;
	private ButtonInputProcessor.Button signOutButton;

	private AboutInputProcessor aboutInputProcessor;
	
	final String aboutText = "\n\n" +
		"Programming: Alex Example\n" +
		"Graphics: Sample Studio\n" +
		"Music and sound FX: Sam Placeholder\n" +
		"Uses assets by\n" +
		"Pat Q. Example (CC BY 3.0)";
	
	String drawnText;
	String playerName = null;

	public AboutScreen(BeaverGame game) {
		this.game = game;
		aboutInputProcessor = new AboutInputProcessor();

		batch = new SpriteBatch();
		backSprite = game.atlas.createSprite("back");
		
		backgroundSprite = new Sprite((Texture) game.assetManager.get("data/background.jpg"));
		
		buttonSprite = game.atlas.createSprite("button");

		backButton = new ButtonInputProcessor.Button(new ButtonInputProcessor.ButtonListener() {
			public void touchDown(int screenX, int screenY, int pointer, int button) {
				game.setScreen(game.menuScreen);
			}
		}, backSprite, 0.0f);
		aboutInputProcessor.addButton(backButton);

		// Signs out on the platform, then forgets the name and rebuilds the text so the sign-in
		// line disappears; the next frame then disables this button.
		signOutButton = new ButtonInputProcessor.Button(new ButtonInputProcessor.ButtonListener() {
			public void touchDown(int screenX, int screenY, int pointer, int button) {
				game.platform.signOut();
				playerName = null;
				setDrawnText();
			}
		}, "SIGN OUT", buttonSprite, 0.0f);
		aboutInputProcessor.addButton(signOutButton);
		
		bounds = new BitmapFont.TextBounds();
	}

	BitmapFont.TextBounds bounds;

	@Override
	public void render(float delta) {
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		backgroundSprite.draw(batch);
		// Re-evaluated every frame, so the button appears or vanishes as soon as playerName
		// changes; a disabled button is neither drawn nor hit-tested.
		signOutButton.enabled = playerName != null;
		aboutInputProcessor.draw(batch, game);
		BitmapFont font = game.getFont(0, shorterDimension * 0.05f);
		font.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		font.getWrappedBounds(drawnText, width-margin*2, bounds);
		// The wrapped text is measured first so its top edge can sit half its height above the
		// middle, which centres the block vertically within the width minus a margin on each side.
		font.drawWrapped(batch, drawnText, margin, height*0.5f+bounds.height*0.5f, width-margin*2, BitmapFont.HAlignment.CENTER);
		batch.end();
	}

	@Override
	public void resize(int width, int height) {
		// leave room for the ad banner when it takes up most of the width
		float usableHeight = height;
		// Example: on a 480-wide screen the threshold is 336, so a 468-wide banner shortens the
		// usable height by the banner height.
		if (game.platform.getAdWidth() > width * 0.7f) {
			usableHeight = height - game.platform.getAdHeight(width);
		}
		
		this.width = width;
		this.height = usableHeight;
		// These use the height parameter, which shadows the field, so they and the background are
		// based on the full window height rather than the usable height.
		shorterDimension = Math.min(width, height);
		longerDimension = Math.max(width, height);
		landscape = (width > height);
		// Example: a 480 pixel shorter side gives round(14.4) = 14.
		margin = Math.round(shorterDimension * 0.03f);
		

		// A square the size of the longer side, centred on the window, covers it in either
		// orientation.
		backgroundSprite.setSize(longerDimension, longerDimension);
		backgroundSprite.setPosition(width * 0.5f - longerDimension * 0.5f, height * 0.5f - longerDimension * 0.5f);

		camera = new OrthographicCamera(1f, height / width);
		// setToOrtho(false) resets the viewport to the current screen size with y pointing up.
		camera.setToOrtho(false);

		backButtonWidth = landscape ? width * 0.1f : width * 0.15f;
		// Square button in the top-left corner of the usable area, 10% of the width in landscape
		// and 15% in portrait.
		backButton.setPosAndSize(0.0f, usableHeight - backButtonWidth, backButtonWidth, backButtonWidth);
		signOutButtonWidth = landscape ? width * 0.5f : width * 0.75f;
		signOutButtonHeight = signOutButtonWidth * 0.25f;
		signOutButton.setPosAndSize(width * 0.5f - signOutButtonWidth * 0.5f, 0.0f, signOutButtonWidth, signOutButtonHeight);
		// The processor flips touch y with this full window height to match the y-up layout.
		aboutInputProcessor.height = height;
		aboutInputProcessor.setMargin((int)(longerDimension / 150));
	}
	
	private void setDrawnText() {
		// Starts from the version string and the fixed credits, then appends the signed-in name
		// only when one is known.
		drawnText = "Busy Beaver\nversion: " + game.platform.getVersionString() + aboutText;
		if (playerName != null)
			drawnText += "\n\nYou are signed in as\n" + playerName;
	}

	@Override
	public void show() {
		Gdx.input.setInputProcessor(aboutInputProcessor);
		playerName = game.platform.getPlayerName();
		setDrawnText();
		game.platform.analyticsSendView("AboutScreen");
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

	class AboutInputProcessor extends ButtonInputProcessor {
		public boolean keyDown(int keycode) {
			boolean handled = false;
			// Any other key is reported as unhandled.
			if (keycode == Keys.BACK) {
				game.setScreen(game.menuScreen);
				handled = true;
			}
			return handled;
		}
	}
}
