/*
 * Runs the game's main menu: a column of buttons (continue when a game can be resumed, new game,
 * how to play, and a half-width high scores/achievements pair), a second set of easy/normal/hard
 * buttons, an about button, and music and sound toggles, all drawn over a background with an
 * optional large beaver image. The constructor creates every sprite and button once. resize lays
 * them out in screen pixels. show registers them with the input processor, which render asks to
 * draw them. Tapping new game only flips the enabled flags over to the difficulty set. A
 * difficulty button then stores its choice on the game and starts it.
 */
package org.talverel.beaver;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import org.talverel.beaver.ButtonInputProcessor.Button;
import org.talverel.beaver.ButtonInputProcessor.ButtonListener;

public class MenuScreen implements Screen {

    private static final String TAG = "BusyBeaver";
    
    /**
     * Button set identifiers taken by switchVisibleButtons; any other value disables every button
     * in both sets.
     */
    public static final int BUTTONS_MAIN_MENU = 1;
    public static final int BUTTONS_DIFFICULTY = 2;
    
    private OrthographicCamera camera;

    /**
     * Pixel size from the last resize call.
     */
    float width;
    float height;
    float shorterDimension;
    float longerDimension;    
    
    String highScoreString;
    
    BeaverGame game;

    private Sprite buttonSprite;
    private Sprite button40Sprite;
    private Sprite leaderboardsButtonSprite;
    private Sprite musicOnSprite;
    private Sprite musicOffSprite;
    private Sprite soundOnSprite;
    private Sprite soundOffSprite;

    
    private Sprite backgroundSprite;

    private Sprite largeBeaverSprite;
    private Sprite gameServicesSprite;
    /**
     * Decided in resize: always true in landscape, and in portrait only when the beaver fits above
     * the top button.
     */
    boolean drawBeaver;
    
    private Button newGameButton;
    private Button easyButton;
    private Button normalButton;
    private Button hardButton;
    
    private Button continueButton;
    
    private Button howToPlayButton;
    private Button highScoresButton;
    private Button achievementsButton;
    private Button aboutButton;
    
    private Button musicButton;
    private Button soundButton;
    
    private MenuInputProcessor menuInputProcessor;
    /**
     * True only when strictly wider than tall, so a square screen uses the portrait layout.
     */
    boolean landscape;
    
    private SpriteBatch batch;
    
