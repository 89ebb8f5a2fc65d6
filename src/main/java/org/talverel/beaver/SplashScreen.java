/*
 * Shows a splash image while the game's asset manager loads, with the background brightening from
 * black toward white as loading progresses. Each frame picks up the splash texture and music once
 * they are loaded, draws the splash, then advances loading. When loading completes, the first time
 * it triggers the game's one-time asset setup, and on later completions it returns to the saved
 * screen. The camera is created in resize, so render depends on resize having run first.
 */
package org.talverel.beaver;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class SplashScreen implements Screen {

    private static final String TAG = "BusyBeaver";
    private OrthographicCamera camera;
    BeaverGame game;
    boolean firstTime;
    float width;
    float height;
    float shorterDimension;
    float longerDimension;
    boolean landscape;
    float margin;
    private SpriteBatch batch;
    private Sprite splashSprite;

    public SplashScreen(BeaverGame game) {
        this.game = game;
        firstTime = true;
        splashSprite = null;
        batch = new SpriteBatch();
    }

	@Override
	public void render(float delta) {

        // The sprite is built once. Its sizing relies on the width and height stored by resize.
        if (splashSprite == null && game.assetManager.isLoaded("data/splash.png")) {
            Texture splashTexture = game.assetManager.get("data/splash.png");
            splashSprite = new Sprite(splashTexture);
            setSplashSize();
        }

        // Music starts only once, because it is only set up while game.music is still null.
        if (game.musicOn && game.music == null && game.assetManager.isLoaded("data/music.mp3")) {
            game.music = game.assetManager.get("data/music.mp3");
            game.music.setLooping(true);
            game.music.play();
        }

        float progress = game.assetManager.getProgress();

        // Progress runs from 0 to 1 and is used as a gray level, so half-loaded clears to mid
        // gray.
        Gdx.gl.glClearColor(progress, progress, progress, 1);
        Gdx.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        batch.setProjectionMatrix(camera.combined);
        batch.begin();

        if (splashSprite != null) {
            splashSprite.draw(batch);
        }

        batch.end();

        // The firstTime flag separates the initial load from any later reload that ends here.
        if (game.assetManager.update()) {
            if (firstTime) {
                firstTime = false;
                game.initWithAssets();
            } else {
                game.setScreen(game.savedScreen);
            }

        }
	}

	@Override
	public void resize(int width, int height) {

        this.width = width;
        this.height = height;

        shorterDimension = Math.min(width, height);
        longerDimension = Math.max(width, height);

        landscape = width > height;

        margin = Math.round(shorterDimension * 0.01f);

        if (splashSprite != null) {
            setSplashSize();
        }

        // setToOrtho replaces this viewport with the window's pixel size, so sprite coordinates
        // are in pixels.
        camera = new OrthographicCamera(1, height / (float) width);
        camera.setToOrtho(false);
	}

    // Fits the splash image into 80% of the screen, keeping its aspect ratio, and centers it.
    private void setSplashSize() {
        float ratio = splashSprite.getWidth() / splashSprite.getHeight();
        float w, h;

        // For a 2:1 image on an 800x600 screen, the image is wider than the screen, so w=640 and
        // h=320, placed at (80,140).
        if (ratio > (width / height)) {
            w = width * 0.8f;
            h = w / ratio;
        } else {
            h = height * 0.8f;
            w = h * ratio;
        }
        splashSprite.setSize(w, h);
        splashSprite.setPosition((width - w) * 0.5f, (height - h) * 0.5f);
    }

	@Override
	public void show() {
        game.platform.analyticsSendView("SplashScreen");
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
}
