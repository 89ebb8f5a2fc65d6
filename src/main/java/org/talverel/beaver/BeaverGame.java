/*
 * Runs the game's lifecycle: create queues every asset on an AssetManager and shows the splash
 * screen. initWithAssets then takes the loaded atlas, fonts and music, reads saved settings and
 * scores, builds all screens and opens the menu. Screens reach shared state such as the platform
 * hooks, fonts, atlas and preferences through this object, and call back into it to switch
 * screens. High scores and toggles are written to preferences and flushed immediately.
 */
package org.talverel.beaver;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.TimeUtils;

public class BeaverGame extends Game {
	PlatformSpecific platform;

	final static public int ACHIEVEMENT_MULTIPLIER_8X             = 1;
	final static public int ACHIEVEMENT_MULTIPLIER_32X            = 2;
	final static public int ACHIEVEMENT_SINGLE_GAME_2_MIN         = 3;
	final static public int ACHIEVEMENT_TOTAL_TIME_10_MIN         = 4;
	final static public int ACHIEVEMENT_SINGLE_GAME_5_MIN         = 5;
	final static public int ACHIEVEMENT_TOTAL_TIME_2_HOURS        = 6;
	final static public int ACHIEVEMENT_MULTIPLIER_15_SEC         = 7;
	final static public int ACHIEVEMENT_MULTIPLIER_30_SEC         = 8;
	final static public int ACHIEVEMENT_SPECIAL_ON_MULTIPLIER     = 9;
	final static public int ACHIEVEMENT_SPECIAL_ON_MULTIPLIER_4X  = 10;
	final static public int ACHIEVEMENT_POINTS_TOTAL_1K           = 11;
	final static public int ACHIEVEMENT_POINTS_TOTAL_10K          = 12;
	final static public int ACHIEVEMENT_GAMES_PLAYED_10           = 13;
	final static public int ACHIEVEMENT_GAMES_PLAYED_100          = 14;
	final static public int ACHIEVEMENT_SPECIAL_10_TIMES          = 15;
	final static public int ACHIEVEMENT_POINTS_0                  = 16;
	final static public int ACHIEVEMENT_POINTS_256                = 17;
	final static public int ACHIEVEMENT_POINTS_1024               = 18;
	final static public int ACHIEVEMENT_NO_SQUARES                = 19;
	final static public int ACHIEVEMENT_EASY_600_POINTS           = 20;
	final static public int ACHIEVEMENT_SPECIAL_ON_MULTIPLIER_32X = 21;

	/**
	 * Each font file family is listed in fontFileNames, and fontSizes holds the pixel line heights
	 * it ships in, so files are named like "data/bold_32.fnt".
	 */
	final int nFonts = 2;
	int[][] fontSizes = {{32, 64, 128}, {32, 64, 128}};
	String[] fontFileNames = {"bold", "cartoon"};

	int difficulty = DIFFICULTY_NORMAL;
	final static public int DIFFICULTY_EASY = 1;
	final static public int DIFFICULTY_NORMAL = 2;
	final static public int DIFFICULTY_HARD = 3;

	boolean colorBlind;
	boolean visitedStoreListing;

	GameScreen gameScreen;
	MenuScreen menuScreen;
	AboutScreen aboutScreen;
	HowToPlayScreen howToPlayScreen;
	SignInScreen signInScreen;

	public Screen savedScreen;

	TextureAtlas atlas;
	final private static String TAG = "BusyBeaver";

	AssetManager assetManager;

	Preferences prefs;
	long highScore;
	boolean canContinue;
	boolean musicOn;
	boolean soundOn;
	String playerName;

	Music music;

	long bestUnreportedScore;
	
	float nominalFontLineHeight;

	SplashScreen splashScreen;
	
	long startupTime0;

	public BeaverGame() {
		this(new PlatformSpecificStub());
	}

	public BeaverGame(PlatformSpecific p) {
		this.platform = p;
	}

	final int HIGH_SCORE_ENTRIES = 10;