    public MenuScreen(final BeaverGame game) {
        this.game = game;
        
        buttonSprite = game.atlas.createSprite("button");
        button40Sprite = game.atlas.createSprite("button-40");
        leaderboardsButtonSprite = game.atlas.createSprite("button-leaderboards");
        musicOnSprite = game.atlas.createSprite("musicon");
        musicOffSprite = game.atlas.createSprite("musicoff");
        soundOnSprite = game.atlas.createSprite("soundon");
        soundOffSprite = game.atlas.createSprite("soundoff");
        
        backgroundSprite = new Sprite((Texture)game.assetManager.get("data/background.jpg"));
        largeBeaverSprite = game.atlas.createSprite("beaver-large");
        gameServicesSprite = game.atlas.createSprite("game-services");
        
        newGameButton = new Button(new ButtonListener() {
            @Override
            public void touchDown(int x, int y, int pointer, int button) {
                // Does not start a game; it hides the main menu set and enables the three
                // difficulty buttons.
                switchVisibleButtons(BUTTONS_DIFFICULTY);
            }
        }, "NEW GAME", buttonSprite, 0);

        easyButton = new Button(new ButtonListener() {
            @Override
            public void touchDown(int x, int y, int pointer, int button) {
                // The difficulty is stored before startGame so that the game starts with it; the
                // other two difficulty buttons follow the same order.
                game.difficulty = BeaverGame.DIFFICULTY_EASY;
                game.startGame();
            }
        }, "EASY", buttonSprite, 0);

        normalButton = new Button(new ButtonListener() {
            @Override
            public void touchDown(int x, int y, int pointer, int button) {
                game.difficulty = BeaverGame.DIFFICULTY_NORMAL;
                game.startGame();
            }
        }, "NORMAL", buttonSprite, 0);

        hardButton = new Button(new ButtonListener() {
            @Override
            public void touchDown(int x, int y, int pointer, int button) {
                game.difficulty = BeaverGame.DIFFICULTY_HARD;
                game.startGame();
            }
        }, "HARD", buttonSprite, 0);

        continueButton = new Button(new ButtonListener() {
            @Override
            public void touchDown(int x, int y, int pointer, int button) {
                game.continueGame();
            }
        }, "CONTINUE", buttonSprite, 0);
        
        howToPlayButton =  new Button(new ButtonListener() {
            @Override
            public void touchDown(int x, int y, int pointer, int button) {
                // Cleared before switching so the how-to-play screen knows it was opened from the
                // menu rather than before a game.
                game.howToPlayScreen.preGame = false;
                game.setScreen(game.howToPlayScreen);
            }
        }, "HOW TO PLAY", buttonSprite, 0);

        highScoresButton = new Button(new ButtonListener() {
            @Override
            public void touchDown(int x, int y, int pointer, int button) {
                // Passes false for attemptSigningIn, whereas SignInScreen passes true.
                game.platform.showLeaderboards(false);
            }
        }, "HIGH\nSCORES", button40Sprite, 0);
        // The two-line label is scaled down because this button gets only 0.4 of the normal button
        // width in resize.
        highScoresButton.textScale=0.65f;
        highScoresButton.verticalBias=2;
        
        achievementsButton = new Button(new ButtonListener() {
            @Override
            public void touchDown(int x, int y, int pointer, int button) {
                game.platform.showAchievements(false);
            }
        }, "ACHIEVE\nMENTS", button40Sprite, 0);
        achievementsButton.textScale=0.65f;
        achievementsButton.verticalBias=2;
        
        aboutButton =  new Button(new ButtonListener() {
            @Override
            public void touchDown(int x, int y, int pointer, int button) {
                game.setScreen(game.aboutScreen);
            }
        }, "ABOUT", buttonSprite, 0);

        musicButton = new Button(new ButtonListener() {
            @Override
            public void touchDown(int x, int y, int pointer, int button) {
                game.toggleMusic();
                // The sprite is picked after the toggle, so it shows the new state.
                musicButton.sprite = game.musicOn ? musicOnSprite : musicOffSprite;
            }
        }, game.musicOn ? musicOnSprite : musicOffSprite, 0);

        soundButton = new Button(new ButtonListener() {
            @Override
            public void touchDown(int x, int y, int pointer, int button) {
                game.toggleSound();
                soundButton.sprite = game.soundOn ? soundOnSprite : soundOffSprite;
            }
        }, game.soundOn ? soundOnSprite : soundOffSprite, 0);
        
        menuInputProcessor = new MenuInputProcessor();        
        // The screen starts with the main menu set enabled and the difficulty set disabled.
        switchVisibleButtons(BUTTONS_MAIN_MENU);
        batch = new SpriteBatch();
    }
    
    @Override 
    public void render(float delta) {
        // camera is created only in resize, so render depends on resize having run first.
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        
        backgroundSprite.draw(batch);
        
        menuInputProcessor.draw(batch, game);
        if (drawBeaver) {
            largeBeaverSprite.draw(batch);
        }
        // The game services icon sits between the high scores and achievements buttons, so it is
        // drawn only while the main menu set is active, read here from newGameButton.enabled.
        if (newGameButton.enabled) {
            gameServicesSprite.draw(batch);
        }
        batch.end();
    }

    @Override
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        shorterDimension = Math.min(width, height);
        longerDimension = Math.max(width, height);
        landscape = width > height;
        
        // A square with the longer side, centred, covers the screen in either orientation; for
        // example 480x800 gives an 800x800 sprite at x=-160, y=0.
        backgroundSprite.setSize(longerDimension, longerDimension);
        backgroundSprite.setPosition(width * .5f - longerDimension * .5f, height * .5f - longerDimension * .5f);
        
        // setToOrtho(false) resets the camera to the current graphics size with y pointing up, so
        // every coordinate below is in pixels from the bottom-left corner.
        camera = new OrthographicCamera(1, height / width);
        camera.setToOrtho(false);
                
