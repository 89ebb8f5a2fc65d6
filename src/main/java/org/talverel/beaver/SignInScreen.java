/*
 * Shows a prompt to sign in: a back button in the top-left corner, a centred sign-in button and a
 * grey wrapped message near the bottom, over the shared background. thingToShow must be set before
 * the sign-in button is tapped. It chooses whether leaderboards or achievements are opened, with
 * sign-in attempted. Any other value makes the tap do nothing. As in the menu, the camera exists
 * only after resize, so render needs resize to have run.
 */
package org.talverel.beaver;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFont.HAlignment;
import com.badlogic.gdx.graphics.g2d.BitmapFont.TextBounds;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import org.talverel.beaver.ButtonInputProcessor.Button;
import org.talverel.beaver.ButtonInputProcessor.ButtonListener;

public class SignInScreen implements Screen {

    private static final String TAG = "BusyBeaver";
    
    private OrthographicCamera camera;
    
    float width;
    float height;
    /**
     * Pixel margin from resize; for example, a 480-pixel shorter side gives round(14.4) = 14.
     */
    float margin;
    
    float shorterDimension;
    float longerDimension;
    
    float backButtonWidth;
    
    BeaverGame game;
    
    private SignInInputProcessor signInInputProcessor;
    private SpriteBatch batch;

    private Sprite backSprite;
    private Sprite signInSprite;
    private Sprite backgroundSprite;
    
    private Button backButton;
    private Button signInButton;
    
    boolean landscape;
    
    /**
     * The sign-in button's size is kept at a fixed 3:1 ratio.
     */
    float signInButtonWidth;
    float signInButtonHeight;
    
    public SignInScreen(final BeaverGame game) {
        this.game = game;
        
        signInInputProcessor = new SignInInputProcessor();
        batch = new SpriteBatch();
        
        backSprite = game.atlas.createSprite("back");
        signInSprite = game.atlas.createSprite("signin");
        backgroundSprite = new Sprite((Texture)game.assetManager.get("data/background.jpg"));
        
        backButton = new Button(new ButtonListener() {
            @Override
            public void touchDown(int x, int y, int pointer, int button) {
                game.setScreen(game.menuScreen);
            }
        }, backSprite, 0);
        // Buttons are registered once, in the constructor, since this screen's set never changes.
        signInInputProcessor.addButton(backButton);
        
        signInButton = new Button(new ButtonListener() {
            @Override
            public void touchDown(int x, int y, int pointer, int button) {
                if (thingToShow == SHOW_LEADERBOARDS) {
                    game.platform.showLeaderboards(true);
                } else if (thingToShow == SHOW_ACHIEVEMENTS) {
                    game.platform.showAchievements(true);
                }
            }
        }, signInSprite, 0);
        signInInputProcessor.addButton(signInButton);
        
        // Allocated once and refilled by getWrappedBounds on every frame.
        bounds = new TextBounds();
    }

    public static final int SHOW_LEADERBOARDS = 1;
    public static final int SHOW_ACHIEVEMENTS = 2;

    /**
     * Either SHOW_LEADERBOARDS or SHOW_ACHIEVEMENTS; it is not assigned anywhere in this class.
     */
    int thingToShow;

    String drawnText = "Sign in to view global leaderboards,\n" +
    		               "share your scores with friends\n" + 
    		               "and earn achievements";
    
    TextBounds bounds;

    @Override
    public void render(float delta) {
        
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        
        backgroundSprite.draw(batch);
        
        signInInputProcessor.draw(batch, game);
        
        BitmapFont f = game.getFont(0,shorterDimension*0.06f);
        f.setColor(0.4f, 0.4f, 0.4f, 1.0f);
        // drawWrapped takes y as the top of the text, so adding the measured height places the
        // block's bottom edge one margin above the screen bottom.
        f.getWrappedBounds(drawnText, width-margin*2, bounds);
        f.drawWrapped(batch, drawnText, margin, margin+bounds.height, width-margin*2, HAlignment.CENTER);
        
        batch.end();
    }

    @Override
    public void resize(int width, int height) {
        // The ad height is removed only when the ad is wider than 70% of the screen. For example,
        // a 320-pixel ad on a 480-pixel screen (limit 336) leaves the full height.
        float usableHeight = game.platform.getAdWidth() > width * 0.7f ? height - game.platform.getAdHeight(width) : height;
        
        this.width = width;
        this.height = usableHeight;
        // From here on the unqualified height is the parameter, the full screen height, not
        // usableHeight. The dimensions, orientation, background, sign-in button and input height
        // all use it.
        shorterDimension = Math.min(width, height);
        longerDimension = Math.max(width, height);
        landscape = width > height;
        margin = Math.round(shorterDimension * 0.03f);
        
        backgroundSprite.setSize(longerDimension, longerDimension);
        backgroundSprite.setPosition(width * .5f - longerDimension * .5f, height * .5f - longerDimension * .5f);
        
        camera = new OrthographicCamera(1, height / width);
        camera.setToOrtho(false);
        
        backButtonWidth = (landscape ? width * 0.1f : width * 0.15f); 
        // The square back button's top edge is at the top of the usable height.
        backButton.setPosAndSize(0, usableHeight-backButtonWidth, backButtonWidth, backButtonWidth);
        
        signInButtonWidth = (landscape ? width * 0.5f : width * 0.75f); 
        signInButtonHeight = signInButtonWidth / 3;
        // Centred on the full screen; portrait 480 wide gives a 360x120 button.
        signInButton.setPosAndSize(width*0.5f-0.5f*signInButtonWidth, height*0.5f-0.5f*signInButtonHeight, signInButtonWidth, signInButtonHeight);
        
        signInInputProcessor.height = height;
        signInInputProcessor.setMargin((int) (longerDimension / 150));       
    }

    
    @Override
    public void show() {
        Gdx.input.setInputProcessor(signInInputProcessor);
        game.platform.analyticsSendView("SignInScreen");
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

    class SignInInputProcessor extends ButtonInputProcessor {

        @Override
        public boolean keyDown(int keycode) {
            boolean handled;
            
            if (keycode == Keys.BACK) {
                // Back always returns to the menu, matching the back button.
                game.setScreen(game.menuScreen);
                handled = true;
            } else {
                handled = false;
            }

            return handled;
        }
    }
}