	@Override
	public void create () {
		// Kept so initWithAssets can report total load time in milliseconds.
		startupTime0 = TimeUtils.nanoTime();
		
		assetManager = new AssetManager();
		
		if (splashOnResume) {
			// Only when splash-on-resume is set do textures register with the asset manager,
			// letting them be reloaded through it.
			Texture.setAssetManager(assetManager);
		}

		assetManager.load("data/music.mp3", Music.class);
		TextureLoader.TextureParameter param = new TextureLoader.TextureParameter();
		param.minFilter = Texture.TextureFilter.Linear;
		param.magFilter = Texture.TextureFilter.Linear;
		assetManager.load("data/splash.png", Texture.class, param);
		assetManager.load("data/pack.atlas", TextureAtlas.class);
		assetManager.load("data/background.jpg", Texture.class, param);
		BitmapFontLoader.BitmapFontParameter fontParam = new BitmapFontLoader.BitmapFontParameter();
		fontParam.maxFilter = Texture.TextureFilter.Linear;
		fontParam.minFilter = Texture.TextureFilter.Linear;
		for (int j = 0; j < nFonts; j++) {
			// Only the inner arrays are allocated here; the fonts are filled in by initWithAssets
			// once loading has finished.
			fonts[j] = new BitmapFont[fontSizes[j].length];
			for (int i=0; i<fontSizes[j].length; i++) {
				assetManager.load("data/"+fontFileNames[j] + "_" + fontSizes[j][i] + ".fnt", BitmapFont.class, fontParam);
			}
		}

		assetManager.load("data/dead.mp3", Music.class);
		assetManager.load("data/eat1.mp3", Sound.class);
		assetManager.load("data/eat2.mp3", Sound.class);
		assetManager.load("data/eat3.mp3", Sound.class);
		assetManager.load("data/celebration.mp3", Music.class);
		assetManager.load("data/omnom.mp3", Sound.class);

		prefs = Gdx.app.getPreferences("main");
		// Music state is read early, while the other settings wait for initWithAssets.
		musicOn = prefs.getBoolean("MUSIC_ON", true);
		
		splashScreen = new SplashScreen(this);
		setScreen(splashScreen);
	}

	/**
	 * Must run only after the asset manager has finished loading, since each get here needs its
	 * asset already loaded.
	 */
	public void initWithAssets() {
		// Lets the Back key reach the screens' input processors, such as the About screen's
		// handler.
		Gdx.input.setCatchBackKey(true);
		atlas = assetManager.get("data/pack.atlas", TextureAtlas.class);
		// -1 means no score yet, so any score of 0 or more is higher.
		highScore = prefs.getLong("HIGH_SCORE", -1L);
		bestUnreportedScore = prefs.getLong("BEST_UNREPORTED_SCORE", -1L);
		soundOn = prefs.getBoolean("SOUND_ON", true);
		colorBlind = prefs.getBoolean("COLOR_BLIND", false);
		visitedStoreListing = prefs.getBoolean("VISITED_STORE_LISTING", false);
		playerName = prefs.getString("PLAYER_NAME", "Anonymous");

		gameScreen = new GameScreen(this);
		menuScreen = new MenuScreen(this);
		aboutScreen = new AboutScreen(this);
		howToPlayScreen = new HowToPlayScreen(this);
		signInScreen = new SignInScreen(this);
		
		for (int j = 0; j < nFonts; j++) {
			for (int i=0; i<fontSizes[j].length; i++) {
				fonts[j][i] = assetManager.get("data/"+fontFileNames[j] + "_" + fontSizes[j][i] + ".fnt");
			}
		}

		// If this runs again, the existing track is kept and not restarted.
		if (music == null) {
			music = assetManager.get("data/music.mp3", Music.class);
			music.setLooping(true);
			if (musicOn)
				music.play();
		}

		setScreen(menuScreen);

		canContinue = false;
		refreshingScores = false;
		
		platform.showAd();
		initialized = true;
		
		long t1 = TimeUtils.nanoTime();
		platform.analyticsSendTiming("load_time", (t1-startupTime0) / 1000000, "initial_startup", null);
	}

	int landscapeWidth = 0;
	int landscapeHeight = 0;
	int portraitWidth = 0;
	int portraitHeight = 0;
	
	@Override
	public void resize(int width, int height) {
		super.resize(width, height);
		// Records the latest size for each orientation separately; a square window counts as
		// portrait.
		if (width > height) {
			landscapeWidth = width;
			landscapeHeight = height;
		}
		else {
			portraitWidth = width;
			portraitHeight = height;
		}
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// The screens exist only after initWithAssets, so they are disposed only once it has run.
		if (initialized) {
			aboutScreen.dispose();
			gameScreen.dispose();
			howToPlayScreen.dispose();
			menuScreen.dispose();
			signInScreen.dispose();
			splashScreen.dispose();
			assetManager.dispose();
		}
	}

	public void startGame() {
		startGame(50);
	}
	
	/**
	 * Players whose best score is not above the threshold see the how-to-play screen first. With
	 * the default 50, a best of 50 still goes to the tutorial and 51 starts the game.
	 */
	public void startGame(int threshold) {
		if (highScore > threshold)
			reallyStartGame();
		else {
			howToPlayScreen.preGame = true;
			setScreen(howToPlayScreen);
		}
	}