        float maxButtonWidth;
        if (landscape) {
            maxButtonWidth = width * 0.333f;
        } else {
            maxButtonWidth = width * 0.666f;
        }
        // The about button is 4:1 and sits in the bottom-right corner; the main column is stacked
        // above its top edge.
        float aboutButtonHeight = maxButtonWidth * 0.25f;
        
        aboutButton.setPosAndSize(width - maxButtonWidth, 0, maxButtonWidth, aboutButtonHeight);
        
        // The top of the usable area lies below the platform's ad height; the stub returns 0, so
        // the full height is used there.
        float maxButtonHeight = height - game.platform.getAdHeight(width);
        
        // Each row is a quarter of the button width, so the 3 rows (4 with continue) must fit in
        // the height above the about button. Example: portrait 480x800, no ad, no continue gives
        // min(480, (800-79.92)*4/3) = 480 and buttonHeight 120.
        float buttonWidth = Math.min(width * (landscape ? 0.5f : 1f), 
                (maxButtonHeight - aboutButtonHeight) * 4 / (game.canContinue ? 4.0f : 3.0f)
        );
        float buttonHeight = buttonWidth * 0.25f;        
        
        // newGameButton's bottom edge. Its rows span startY-2*bh to startY+2*bh with continue,
        // already centred on the midpoint of the free space; without continue they span
        // startY-2*bh to startY+bh, so half a row is added to centre them. Example above:
        // 0.5*(79.92+800)+60 = 499.96.
        float startY = 0.5f * (aboutButtonHeight + maxButtonHeight) + (game.canContinue ? 0f : 0.5f) * buttonHeight;
        float startX;
        if (landscape) {
            startX = width * 0.65f;
        } else {
            startX = width * 0.5f;
        }

        if (landscape) {
            largeBeaverSprite.setSize(width*0.25f, width*0.25f);
            largeBeaverSprite.setPosition(width*0.08f, height*0.5f - width*0.125f);
            drawBeaver = true;
        } else {
            // centre the beaver in the space above the top button, drawn only if it fits there
            largeBeaverSprite.setSize(buttonHeight, buttonHeight);
            largeBeaverSprite.setPosition(width*0.5f-0.5f*buttonHeight, (maxButtonHeight+startY+((game.canContinue ? 2 : 1) * buttonHeight))*0.5f-0.5f*buttonHeight);
            drawBeaver = (maxButtonHeight-(startY+((game.canContinue ? 2 : 1) * buttonHeight))) >= buttonHeight;
        }
        
        // Rows from top to bottom: continue, new game, how to play, then the high
        // scores/achievements pair, each one buttonHeight lower.
        continueButton.setPosAndSize(startX - 0.5f*buttonWidth, startY + buttonHeight, buttonWidth, buttonHeight);
        newGameButton.setPosAndSize(startX - 0.5f*buttonWidth, startY, buttonWidth, buttonHeight);
        howToPlayButton.setPosAndSize(startX - 0.5f*buttonWidth, startY - buttonHeight, buttonWidth, buttonHeight);
        // The two half buttons are 0.4 of the width each, leaving a 0.2-wide gap centred on startX
        // for the game services icon.
        highScoresButton.setPosAndSize(startX - 0.5f*buttonWidth, startY - 2*buttonHeight, 0.4f*buttonWidth, buttonHeight);
        achievementsButton.setPosAndSize(startX + 0.1f*buttonWidth, startY - 2*buttonHeight, 0.4f*buttonWidth, buttonHeight);
        gameServicesSprite.setSize(0.2f*buttonWidth, 0.2f*buttonWidth);
        // The icon is 0.2*buttonWidth square, centred horizontally on startX and vertically on the
        // bottom row, whose middle is startY-1.5*buttonHeight.
        gameServicesSprite.setPosition(startX - 0.1f*buttonWidth, startY - 1.5f*buttonHeight - 0.1f*buttonWidth);
        
        // The three difficulty rows span start2Y-2*bh to start2Y+bh, so adding half a row centres
        // them on the same midpoint whether or not continue is shown.
        float start2Y = 0.5f * (aboutButtonHeight + maxButtonHeight) +  0.5f * buttonHeight;
        
        easyButton.setPosAndSize(startX - 0.5f*buttonWidth, start2Y, buttonWidth, buttonHeight);
        normalButton.setPosAndSize(startX - 0.5f*buttonWidth, start2Y - buttonHeight, buttonWidth, buttonHeight);
        hardButton.setPosAndSize(startX - 0.5f*buttonWidth, start2Y - 2*buttonHeight, buttonWidth, buttonHeight);
  
        // Square toggles in the bottom-left corner, music first and sound beside it.
        float buttonSize = (landscape ? width * 0.1f : width * 0.15f);
        musicButton.setPosAndSize(0, 0, buttonSize, buttonSize);
        soundButton.setPosAndSize(buttonSize, 0, buttonSize, buttonSize);
        
        menuInputProcessor.height = height;
        // For example, an 800-pixel longer side gives (int)(800/150) = 5.
        menuInputProcessor.setMargin((int) (longerDimension / 150));       
    }

    @Override
    public void show() {
        // Cleared first so that each show call does not register the buttons again.
        menuInputProcessor.buttons.clear();
        menuInputProcessor.addButton(newGameButton);
        menuInputProcessor.addButton(howToPlayButton);
        menuInputProcessor.addButton(highScoresButton);
        menuInputProcessor.addButton(achievementsButton);
        menuInputProcessor.addButton(aboutButton);
        menuInputProcessor.addButton(musicButton);
        menuInputProcessor.addButton(soundButton);
        
        menuInputProcessor.addButton(easyButton);
        menuInputProcessor.addButton(normalButton);
        menuInputProcessor.addButton(hardButton);
        
        // Continue is registered only when a game can be resumed, although resize positions it in
        // every case.
        if (game.canContinue) {
            menuInputProcessor.addButton(continueButton);
        }
        
        Gdx.input.setInputProcessor(menuInputProcessor);
        
        // Empty unless a positive high score exists.
        highScoreString = game.highScore > 0 ? "high score: " + game.highScore : "";
        
        // Only the sound sprite is refreshed here; the music sprite is updated by its own button.
        soundButton.sprite = game.soundOn ? soundOnSprite : soundOffSprite;
        
        // Music is restarted only if it is enabled and not already playing, so returning from
        // another screen does not restart a playing track.
        if (game.musicOn && !game.music.isPlaying()) {
            game.music.play();        
        }
        
        game.platform.analyticsSendView("MenuScreen");
    }

    /**
     * Enables exactly one of the two sets. show does not call this, so the set chosen last stays
     * active when the screen is shown again.
     */
    public void switchVisibleButtons(int buttonSetVisible) {
        continueButton.enabled =
        achievementsButton.enabled = 
        highScoresButton.enabled = 
        howToPlayButton.enabled = 
        aboutButton.enabled =       
                buttonSetVisible == BUTTONS_MAIN_MENU;
        
        hardButton.enabled = 
        normalButton.enabled = 
        easyButton.enabled =
                buttonSetVisible == BUTTONS_DIFFICULTY;

        // New game belongs to the main menu set.
        newGameButton.enabled = (buttonSetVisible == BUTTONS_MAIN_MENU);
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
        // Only the batch is created here; the other sprites come from the game's atlas and asset
        // manager.
        batch.dispose();
    }

    /**
     * Handles keys on top of the button handling inherited from ButtonInputProcessor.
     */
    class MenuInputProcessor extends ButtonInputProcessor {
    
        @Override
        public boolean keyDown(int keycode) {
            boolean handled = true;
            
            if (keycode == Keys.BACK) {
                // easyButton.enabled is true only while the difficulty set is showing, so Back
                // first returns to the main menu and exits the app only from the main menu.
                if (easyButton.enabled) {
                    switchVisibleButtons(BUTTONS_MAIN_MENU);
                } else {
                    Gdx.app.exit();
                }
            } else if (keycode == Keys.ENTER) {
                // Enter starts a game at whatever difficulty is currently stored on the game.
                game.startGame();
            } else {
                // Other keys are reported as unhandled.
                handled = false;
            }

            return handled;
        }
    }
}