	public void reallyStartGame() {
		gameScreen.newGame();
		setScreen(gameScreen);
		// Resets the menu to its main buttons, so leaving the game shows the main menu.
		menuScreen.switchVisibleButtons(MenuScreen.BUTTONS_MAIN_MENU);
	}

	public void continueGame() {
		// Checked only when assertions are enabled.
		assert canContinue;

		setScreen(gameScreen);
	}

	public void gameOver() {
		canContinue = false;
		setScreen(menuScreen);
	}

	public void showSignInScreen(int whichService) {
		signInScreen.thingToShow = whichService;
		setScreen(signInScreen);
	}

	public void showMenuScreen() {
		setScreen(menuScreen);
	}

	/**
	 * Either record can change on its own, e.g. 400 points with a best of 300 and a best
	 * unreported of 500 updates only the high score. Preferences are flushed once at most, and the
	 * score is always passed on for reporting.
	 */
	public void saveScore(long points) {
		boolean flush = false;
		if (points > highScore) {
			highScore = points;
			prefs.putLong("HIGH_SCORE", highScore);
			flush = true;
		}
		if (points > bestUnreportedScore) {
			bestUnreportedScore = points;
			prefs.putLong("BEST_UNREPORTED_SCORE", bestUnreportedScore);
			flush = true;
		}
		if (flush) {
			prefs.flush();
		}
		reportScore(points);
	}

	public void reportScore() {
		// -1 makes this overload report nothing.
		reportScore(-1L);
	}

	public void reportScore(long points) {
		if (points >= 0) {
			platform.reportScore(points);
		}
	}

	public void gameInterrupted() {
		canContinue = true;
		setScreen(menuScreen);
	}

	public void toggleMusic(){
		musicOn = !musicOn;
		// Play or pause only when the current state differs, so a repeated toggle does not restart
		// the track.
		if (musicOn && ! music.isPlaying())
			music.play();
		else if (!musicOn && music.isPlaying())
			music.pause();
		prefs.putBoolean("MUSIC_ON", musicOn);
		prefs.flush();
	}
	
	public void toggleSound(){
		soundOn = !soundOn;
		prefs.putBoolean("SOUND_ON", soundOn);
		prefs.flush();
	}
	
	public void setPlayerName(String name){
		playerName = name;
		prefs.putString("PLAYER_NAME", playerName);
		prefs.flush();
	}

	public BitmapFont[][] fonts = new BitmapFont[nFonts][];
	
	public BitmapFont getFont(float desiredLineHeight) {
		return getFont(desiredLineHeight, true);
	}
	
	public BitmapFont getFont(int fontidx, float desiredLineHeight) {
		return getFont(fontidx, desiredLineHeight, true);
	}
	
	public BitmapFont getFont(float desiredLineHeight, boolean round) {
		return getFont(1, desiredLineHeight, round);
	}
	
	/**
	 * Rounding snaps the requested height to an even number, e.g. 25 becomes round(12.5) * 2 = 26.
	 * The size choice uses the unrounded request: 40 with sizes 32, 64, 128 picks 64 at scale
	 * 40/64 = 0.625, and 200 falls to 128 at scale 1.5625. The scale is set on a shared font
	 * object, so callers should fetch right before drawing.
	 */
	public BitmapFont getFont(int fontidx, float desiredLineHeight, boolean round) {
		float lineHeight;
		if (round)
			lineHeight = Math.round(0.5f * desiredLineHeight) * 2;
		else
			lineHeight = desiredLineHeight;

		// pick the smallest font at least as tall as requested, or the largest one
		for (int i=0; i<fontSizes[fontidx].length; i++) {
			if (desiredLineHeight <= fontSizes[fontidx][i] || i == fontSizes[fontidx].length - 1) {
				fonts[fontidx][i].setScale(lineHeight / fontSizes[fontidx][i]);
				return fonts[fontidx][i];
			}
		}
		// Reached only if the size list is empty.
		return null;
	}

	boolean initialized = false;
	
	boolean refreshingScores;
	
	long scoreToReportOnSignIn = -1L;

	boolean splashOnResume = false;

	@Override
	public void resume() {
		super.resume();
		// The current screen is remembered before the splash screen takes over.
		if (splashOnResume) {
			savedScreen = this.getScreen();
			setScreen(splashScreen);
		}
	}

	public void gotoStoreListing() {
		// The visited flag is written only once; the analytics event and the store jump happen on
		// every call.
		if (! visitedStoreListing) {
			visitedStoreListing = true;
			prefs.putBoolean("VISITED_STORE_LISTING", visitedStoreListing);
			prefs.flush();			
		}
		platform.analyticsSendEvent("interface", "rate_us", "ok_pressed", null);
		platform.gotoStoreListing();
	}
}
