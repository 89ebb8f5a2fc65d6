/*
 * Runs one round of a falling-block game in which the player steers a beaver that eats tetrominoes
 * instead of stacking them, and draws the round with libGDX. Each render call advances the round
 * clock and applies the movement flags that touch buttons or keys have set. It then steps falling
 * pieces on a timer and checks whether a piece landed on the beaver, which earns one short grace
 * before the round ends. Last it draws pieces, beaver, debris and text. The grid well maps each
 * cell to the Tetromino covering it and must stay in step with every piece's position, which
 * setPos and removeYourself maintain. newGame resets the round, resize builds the camera and
 * layout that render relies on, and setCurveParams, rerun every frame, widens the view and speeds
 * falling as the score rises.
 */
package org.talverel.beaver;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class GameScreen implements Screen {
	private static final String TAG = "BusyBeaver";
	/**
	 * One second in nanoseconds; every timer in this class counts nanoseconds taken from
	 * TimeUtils.nanoTime deltas.
	 */
	private static final long SEC = 1000000000L;

	/**
	 * Full grid size in cells; the soft limits and zoom narrow the playable part inside it.
	 */
	private static final int WELL_WIDTH = 16;
	private static final int WELL_HEIGHT = 24;

	private OrthographicCamera camera;

	float wellScreenWidth;
	float wellX0;
	float wellX1;
	float wellY0;
	int blockSize;
	float width;
	float height;
	float shorterDimension;

	float longerDimension;
	boolean landscape;
	float wellZoom;
	/**
	 * One of these three is picked at random each time the beaver eats in normal mode.
	 */
	private Sound[] eatSounds = new Sound[3];
	boolean paused;
	Random rnd;
	boolean playerInControl;
	float margin;
	private SpriteBatch batch;
	private Sprite arrowSprite;
	private Sprite soundOnSprite;
	private Sprite soundOffSprite;
	private Sprite backSprite;
	private Sprite backgroundSprite;
	private Sprite overlaySprite;
	private Sprite signInSprite;
	private Sprite buttonSprite;
	private Sprite buttonHalfSprite;
	private Sprite[] blockSprites;
	private Array<Sprite> beaverIdleSprites;
	private Array<Sprite> beaverChompSprites;
	private Music deadSound;
	private Music celebrationSound;
	private Sound omNomSound;
	private long omNomId;
	boolean beaverAlive;
	long points;
	String pointsString;

	/**
	 * Every live tetromino, falling or settled; a piece leaves this set only when eaten.
	 */
	private Set<Tetromino> tetrominos = new HashSet<Tetromino>();
	/**
	 * Debris shown after a piece is eaten; each entry is dropped once its age passes
	 * destroyedBlockLifetime.
	 */
	private Set<Block> destroyedBlocks = new HashSet<Block>();
	/**
	 * Indexed [x][y] with y = 0 at the bottom; each cell holds the tetromino covering it or null.
	 * It must match every piece's position, so change it only through setPos and removeYourself.
	 */
	private Tetromino[][] well = new Tetromino[WELL_WIDTH][WELL_HEIGHT];
	boolean beaverChomping;
	boolean beaverFlip;
	int beaverX;
	int beaverY;
	boolean beaverMoving;
	long beaverMovingTime;
	int beaverPrevX;
	int beaverPrevY;
	/**
	 * Cap on the score multiplier; multiplierString holds one label for each value 1..32.
	 */
	final int maxMultiplier = 32;
	boolean moveLeft;
	boolean moveRight;
	boolean moveUp;
	/**
	 * How long the beaver stays put after its last step before dropping a cell; newGame sets one
	 * second.
	 */
	long beaverFallDelay;
	long tetrominoFallDelay;
	long visualTetrominoFallDuration;
	/**
	 * Length of the beaver's slide between cells, 50 ms.
	 */
	long beaverMoveDuration = 50000000;
	long beaverLastFall;
	long prevTime; // to compute delta
	long time; // total time
	long gameOverDelay = 500000000; // half a second
	long gameOverTime;
	long destroyedBlockLifetime = SEC;
	long tetrominoLastFall;
	long multiplierStartTime;
	int multiplier;

	/**
	 * Copy of well taken before each fall step; swapped with well to undo that step when a piece
	 * lands on the beaver.
	 */
	private Tetromino[][] oldWell = new Tetromino[WELL_WIDTH][WELL_HEIGHT];

	/**
	 * Frame counter; each tetromino records the frame it last fell, so it drops at most one cell
	 * per frame.
	 */
	long iteration;
	/**
	 * Counts scan passes within fall steps; each tetromino is examined at most once per pass even
	 * though it covers several cells.
	 */
	long scanIteration;
	/**
	 * Set when a fall step moves nothing; fall steps are then skipped until unfreezeFalling runs
	 * on a spawn, an eat or a beaver move.
	 */
	boolean freezeFalling;
	/**
	 * Window after an eat within which another eat raises the multiplier; once it passes without
	 * an eat, render resets the multiplier to 1.
	 */
	long multiplierThreshold;
	long lastTetrominoEatenTime;
	int tetrominosEaten;
	/**
	 * About a third of a second between passes of adjustTetrominoColors.
	 */
	long colorCheckInterval = 333333333;
	long lastColorCheck;

	// for profiling
	long aggregateTime;
	long samples;

	/**
	 * Count of tetrominos of shape chainShape eaten in a row; reaching 4 starts the special mode.
	 */
	int chainProgress;
	int chainShape;
	/**
	 * Roughly one frame at 60 frames per second; render uses it in place of oversized deltas.
	 */
	long targetDelta = 16666666;

	// Soft limits of the well, in cells. New tetrominos
	// spawn just above softLimitTop.
	int softLimitTop;
	int softLimitLeft;
	int softLimitRight;
	float multiplierTextX;
	float multiplierTextY;
	/**
	 * BEAVER_MODE_NORMAL is cell-by-cell steering; in BEAVER_MODE_SPECIAL1 the beaver bounces
	 * freely and eats whatever it touches.
	 */
	int beaverMode;
	static final int BEAVER_MODE_NORMAL = 1;
	static final int BEAVER_MODE_SPECIAL1 = 2;
	int special1Count;
	/**
	 * Beaver position in cells during the special mode, where it moves continuously rather than by
	 * whole cells.
	 */
	float beaverFloatX;
	float beaverFloatY;

	float beaverSpecial1SpeedX;
	float beaverSpecial1SpeedY;
	/**
	 * Floor bounces left before the special mode ends; set to 2 when it starts.
	 */
	int special1floorHitsLeft;
	/**
	 * While set, canFall stops pieces from moving into the beaver's cell; the next eat clears it.
	 */
	boolean invulnerableUntilEat;
	long lastTetrominoSpawnedTime;

	boolean newHighCelebrated;
	long newHighCelebrationEnds;

	/**
	 * After a piece first lands on the beaver, the fall is undone and falling stops for
	 * graceDuration. graceUsed blocks a second grace until a fall happens that does not hit the
	 * beaver.
	 */
	long graceDuration;
	long graceUntil;
	boolean graceActive;
	boolean graceUsed;
	/**
	 * The beaver sprite's scale goes from beaverSizeAnim0 to beaverSizeAnim1 over
	 * beaverAnimDuration, ending at beaverAnimFinish.
	 */
	long beaverAnimFinish;
	long beaverAnimDuration;
	float beaverSizeAnim0;
	float beaverSizeAnim1;
	/**
	 * Piece waiting to spawn; kept across frames when its chosen spot is blocked, so a retry keeps
	 * the same shape and color.
	 */
	Tetromino nextTetromino;
	boolean squareEaten;

	/**
	 * Its length sets how many block sprites and color numbers exist.
	 */
	static final float[][] colors = {{ 1, 0, 0 } , { 0, 1, 0 }, { 0, 0, 1 }, { 1, 1, 0 }, { 1, 0, 1 }, { 0, 1, 1 }};

	/**
	 * Offsets to the right and upper neighbors, checked by adjustTetrominoColors.
	 */
	private int[][] neighborIndices = {{1, 0}, {0, 1}};

	final static float upArrowThreshold = 0.33f;
	
	/**
	 * Each shape is indexed [x][y]: every inner array is one column with y rising, so the picture
	 * as typed is transposed. Index 1, the square, is the one squareEaten tracks.
	 */
	final static boolean[][][] shapes = {
		// I-shape
		{
			{ false, false, false, false },
			{ false, false, false, false },
			{ false, false, false, false },
			{  true,  true,  true,  true }
		},
		// square-shape
		{
			{ false, false, false, false },
			{ false, false, false, false },
			{  true,  true, false, false },
			{  true,  true, false, false }
		},
		// L-shape
		{
			{ false, false, false, false },
			{ false, false, false, false },
			{ false, false,  true, false },
			{  true,  true,  true, false }
		},
		// J-shape
		{
			{ false, false, false, false },
			{ false, false, false, false },
			{  true,  true,  true, false },
			{ false, false,  true, false }
		},
		// S-shape
		{
			{ false, false, false, false },
			{ false, false, false, false },
			{ false,  true,  true, false },
			{  true,  true, false, false }
		},
		// Z-shape
		{
			{ false, false, false, false },
			{ false, false, false, false },
			{  true,  true, false, false },
			{ false,  true,  true, false }
		},
		// T-shape
		{
			{ false, false, false, false },
			{ false, false, false, false },
			{ false,  true, false, false },
			{  true,  true,  true, false }
		}
	};
				 
	
	/**
	 * Writes src turned by times quarter turns into dst, both 4x4. For times 1, dst[i][j] takes
	 * src[3-j][i]; times 2 mirrors both indices and times 3 is the reverse of 1. Any other value
	 * yields index -1 and throws. src and dst must be different arrays, since later reads would
	 * see cells already overwritten.
	 */
	void rotateShape(boolean[][] src, boolean[][] dst, int times) {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				int i2 = times == 0 ? i : (times == 1 ? 3 - j : (times == 2 ? 3 - i : (times == 3 ? j : -1)));
				int j2 = times == 0 ? j : (times == 1 ? i : (times == 2 ? 3 - j : (times == 3 ? 3 - i : -1)));
				dst[i][j] = src[i2][j2];
			}
		}
	}
	
	BeaverGame game;
	
	/**
	 * Loads sprites and sounds from assets the game has already loaded and builds three input
	 * processors with their buttons. The listeners passed here are fields declared further down;
	 * Java runs field initializers before the constructor body, so they exist by now, as does
	 * multiplierString.
	 */
	public GameScreen(BeaverGame game) {
		this.game = game;
		
		rnd = new Random();

		batch = new SpriteBatch();
		
		arrowSprite = game.atlas.createSprite("arrow");
		soundOnSprite = game.atlas.createSprite("soundon");
		soundOffSprite = game.atlas.createSprite("soundoff");
		backSprite = game.atlas.createSprite("back");
		backgroundSprite = new Sprite((Texture)game.assetManager.get("data/background.jpg"));
		overlaySprite = game.atlas.createSprite("1x1-70");
		signInSprite = game.atlas.createSprite("signin");
		buttonSprite = game.atlas.createSprite("button");
		buttonHalfSprite = game.atlas.createSprite("button-half");

		blockSprites = new Sprite[colors.length];
		for (int i = 0; i < blockSprites.length; i++) {
			// Region "blocks" with index i gives the sprite for color number i.
			blockSprites[i] = game.atlas.createSprite("blocks", i);
		}
		
		beaverIdleSprites = game.atlas.createSprites("beaver-idle");
		beaverChompSprites = game.atlas.createSprites("beaver-chomp");
		deadSound = game.assetManager.get("data/dead.mp3");
		celebrationSound = game.assetManager.get("data/celebration.mp3");
		celebrationSound.setVolume(0.3f);

		for (int i = 0; i < 3; i++) {
			eatSounds[i] = game.assetManager.get("data/eat" + (i + 1) + ".mp3");
		}
		omNomSound = game.assetManager.get("data/omnom.mp3");
		
		landscapeInputProcessor = new CommonInputProcessor();
		portraitInputProcessor = new CommonInputProcessor();
		gameOverInputProcessor = new GameOverInputProcessor();
		
		landscapeLeftButton = new ButtonInputProcessor.Button(moveLeftButtonListener, arrowSprite, 90);
		landscapeRightButton = new ButtonInputProcessor.Button(moveRightButtonListener, arrowSprite, -90);
		landscapeUpButton0 = new ButtonInputProcessor.Button(moveUpButtonListener, arrowSprite, 0);
		landscapeUpButton1 = new ButtonInputProcessor.Button(moveUpButtonListener, arrowSprite, 0);
		soundButton = new ButtonInputProcessor.Button(soundButtonListener, game.soundOn ? soundOnSprite : soundOffSprite, 0);
		backButton = new ButtonInputProcessor.Button(backButtonListener, backSprite, 0);
		portraitLeftButton = new ButtonInputProcessor.Button(moveLeftButtonListener, arrowSprite, 90);
		portraitRightButton = new ButtonInputProcessor.Button(moveRightButtonListener, arrowSprite, -90);
		portraitUpButton = new ButtonInputProcessor.Button(moveUpButtonListener, arrowSprite, 0);

		landscapeInputProcessor.addButton(landscapeLeftButton);
		landscapeInputProcessor.addButton(landscapeRightButton);
		landscapeInputProcessor.addButton(landscapeUpButton0);
		landscapeInputProcessor.addButton(landscapeUpButton1);
		
		portraitInputProcessor.addButton(portraitLeftButton);
		portraitInputProcessor.addButton(portraitRightButton);
		portraitInputProcessor.addButton(portraitUpButton);
		
		ButtonInputProcessor.ButtonListener signInButtonListener = new ButtonInputProcessor.ButtonListener() {
			
			@Override
			public void touchDown(int x, int y, int pointer, int button) {
				// Keeps the score so it can be reported once the player signs in, then leaves the
				// round and opens the leaderboards.
				game.scoreToReportOnSignIn = points;
				game.gameOver();
				game.platform.showLeaderboards(true);
			}
		};
		
		signInButton = new ButtonInputProcessor.Button(signInButtonListener, signInSprite, 0);
		
		ButtonInputProcessor.ButtonListener gameOverBackListener = new ButtonInputProcessor.ButtonListener() {
			
			@Override
			public void touchDown(int x, int y, int pointer, int button) {
				game.gameOver();
			}
		};
		
		gameOverBackButton = new ButtonInputProcessor.Button(gameOverBackListener, backSprite, 0);
		
		ButtonInputProcessor.ButtonListener rateOKListener = new ButtonInputProcessor.ButtonListener() {
			
			@Override
			public void touchDown(int x, int y, int pointer, int button) {
				game.gameOver();
				game.gotoStoreListing();
			}
		};
		
		ButtonInputProcessor.ButtonListener rateNotNowListener = new ButtonInputProcessor.ButtonListener() {
			
			@Override
			public void touchDown(int x, int y, int pointer, int button) {
				game.gameOver();
			}
		};

		rateNotNowButton = new ButtonInputProcessor.Button(rateNotNowListener, "NOT NOW", buttonSprite, 0);
		rateOKButton = new ButtonInputProcessor.Button(rateOKListener, "OK", buttonSprite, 0);

		ButtonInputProcessor.ButtonListener playAgainListener = new ButtonInputProcessor.ButtonListener() {
			
			@Override
			public void touchDown(int x, int y, int pointer, int button) {
				game.startGame(10);
			}
		};
		
		playAgainButton = new ButtonInputProcessor.Button(playAgainListener, "PLAY AGAIN", buttonSprite, 0);
		
		// The sound and back buttons are shared by both layouts; resize gives each one position
		// used in both.
		landscapeInputProcessor.addButton(soundButton);
		landscapeInputProcessor.addButton(backButton);
		portraitInputProcessor.addButton(soundButton);
		portraitInputProcessor.addButton(backButton);

		gameOverInputProcessor.addButton(signInButton);
		gameOverInputProcessor.addButton(gameOverBackButton);
		gameOverInputProcessor.addButton(rateOKButton);
		gameOverInputProcessor.addButton(rateNotNowButton);
		gameOverInputProcessor.addButton(playAgainButton);
		
		// Labels are built once so render does not create strings every frame.
		for (int i = 0; i < maxMultiplier; i++) {
			multiplierString[i] = "x" + (i + 1);
		}
	}

	/**
	 * Maps a well column to screen x, zooming about the well's center. Column 8 always lands at
	 * the center; with wellZoom 2, column 4 maps to wellX0 and column 12 to wellX1, so only
	 * columns 4..11 are on screen.
	 */
	float wellXtoScreenX(float x) {
		return wellX0 + (((x / WELL_WIDTH) - 0.5f) * wellZoom + 0.5f) * wellScreenWidth;
	}

	/**
	 * Maps a row to screen y from wellY0 upward; one row is wellZoom * wellScreenWidth / 16
	 * pixels, the same as a column, so cells stay square.
	 */
	float wellYtoScreenY(float y) {
		return wellY0 + wellZoom * (y / WELL_WIDTH) * wellScreenWidth;
	}
	
	/**
	 * Hard grid bounds; callers test this before indexing well.
	 */
	boolean insideWell(int x, int y) {
		if (x < 0 || x >= WELL_WIDTH || y < 0 || y >= WELL_HEIGHT) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Bounds of the visible part of the well: columns between the soft limits, every row.
	 * softCollides uses it so spawned pieces land on screen.
	 */
	boolean insideSoftWell(int x, int y) {
		if (x < softLimitLeft || x > softLimitRight || y < 0 || y >= WELL_HEIGHT) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Clears grid, pieces and debris and resets every per-round counter. setCurveParams runs
	 * before the beaver is placed because it computes softLimitRight, the beaver's starting
	 * column.
	 */
	void newGame() {
		for (int i = 0; i < WELL_WIDTH; i++) {
			for (int j = 0; j < WELL_HEIGHT; j++) {
				well[i][j] = null;
			}
		}
		tetrominos.clear();
		destroyedBlocks.clear();
		
		iteration = 0;
		scanIteration = 0;
		points = 0;
		pointsString = Long.toString(points);
		multiplier = 1;
		beaverAlive = true;
		beaverMoving = false;
		beaverChomping = false;
		time = 0;
		tetrominoLastFall = 0;
		beaverFallDelay = SEC; // one sec
		beaverLastFall = 0;
		moveLeft = false;
		moveRight = false;
		moveUp = false;
		prevTime = TimeUtils.nanoTime();
		multiplierThreshold = SEC; // one sec
		// Puts the last eat two thresholds in the past so the first eat does not count as part of
		// a streak.
		lastTetrominoEatenTime = time - multiplierThreshold * 2;
		tetrominosEaten = 0;
		freezeFalling = false;
		chainShape = -1;
		chainProgress = 0;
		paused = false;
		playerInControl = true;
		beaverMode = BEAVER_MODE_NORMAL;
		invulnerableUntilEat = false;
		lastTetrominoSpawnedTime = 0;
		newHighCelebrated = false;
		graceActive = false;
		graceUsed = false;
		graceUntil = 0;
		special1Count = 0;
		squareEaten = false;
		lastColorCheck = 0;
		beaverFlip = true;
		aggregateTime = 0;
		samples = 0;
		omNomId = -1;
		beaverAnimFinish = 0;
		setCurveParams();
		beaverX = softLimitRight;
		beaverY = 0;
	}

	double lerp(float v0, float v1, float t) {
		return (v1 - v0) * t + v0;
	}
	
	// Difficulty rises with the score, depending on the chosen difficulty level
	void setCurveParams() {
		// t runs from 0 (easiest) to 1 (hardest); an unlisted difficulty value keeps 1.
		float t = 1;
		switch (game.difficulty) {
		
		case BeaverGame.DIFFICULTY_EASY:
			// Easy stays at 0 up to 40 points, then rises linearly to 1 at 600; at 320 points t is
			// 0.5.
			t = Math.max(0, Math.min(1, (points - 40f) / 560f));
			break;

		case BeaverGame.DIFFICULTY_NORMAL:
			// Normal starts at 0.4 and reaches 1 at 400 points.
			t = 0.4f + 0.6f * Math.max(0, Math.min(1, (points - 40f) / 360f));
			break;
			
		case BeaverGame.DIFFICULTY_HARD:
			t = 1;
		}
		
		// At t 0.5: zoom 1.5, both fall timings 300 ms, grace 150 ms, soft columns 3..12 and
		// softLimitTop 15. At t 1 the whole 16-column width is used and softLimitTop is 19.
		wellZoom = 2 - t;
		tetrominoFallDelay = (long) lerp(400000000f, 200000000f, t);
		visualTetrominoFallDuration = (long) lerp(400000000f, 200000000f, t);
		graceDuration = (long) lerp(200000000f, 100000000f, t);
		// Columns whose whole cell fits on screen at this zoom, matching what wellXtoScreenX maps
		// inside wellX0..wellX1.
		softLimitLeft = (int) Math.ceil(WELL_WIDTH * (-0.5f / wellZoom + 0.5f));
		softLimitRight = (int) (Math.floor(WELL_WIDTH * (0.5f / wellZoom + 0.5f)) - 1);
		softLimitTop = (int) Math.round(lerp(11, 19, t));
	}

	@Override
	public void dispose() {
		batch.dispose();
	}
	
	/**
	 * Spawns at most one piece per call. The wait between spawns shrinks by 20 ms per piece eaten,
	 * from one second down to zero at 50. The spawn column range widens by one every 6 eaten: at 0
	 * only column 6, at 12 columns 5..7, at most 19 columns from -3. A spot that softCollides
	 * rejects is retried on a later frame with a new column.
	 */
	private void spawnTetromino() {
		long spawnInterval = Math.max(0, SEC - (tetrominosEaten * SEC / 50));
				
		if (lastTetrominoSpawnedTime + spawnInterval <= time) {
			// Just above softLimitTop; a 4-tall piece here reaches row 23 at most, when
			// softLimitTop is 19.
			int y = softLimitTop + 1;
			
			if (nextTetromino == null) {
				nextTetromino = new Tetromino();
			}
			
			int dropWidth = Math.min(tetrominosEaten / 6 + 1, 19);
			int leftX = 6 - (dropWidth - 1) / 2;
			int x = rnd.nextInt(dropWidth) + leftX;
			
			if (!nextTetromino.softCollides(x, y)) {
				nextTetromino.setPos(x, y);
				tetrominos.add(nextTetromino);
				lastTetrominoSpawnedTime = time;
				nextTetromino = null;
				// A new piece must be able to fall even if the well had settled.
				unfreezeFalling();
			}
		}
	}

	/**
	 * Restarting tetrominoLastFall makes the first step after a freeze wait a full fall delay
	 * instead of firing at once.
	 */
	private void unfreezeFalling() {
		if (freezeFalling) {
			tetrominoLastFall = time;
		}
		freezeFalling = false;
	}
	
	/**
	 * A piece whose right or upper neighbor cell belongs to a different piece of the same color
	 * advances that neighbor's color by one, wrapping at 6. One pass can create new matches that
	 * later passes settle. Rows stop one short of the top so the upper neighbor stays in range.
	 */
	private void adjustTetrominoColors() {
		for (int i = 0; i < WELL_WIDTH; i++) {
			for (int j = 0; j < WELL_HEIGHT - 1; j++) {
				Tetromino t = well[i][j];
				if (t != null) {
					for (int[] idx : neighborIndices) {
						int ii = i + idx[0];
						int jj = j + idx[1];
						
						if (ii >= WELL_WIDTH) {
							continue;
						}
						
						Tetromino t2 = well[ii][jj];
						
						if (t2 != null && t2 != t) {
							if (t.colorNumber == t2.colorNumber) {
								t2.incrementColor();
							}
						}
					}
				}
			}
		}
		
		lastColorCheck = time;
	}

	/**
	 * Shared start of every beaver step, gravity drops included: saves the old cell for the slide
	 * animation, restarts the fall timer, ends an active grace for good and lets settled pieces
	 * fall again.
	 */
	private void beaverOnTheMove() {
		beaverPrevX = beaverX;
		beaverPrevY = beaverY;
		beaverMoving = true;
		beaverChomping = false;
		beaverMovingTime = 0;
		beaverLastFall = time;
		if (graceActive) {
			graceActive = false;
			graceUsed = true;
		}
		unfreezeFalling();
	}
	
	@Override
	public void render(float dt) {
		// Time comes from nanoTime rather than dt, so all timers here are in nanoseconds.
		long currentTime = TimeUtils.nanoTime();
		long delta = currentTime - prevTime;
		prevTime = currentTime;
		
		// A gap over three frames (about 50 ms), as after a stall, counts as a single frame so the
		// round does not jump ahead.
		if (delta > targetDelta * 3) {
			delta = targetDelta;
		}
		
		// Keeps the clock moving forward by at least one nanosecond.
		if (delta < 1) {
			delta = 1;
		}
		
		// Recomputed every frame so zoom, speeds and limits follow the current score.
		setCurveParams();

		if (!paused) {
			time += delta;
			iteration += 1;

			if (beaverMode == BEAVER_MODE_NORMAL) {
				if (beaverMoving) {
					beaverMovingTime += delta;
					
					if (beaverMovingTime > beaverMoveDuration) {
						beaverMoving = false;
						beaverChomping = false;
					}
				}

				// The movement flags were set by input since the last frame; several presses of
				// one direction in a frame count once.
				if (beaverAlive && playerInControl) {
					if (moveLeft) {
						beaverOnTheMove();
						beaverFlip = true;
						beaverX--;
					}
					if (moveRight) {
						beaverOnTheMove();
						beaverFlip = false;
						beaverX++;
					}
					if (moveUp) {
						beaverOnTheMove();
						beaverY++;
					}
					
					// Clamping after all moves keeps the beaver inside the visible columns even
					// when the soft limits move as the zoom changes.
					if (beaverX < softLimitLeft)  {
						beaverX = softLimitLeft;
					}

					if (beaverX > softLimitRight)  {
						beaverX = softLimitRight;
					}
					
					if (beaverY > softLimitTop) {
						beaverY = softLimitTop;
					}

					if (time > lastTetrominoEatenTime + multiplierThreshold) {
						multiplier = 1;
					}
					
					// Moving into a piece eats the whole tetromino, not just one cell.
					Tetromino atBeaver = well[beaverX][beaverY];
					
					if (atBeaver != null) {
						atBeaver.destroy();
					}
					
					// Gravity for the beaver: it drops one cell only after beaverFallDelay with no
					// step, so after moving up it hangs for a second.
					if (time > beaverLastFall + beaverFallDelay) {
						if (beaverY > 0 && well[beaverX][beaverY - 1] == null) {
							beaverOnTheMove();
							beaverY--;
							beaverLastFall = time;
							unfreezeFalling();
						}
					}
				}
			}
			
			// Cleared even when dead or in the special mode, so presses then are dropped rather
			// than queued.
			moveLeft = false;
			moveRight = false;
			moveUp = false;
			
			// A grace that runs out counts as used and lets pieces fall again.
			if (graceActive && time > graceUntil) {
				graceActive = false;
				graceUsed = true;
				freezeFalling = false;
			}
			
			// Saved so a fall step that lands on the beaver can be undone.
			long prevTetrominoLastFall = tetrominoLastFall;
			boolean anyFallen = false;
			
			// Fall step, once per tetrominoFallDelay, skipped during grace or while frozen.
			if (!graceActive && !freezeFalling && time > tetrominoLastFall + tetrominoFallDelay) {
	
				for (int i = 0; i < WELL_WIDTH; i++) {
					for (int j = 0; j < WELL_HEIGHT; j++) {
						oldWell[i][j] = well[i][j];
					}
				}
	
				long t0 = TimeUtils.nanoTime();
				boolean fallenThisScan = true;
				
				// Rows are scanned bottom-up so a piece usually falls before the ones resting on
				// it, which can then follow in the same step. Interlocking shapes can defeat that
				// order, so scans repeat until one moves nothing. iterationLastFallen keeps each
				// piece to one cell per step.
				while (fallenThisScan) {
					fallenThisScan = false;
					for (int j = 0; j < WELL_HEIGHT; j++) {
						for (int i = 0; i < WELL_WIDTH; i++) {
							Tetromino t = well[i][j];
							if (t != null) {
								if (t.iterationLastVisited < scanIteration) {
									t.iterationLastVisited = scanIteration;
									if (t.iterationLastFallen < iteration && t.canFall()) {
										t.fall();
										t.iterationLastFallen = iteration;
										anyFallen = true;
										fallenThisScan = true;
									}
								}
							}
						}
					}
					scanIteration += 1;
				} 
				// Profiling totals of how long fall steps take.
				samples += 1;
				long t1 = TimeUtils.nanoTime();
				aggregateTime += t1 - t0;
				tetrominoLastFall = time;
				// Pieces exist but none moved, so in normal mode the well is settled; freeze until
				// unfreezeFalling.
				if (beaverMode == BEAVER_MODE_NORMAL && !tetrominos.isEmpty() && !anyFallen) {
					freezeFalling = true;
				}
			}

			if (beaverMode == BEAVER_MODE_NORMAL && beaverAlive) {
				// Four eats of one shape in a row start the special mode. The beaver's cell
				// becomes a float position bouncing at 20 columns and 10 rows per second, player
				// control is off, and the sprite grows from 1 to 3 cells over half a second.
				if (chainProgress >= 4) {
					beaverMode = BEAVER_MODE_SPECIAL1;
					if (multiplier > 1) { game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_SPECIAL_ON_MULTIPLIER); }
					if (multiplier >= 4) {
						game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_SPECIAL_ON_MULTIPLIER_4X);
						game.platform.revealAchievement(BeaverGame.ACHIEVEMENT_SPECIAL_ON_MULTIPLIER_32X);
					}
					if (multiplier >= maxMultiplier) {
						game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_SPECIAL_ON_MULTIPLIER_32X);
					}
					
					special1Count += 1;
					
					if (special1Count == 10) {
						game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_SPECIAL_10_TIMES);
					}
					
					beaverFloatX = beaverX;
					beaverFloatY = beaverY;
					playerInControl = false;
					special1floorHitsLeft = 2;
					beaverSpecial1SpeedX = 20;
					beaverFlip = false;
					beaverSpecial1SpeedY = 10;
					
					if (beaverFloatY > 15) {
						beaverFloatY = 15;
					}
	
					chainProgress = 0;
					
					graceActive = false;
					graceUsed = false;
					
					if (game.soundOn) {
						omNomId = omNomSound.loop();
					}
					
					beaverSizeAnim0 = 1;
					beaverSizeAnim1 = beaverSizeSpecial1;
					beaverAnimDuration = SEC >> 1; // 0.5 seconds
					beaverAnimFinish = time + beaverAnimDuration;
				} else {
					// A piece now covers the beaver's cell, so this step landed on it.
					Tetromino atBeaver = well[beaverX][beaverY];
					
					if (atBeaver != null) {
						// First hit undoes the whole step: pieces that fell this frame return to
						// their previous cells without animation, and swapping in the snapshot
						// restores the grid. Falling then waits graceDuration unless the beaver
						// moves.
						if (!graceUsed) {
							graceActive = true;
							graceUntil = time + graceDuration;
							tetrominoLastFall = prevTetrominoLastFall;
							
							for (Tetromino t : tetrominos) {
								if (t.iterationLastFallen == iteration) {
									t.falling = false;
									t.x = t.prevX;
									t.y = t.prevY;
								}
							}
							
							Tetromino[][] tmp = oldWell;
							oldWell = well;
							well = tmp;
	
						} else {
							// A second hit with no clean fall in between ends the round.
							beaverAlive = false;
							gameOverAchievements();
							gameOverTime = time;
							if (game.soundOn) {
								deadSound.play();
							}
							game.saveScore(points);
							// With beaverAlive now false this installs the game-over input
							// processor.
							setCorrectInputProcessor();
							signInButton.enabled = !game.platform.isSignedIn();
							
							// The rate prompt needs over 100 points and no earlier store visit; if
							// the player is not signed in it shows half the time. When shown it
							// replaces the sign-in prompt.
							boolean rateEnabled = false;
							
							if (points > 100) {
								if (game.visitedStoreListing) {
									// user has already visited store listing
									rateEnabled = false;
								} else if (signInButton.enabled) {
									// user not signed in; flip a coin
									rateEnabled = rnd.nextFloat() < 0.5f;
								} else {
									rateEnabled = true;
								}
							}
							
							rateNotNowButton.enabled = rateEnabled;
							rateOKButton.enabled = rateEnabled;
							
							if (rateOKButton.enabled) {
								signInButton.enabled = false;
							}
							// gameOverTime is round time in nanoseconds; dividing by a million
							// sends milliseconds.
							game.platform.analyticsSendTiming("gameplay", gameOverTime / 1000000, "total_game_time", null);
							game.platform.analyticsSendEvent("gameplay", "game_over", (landscape ? "final_score_landscape_" : "final_score_portrait_") + game.difficulty, points);
						}
					} else {
						// A fall that missed the beaver allows a new grace later.
						if (anyFallen) {
							graceUsed = false;
						}
					}
				}
			}
			
			// Special mode: eats every piece in the up to four cells around the float position,
			// then moves it and bounces it off the walls.
			if (beaverMode == BEAVER_MODE_SPECIAL1) {
				int xf = (int) Math.floor(beaverFloatX);
				int xc = (int) Math.ceil(beaverFloatX);
				int yf = (int) Math.floor(beaverFloatY);
				int yc = (int) Math.ceil(beaverFloatY);
	
				if (well[xc][yc] != null) well[xc][yc].destroy();
				if (well[xf][yf] != null) well[xf][yf].destroy();
				if (well[xc][yf] != null) well[xc][yf].destroy();
				if (well[xf][yc] != null) well[xf][yc].destroy();
				
				// Speeds are in cells per second; delta / SEC turns the elapsed nanoseconds into
				// seconds.
				beaverFloatX += beaverSpecial1SpeedX * delta / SEC;
				beaverFloatY += beaverSpecial1SpeedY * delta / SEC;
				
				// Reflects about the wall: with softLimitLeft 3, x 2.6 becomes 3.4 and the
				// horizontal speed flips.
				if (beaverFloatX < softLimitLeft) {
					beaverFloatX = softLimitLeft * 2 - beaverFloatX;
					beaverSpecial1SpeedX *= -1;
					beaverFlip = false;
				}
				
				if (beaverFloatX > softLimitRight) {
					beaverFloatX = softLimitRight * 2 - beaverFloatX;
					beaverSpecial1SpeedX *= -1;
					beaverFlip = true;
				}
				
				if (beaverFloatY < 0) {
					beaverFloatY *= -1;
					beaverSpecial1SpeedY *= -1;
					special1floorHitsLeft -= 1;
				}
				
				// The ceiling is as many rows up as the visible well is wide, 16 at zoom 1.
				if (beaverFloatY > (softLimitRight - softLimitLeft) + 1) {
					beaverFloatY = ((softLimitRight - softLimitLeft) + 1) * 2 - beaverFloatY;
					beaverSpecial1SpeedY *= -1;
				}
	
				// Back to normal: the beaver snaps to the nearest cell, pieces cannot land on it
				// until it eats, the multiplier window restarts and the sprite shrinks back.
				if (special1floorHitsLeft == 0) {
					invulnerableUntilEat = true;
					playerInControl = true;
					beaverLastFall = time;
					beaverX = Math.round(beaverFloatX);
					beaverY = Math.round(beaverFloatY);
					
					chainProgress = 0;
					beaverMode = BEAVER_MODE_NORMAL;
					beaverMoving = false;
					lastTetrominoEatenTime = time;
					omNomSound.stop();
	
					beaverSizeAnim0 = beaverSizeSpecial1;
					beaverSizeAnim1 = 1;
					beaverAnimDuration = SEC >> 1; // 0.5 seconds
					beaverAnimFinish = time + beaverAnimDuration;
				}
			}
	
			if (time > lastColorCheck + colorCheckInterval) {
				adjustTetrominoColors();
			}
			
			// Runs on every unpaused frame; the spawn timer inside decides whether a piece
			// appears.
			spawnTetromino();
		}
		
		// Drawing runs even while paused so the overlay and its text show.
		batch.setProjectionMatrix(camera.combined);

		batch.begin();
		
		backgroundSprite.draw(batch);
		
		float b;
		
		for (int i = 0; i < blockSprites.length; i++) {
			// Two pixels smaller than a zoomed cell, leaving a gap between blocks.
			blockSprites[i].setSize(wellZoom * blockSize - 2, wellZoom * blockSize - 2);
		}
		
		for (Tetromino t : tetrominos) {
			// Advancing the fall animation before drawing keeps the lerp below within 0..1, since
			// falling ends as soon as fallTime passes the duration.
			t.update(delta);
			for (int j = 0; j < 4; j++) {
				for (int i = 0; i < 4; i++) {
					if (t.shape[i][j]) {
						// colorNumber picks the sprite; the color array only tints its brightness.
						Sprite sprite = blockSprites[t.colorNumber];
						float x, y;
						
						if (t.falling) {
							// Note that you can do a smoother lerp using:
							// f(0) = 0, f(1) = 1 and f'(0) = f'(1) = 0
							float lerp = (float)(t.fallTime / (double) visualTetrominoFallDuration);
							// Slides from the previous cell to the current one over
							// visualTetrominoFallDuration.
							x = wellXtoScreenX(t.prevX + i) * (1 - lerp) + wellXtoScreenX(t.x + i) * lerp;
							y = wellYtoScreenY(t.prevY + j) * (1 - lerp) + wellYtoScreenY(t.y + j) * lerp;
						} else {
							x = wellXtoScreenX(t.x + i);
							y = wellYtoScreenY(t.y + j);
						}

						// one pixel inset, blocks are drawn two pixels smaller than a cell
						sprite.setPosition(1 + x, 1 + y);

						if (beaverAlive) {
							// Pieces of the shape being chained fade from full brightness to black
							// every half second. The value is stored in t.color, which debris
							// copies when the piece is eaten.
							if (chainProgress > 0 && t.shapeNumber == chainShape) {
								float lerp = (float)((time % (SEC >> 1)) / (SEC /  2.0));
								b = 1 - lerp;
							} else {
								b = 1;
							}
						} else {
							b = 1;
						}

						t.color[0] = t.color[1] = t.color[2] = b;
						sprite.setColor(t.color[0], t.color[1], t.color[2], 1);
						sprite.draw(batch);
					}
				}
			}
		}

		float bx = 0;
		float by = 0;
		
		if (beaverAlive) {
			if (beaverMode == BEAVER_MODE_NORMAL) {
				if (beaverMoving) {
					// Slides between cells over beaverMoveDuration.
					float lerp = (float)(beaverMovingTime / (double) beaverMoveDuration);
					bx = wellXtoScreenX(beaverPrevX) * (1 - lerp) + wellXtoScreenX(beaverX) * lerp;
					by = wellYtoScreenY(beaverPrevY) * (1 - lerp) + wellYtoScreenY(beaverY) * lerp;
				} else {
					bx = wellXtoScreenX(beaverX);
					by = wellYtoScreenY(beaverY);
				}
			}
			
			if (beaverMode == BEAVER_MODE_SPECIAL1) {
				bx = wellXtoScreenX(beaverFloatX);
				by = wellYtoScreenY(beaverFloatY);
			}
			
			Sprite bspr;
			
			if (beaverMode == BEAVER_MODE_SPECIAL1) {
				// Chomp frames change every 16 ms and idle frames every 50 ms, cycling through
				// each array.
				int idx = (int) ((time % (beaverChompSprites.size * 16000000)) / 16000000);
				bspr = beaverChompSprites.get(idx);
			} else {
				int idx = (int) ((time % (beaverIdleSprites.size * 50000000)) / 50000000);
				bspr = beaverIdleSprites.get(idx);
			}

			float f;
			
			// lerp is the fraction of the animation still left, so f starts at beaverSizeAnim0 and
			// ends at beaverSizeAnim1; growing from 1 to 3, halfway gives 2 cells.
			if (time < beaverAnimFinish) {
				float lerp = (float)((beaverAnimFinish - time) / (double) beaverAnimDuration);
				f = blockSize * (beaverSizeAnim1 + (beaverSizeAnim0 - beaverSizeAnim1) * lerp);
			} else if (beaverMode == BEAVER_MODE_SPECIAL1) {
				f = blockSize * beaverSizeSpecial1;
			} else {
				f = blockSize;
			}

			// Center the larger sprite on Beaver's usual position
			bx += wellZoom * 0.5f * (blockSize - f);
			by += wellZoom * 0.5f * (blockSize - f);
			bspr.setSize(wellZoom * f, wellZoom * f);
			bspr.setPosition(bx, by);
			// Sprites persist between frames and flip toggles their state, so flip only when the
			// current state differs.
			if (bspr.isFlipX() != beaverFlip) {
				bspr.flip(true, false);
			}
			bspr.draw(batch);
		}

		ButtonInputProcessor activeInputProcessor = null;
		
		// Play buttons are drawn only while alive; the game-over buttons are drawn further down.
		if (beaverAlive) {
			activeInputProcessor = landscape ? landscapeInputProcessor : portraitInputProcessor;
			activeInputProcessor.draw(batch, game);
		}
		
		if (paused || !beaverAlive) {
			overlaySprite.draw(batch);
		}
		
		BitmapFont font = game.getFont(landscape ? width * 0.08f : width / 6f);
		
		font.setColor(1, 1, 1, 1);
		font.drawWrapped(batch, pointsString, 0, height - margin, width - margin, BitmapFont.HAlignment.RIGHT);
		
		if (beaverAlive && !paused  && multiplier > 1) {
			// The label shrinks as the streak window runs out, from 1.2 times the base size right
			// after an eat to 0.45 at the threshold; at half a second it is 0.825.
			float fontDimension = (float)((landscape ? 0.10f : 0.07f) * height * (1.2 - 0.75 * ((time - lastTetrominoEatenTime) / (double) multiplierThreshold)));
			
			font = game.getFont(fontDimension, false);
			font.setColor(0.92f, 0.74f, 0f, 1);
			// Placed seven unzoomed cells above where the multiplier last rose.
			font.drawWrapped(batch, multiplierString[multiplier - 1], multiplierTextX - width * 0.25f, multiplierTextY + 7 * wellScreenWidth / 16, width * 0.5f, BitmapFont.HAlignment.CENTER);
		}
		
		if (!beaverAlive) {
			font = game.getFont((landscape ? 0.12f : 0.16f) * width);
			font.setColor(0.92f, 0.74f, 0f, 1);
			font.drawWrapped(batch, "GAME OVER", 0, (landscape ? .835f : .7f) * height, width, BitmapFont.HAlignment.CENTER);
		}
		
		if (paused) {
			font = game.getFont((landscape ? 0.2f : 0.1f) * height);
			font.setColor(0.92f, 0.74f, 0f, 1);
			font.drawWrapped(batch, "TOUCH TO\nCONTINUE", 0, height * 0.5f + font.getLineHeight(), width, BitmapFont.HAlignment.CENTER);
		}
		
		if (beaverAlive && !paused && newHighCelebrated && time < newHighCelebrationEnds) {
			// the font size pulses while the celebration lasts
			font = game.getFont((float)((.8 + .2 * Math.cos((newHighCelebrationEnds - time)  / 100000000.0)) * height * (landscape ? 0.2f : 0.1f)));
			font.setColor(0.92f, 0.74f, 0f, 1);
			font.drawWrapped(batch, "NEW\nHIGH SCORE", 0, height * 0.7f + font.getLineHeight(), width, BitmapFont.HAlignment.CENTER);
		}
		
		if (!beaverAlive) {
			gameOverInputProcessor.draw(batch, game);
			font = game.getFont(0, landscape ? width * 0.04f : width * 0.055f);
			font.setColor(1, 1, 1, 1);

			if (signInButton.enabled) {
				String text = landscape ? "Sign in to share your score\nand view leaderboards" :
					"Sign in\nto share your score\nand view global\nleaderboards";
				
				font.drawWrapped(batch, text, width * 0.5f, landscape ? height * 0.25f : height * 0.22f, width * 0.475f, BitmapFont.HAlignment.LEFT);
			}
			
			if (rateOKButton.enabled) {
				String text = "Having fun? Please rate us on Play Store";
				font.drawWrapped(batch, text, margin, width * (landscape ? 0.17f : 0.30f), width - 2 * margin, BitmapFont.HAlignment.CENTER);
			}
		}

		// Debris is drawn last, over the overlay and text. Expired blocks are removed through the
		// iterator, which is how a HashSet can drop entries while being iterated.
		Iterator<Block> it = destroyedBlocks.iterator();
		
		while (it.hasNext()) {
			Block block = it.next();
			
			block.update(delta);
			if (block.time > destroyedBlockLifetime) {
				it.remove();
				continue;
			}

			Sprite sprite = blockSprites[block.colorNumber];
			sprite.setPosition(block.x + 1, block.y + 1);
			sprite.setColor(block.color[0], block.color[1], block.color[2], 1);
			sprite.draw(batch);
		}
		
		batch.end();
	}

	/**
	 * Button listeners only set flags; render applies them on the next frame.
	 */
	ButtonInputProcessor.ButtonListener moveLeftButtonListener = new ButtonInputProcessor.ButtonListener() {
		
		@Override
		public void touchDown(int x, int y, int pointer, int button) {
			moveLeft();
		}
	};

	ButtonInputProcessor.ButtonListener moveRightButtonListener = new ButtonInputProcessor.ButtonListener() {
		
		@Override
		public void touchDown(int x, int y, int pointer, int button) {
			moveRight();
		}
	};

	ButtonInputProcessor.ButtonListener moveUpButtonListener = new ButtonInputProcessor.ButtonListener() {

		@Override
		public void touchDown(int x, int y, int pointer, int button) {
			moveUp();
		}
	};

	ButtonInputProcessor.ButtonListener soundButtonListener = new ButtonInputProcessor.ButtonListener() {

		@Override
		public void touchDown(int x, int y, int pointer, int button) {
			game.toggleSound();
			
			// The icon follows the new setting; muting also stops the looping special-mode sound.
			soundButton.sprite = game.soundOn ? soundOnSprite : soundOffSprite;

			if (!game.soundOn) {
				omNomSound.stop();
				omNomId = -1;
			}
		}
	};

	ButtonInputProcessor.ButtonListener backButtonListener = new ButtonInputProcessor.ButtonListener() {

		@Override
		public void touchDown(int x, int y, int pointer, int button) {
			// The looping special-mode sound is stopped before leaving the round.
			omNomSound.stop();
			omNomId = -1;
			game.gameInterrupted();
		}
	};
	
	void moveLeft() {
		moveLeft = true;
	}
	
	void moveRight() {
		moveRight = true;
	}
	
	void moveUp() {
		moveUp = true;
	}
	
	/**
	 * Pausing is ignored once the beaver is dead; unpausing always works.
	 */
	void setPaused(boolean paused) {
		if (beaverAlive || !paused) {
			this.paused = paused;
		}
	}

	/**
	 * Sent once at game end. time is round time in nanoseconds, so the thresholds are 2 and 5
	 * minutes, and the time totals are added as whole seconds. Points are added after a cast to
	 * int.
	 */
	void gameOverAchievements() {
		if (time >= SEC * 60 * 2) {
			game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_SINGLE_GAME_2_MIN);
		}

		if (time >= SEC * 60 * 5) {
			game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_SINGLE_GAME_5_MIN);
			game.platform.revealAchievement(BeaverGame.ACHIEVEMENT_NO_SQUARES);
		}

		game.platform.incrementAchievement(BeaverGame.ACHIEVEMENT_GAMES_PLAYED_10, 1);
		game.platform.revealAchievement(BeaverGame.ACHIEVEMENT_POINTS_0);
		game.platform.incrementAchievement(BeaverGame.ACHIEVEMENT_GAMES_PLAYED_100, 1);
		
		if (points == 0) {
			game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_POINTS_0);
		} else {
			game.platform.incrementAchievement(BeaverGame.ACHIEVEMENT_POINTS_TOTAL_1K, (int) points);
			game.platform.revealAchievement(BeaverGame.ACHIEVEMENT_EASY_600_POINTS);
			game.platform.incrementAchievement(BeaverGame.ACHIEVEMENT_POINTS_TOTAL_10K, (int) points);
			if (points == 256) {
				game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_POINTS_256);
			} else if (points == 1024) {
				game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_POINTS_1024);
			}
		}
		
		int gameDurationSeconds = (int) (time / SEC);
		game.platform.incrementAchievement(BeaverGame.ACHIEVEMENT_TOTAL_TIME_10_MIN, gameDurationSeconds);
		game.platform.incrementAchievement(BeaverGame.ACHIEVEMENT_TOTAL_TIME_2_HOURS, gameDurationSeconds);
	}

	@Override
	public void resize(int width, int height) {
		// Inside this method a bare height is the full window height parameter; only this.height
		// has the ad strip removed.
		this.width = width;

		if (width > height) {
			landscape = true;
		} else {
			landscape = false;
		}
		
		float usableHeight = height;
		
		// Ad space is taken off in portrait, or in landscape when the ad is wider than 55% of the
		// screen.
		if (!landscape || game.platform.getAdWidth() > width * 0.55f) {
			usableHeight = height - game.platform.getAdHeight(width);
		}
		
		this.height = usableHeight;
		shorterDimension = Math.min(width, height);
		longerDimension = Math.max(width, height);
		margin = Math.round(shorterDimension * 0.01f);

		overlaySprite.setSize(width, height);
		backgroundSprite.setSize(longerDimension, longerDimension);
		backgroundSprite.setPosition(width * 0.5f - longerDimension * 0.5f, height * 0.5f - longerDimension * 0.5f);
		
		// Well width is rounded down to a multiple of 16 pixels so each block is a whole number of
		// pixels: a 1080-wide portrait screen gives 1072 and blockSize 67.
		wellScreenWidth = (float) (WELL_WIDTH * Math.floor((landscape ? width * 0.5f : width) / (float) WELL_WIDTH));
		wellX0 = width * 0.5f  - wellScreenWidth * 0.5f;
		wellX1 = width * 0.5f  + wellScreenWidth * 0.5f;
		// In portrait the well starts just above the bottom strip of arrow buttons, which are
		// width / 3 tall.
		wellY0 = landscape ? width / 48f : width / 3f;
		
		blockSize = (int) (wellScreenWidth / WELL_WIDTH);
		
		portraitLeftButton.setPosAndSize(0, 0, width / 3f, width / 3f);
		portraitUpButton.setPosAndSize(width / 3f, 0, width / 3f, width / 3f);
		portraitRightButton.setPosAndSize(width * 2 / 3f, 0, width / 3f, width / 3f);

		// Landscape arrows sit at the left and right edges starting at wellY0, with an up button
		// stacked above each.
		float arrowButtonSize = Math.min(width * 0.2f, (usableHeight - wellY0) * 0.4f);
		
		landscapeLeftButton.setPosAndSize(0, wellY0, arrowButtonSize, arrowButtonSize);
		landscapeRightButton.setPosAndSize(width - arrowButtonSize, wellY0, arrowButtonSize, arrowButtonSize);
		landscapeUpButton0.setPosAndSize(0, wellY0 + arrowButtonSize, arrowButtonSize, arrowButtonSize);
		landscapeUpButton1.setPosAndSize(width - arrowButtonSize, wellY0 + arrowButtonSize, arrowButtonSize, arrowButtonSize);
		
		if (landscape) {
			float bsize = Math.min(width * 0.25f / 2f, (usableHeight - wellY0) * 0.2f);
			backButton.setPosAndSize(0, usableHeight - bsize, bsize, bsize);
			gameOverBackButton.setPosAndSize(0, usableHeight - bsize, bsize, bsize);
			soundButton.setPosAndSize(bsize, usableHeight - bsize, bsize, bsize);
		} else {
			float bsize = width / 6f;
			backButton.setPosAndSize(0, usableHeight - bsize, bsize, bsize);
			gameOverBackButton.setPosAndSize(0, usableHeight - bsize, bsize, bsize);
			soundButton.setPosAndSize(bsize, usableHeight - bsize, bsize, bsize);
		}

		// setToOrtho(false) resets the viewport to the window size in pixels with y pointing up,
		// so all positions in this class are pixels.
		camera = new OrthographicCamera(1f, height / width);
		camera.setToOrtho(false);

		landscapeInputProcessor.height = height;
		portraitInputProcessor.height = height;
		gameOverInputProcessor.height = height;
		
		landscapeInputProcessor.setMargin((int)(longerDimension / 150f));
		portraitInputProcessor.setMargin((int)(longerDimension / 150f));
		gameOverInputProcessor.setMargin((int)(longerDimension / 150f));
		
		if (landscape) {
			signInButton.setPosAndSize(0.1f * width, 0.1f * height, 0.33f * width, 0.33f * width / 3f);
			playAgainButton.setPosAndSize(0.25f * width, 0.37f * usableHeight, 0.5f * width, 0.125f * width);
			rateOKButton.sprite = rateNotNowButton.sprite = buttonSprite;
			rateOKButton.textScale = rateNotNowButton.textScale = 1f;
		} else {
			signInButton.setPosAndSize(0.025f * width, 0.1f * height, 0.45f * width, 0.45f * width / 3f);
			playAgainButton.setPosAndSize(0.1f * width, 0.35f * usableHeight, 0.8f * width, 0.2f * width);
			rateOKButton.sprite = rateNotNowButton.sprite = buttonHalfSprite;
			rateOKButton.textScale = rateNotNowButton.textScale = 0.9f;
		}
		
		rateNotNowButton.setPosAndSize(0, 0, width * 0.5f, landscape ? width * 0.125f : width * 0.25f);
		rateOKButton.setPosAndSize(width * 0.5f, 0, width * 0.5f, landscape ? width * 0.125f : width * 0.25f);

		// The layout may have switched between portrait and landscape, so the matching processor
		// is reinstalled.
		setCorrectInputProcessor();
	}

	/**
	 * The game-over processor after death, otherwise the one for the current orientation.
	 */
	private void setCorrectInputProcessor() {
		Gdx.input.setInputProcessor(!beaverAlive ? gameOverInputProcessor :
			(landscape ? landscapeInputProcessor : portraitInputProcessor));
	}
	
	@Override
	public void pause() {
		setPaused(true);
	}

	@Override
	public void resume() {
	}

	@Override
	public void show() {
		// Menu music is paused during play.
		if (game.music.isPlaying()) {
			game.music.pause();
		}
		// Sound may have been toggled elsewhere since this screen was last shown.
		soundButton.sprite = game.soundOn ? soundOnSprite : soundOffSprite;
		game.platform.analyticsSendView("GameScreen");
	}

	@Override
	public void hide() {
	}

	/**
	 * A piece placed on the grid. x and y locate its 4x4 shape box, so its cells are shape[i][j]
	 * at (x+i, y+j). prevX and prevY hold the position before the last fall, used for the slide
	 * animation and for undoing a step.
	 */
	class Tetromino {
		boolean falling = false;
		long fallTime;
		int x;
		int y;
		int prevX;
		int prevY;
		int shapeNumber;
		int colorNumber;
		float[] color = new float[3];
		boolean[][] shape = new boolean[4][4]; // currently rotated shape!
		/**
		 * -1 is below every frame and scan number, so a new piece never counts as already visited
		 * or already fallen.
		 */
		long iterationLastFallen = -1;
		long iterationLastVisited = -1;

		public Tetromino() {
			randomizeShape();
			randomizeColor();
		}
		
		public void randomizeShape() {
			shapeNumber = rnd.nextInt(shapes.length);
			// A random shape with a random quarter-turn rotation.
			rotateShape(shapes[shapeNumber], shape, rnd.nextInt(4));
		}
		
		public void randomizeColor() {
			colorNumber = rnd.nextInt(colors.length);

			color[0] = color[1] = color[2] = 1;
		}

		public void incrementColor() {
			colorNumber = (colorNumber + 1) % colors.length;
		}
		
		/**
		 * Claims the piece's cells in the grid; cells outside it are skipped.
		 */
		public void setPos(int x, int y) {
			this.x = x;
			this.y = y;

			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					if (shape[i][j] && insideWell(x + i, y + j)) {
						well[x + i][y + j] = this;
					}
				}
			}
		}

		/**
		 * Clears the piece's cells; it must run at the old position, before x or y change.
		 */
		public void removeYourself() {
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					if (shape[i][j] && insideWell(x + i, y + j)) {
						well[x + i][y + j] = null;
					}
				}
			}
		}
		
		/**
		 * Like softCollides but against the full grid bounds.
		 */
		public boolean collides(int x, int y) {
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					if (shape[i][j] && (!insideWell(x + i, y + j) || well[x + i][y + j] != null)) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * True when any cell would leave the visible columns or hit an occupied cell. The bounds
		 * test runs first so the grid is never indexed out of range.
		 */
		public boolean softCollides(int x, int y) {
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					if (shape[i][j] && (!insideSoftWell(x + i, y + j) || well[x + i][y + j] != null)) {
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Checks one grid cell against this piece's current cells without reading the grid.
		 */
		public boolean collidesWithPos(int x, int y) {
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					if (shape[i][j] && this.x + i == x && this.y + j == y) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Each cell needs a free spot below inside the grid; cells of this same piece count as
		 * free, since the piece moves as a whole.
		 */
		public boolean canFall() {
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					if (shape[i][j]) {
						if (!insideWell(x + i, y + j - 1)) return false;

						// After the special mode, the beaver's cell is kept free until it eats.
						if (beaverMode == BEAVER_MODE_NORMAL &&
							invulnerableUntilEat &&
							beaverX == x + i &&
							beaverY == y + j - 1) {

							return false;
						}
						
						Tetromino w = well[x + i][y + j - 1];
						
						if (w != null && w != this) {
							return false;
						}
					}
				}
			}
			return true;
		}

		public void fall() {
			// Removal comes first because the new cells overlap the old ones; removing afterwards
			// would clear cells just set.
			removeYourself();
			prevX = x;
			prevY = y;
			falling = true;
			fallTime = 0;
			setPos(x, y - 1);
		}

		public void update(long delta) {
			if (falling) {
				fallTime += delta;
				if (fallTime > visualTetrominoFallDuration) {
					falling = false;
				}
			}
		}
		
		/**
		 * Handles one eaten piece: scores it, updates streak, chain and achievements, then removes
		 * it from grid and set and leaves debris. The multiplier rises only in normal mode and
		 * only within multiplierThreshold of the previous eat; the special mode scores with the
		 * current multiplier.
		 */
		public void destroy() {
			if (game.soundOn) {
				if (beaverMode == BEAVER_MODE_NORMAL) {
					eatSounds[rnd.nextInt(3)].play();
				}
			}
			
			if (beaverMode == BEAVER_MODE_NORMAL) {
				if (time < lastTetrominoEatenTime + multiplierThreshold) {
					// Checked before the increment below, so 7 here means reaching 8x.
					if (multiplier == 7) {
						game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_MULTIPLIER_8X);
						game.platform.revealAchievement(BeaverGame.ACHIEVEMENT_POINTS_256);
					}
					if (multiplier == 31) {
						game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_MULTIPLIER_32X);
						game.platform.revealAchievement(BeaverGame.ACHIEVEMENT_POINTS_1024);
					}
					// A streak begins here; its start time feeds the 15- and 30-second streak
					// achievements.
					if (multiplier == 1) {
						multiplierStartTime = time;
					}
					
					if (time - multiplierStartTime >= 15 * SEC) {
						game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_MULTIPLIER_15_SEC);
						if (time - multiplierStartTime >= 30 * SEC) {
							game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_MULTIPLIER_30_SEC);
						}
					}
					
					multiplier += 1;
					if (multiplier > maxMultiplier) {
						multiplier = maxMultiplier;
					}
					multiplierTextX = wellXtoScreenX(beaverX);
					multiplierTextY = wellYtoScreenY(beaverY);
				}
				beaverChomping = true;
			} else if (beaverMode == BEAVER_MODE_SPECIAL1) {
				multiplierTextX = wellXtoScreenX(beaverFloatX);
				multiplierTextY = wellYtoScreenY(beaverFloatY);
			}
			
			unfreezeFalling();
			lastTetrominoEatenTime = time;
			tetrominosEaten += 1;
			long oldPoints = points;
			// Scores the raised multiplier: an eat within a second at x3 makes it x4 and adds 4
			// points.
			points += multiplier;
			
			if (oldPoints < 600 && points >= 600 && game.difficulty == BeaverGame.DIFFICULTY_EASY) {
				game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_EASY_600_POINTS);
			}
			
			if (oldPoints < 100 && points >= 100 && !squareEaten) {
				game.platform.unlockAchievement(BeaverGame.ACHIEVEMENT_NO_SQUARES);
			}
			
			pointsString = Long.toString(points);
			
			if (!newHighCelebrated) {
				// No celebration when there is no previous high score.
				if (game.highScore > 0 && points > game.highScore) {
					newHighCelebrated = true;
					newHighCelebrationEnds = time + 4 * SEC;
					if (game.soundOn) {
						celebrationSound.play();
					}
				}
			}

			invulnerableUntilEat = false;
			
			if (shapeNumber == 1) {
				squareEaten = true;
			}
			
			// A different shape restarts the chain; eats in the special mode can break it but not
			// extend it.
			if (chainProgress > 0 && chainShape != shapeNumber) {
				chainProgress = 0;
			}

			if (beaverMode == BEAVER_MODE_NORMAL) {
				chainProgress += 1;
			}
			chainShape = shapeNumber;

			removeYourself();
			tetrominos.remove(this);

			// for each eaten block create a flying debris block
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					if (shape[i][j]) {
						// Debris takes the piece's current tint and screen position.
						Block b = new Block(wellXtoScreenX(x + i), wellYtoScreenY(y + j), color, colorNumber);
						destroyedBlocks.add(b);
					}
				}
			}
		}
	}

	/**
	 * A flying fragment of an eaten block, in screen pixels. It starts in a random direction
	 * within the upper half circle and falls under gravity; speeds are pixels per nanosecond and
	 * scale with wellScreenWidth, so the flight covers the same share of the well on any screen.
	 */
	class Block {
		static final float initialSpeed = 0.000000002f;
		static final float gravity = -8.445946e-18f;
		float x;
		float y;
		float[] color;
		int colorNumber;
		long time;
		float speedX;
		float speedY;

		public Block(float x, float y, float[] color, int colorNumber) {
			this.x = x;
			this.y = y;
			// Copies the tint so later changes to the piece's array do not affect this fragment.
			this.color = new float[3];
			for (int i = 0; i < 3; i++) {
				this.color[i] = color[i];
			}
			this.colorNumber = colorNumber;
			time = 0;
			
			double dir = rnd.nextFloat() * Math.PI;
			speedX = (float) (Math.cos(dir) * initialSpeed * wellScreenWidth);
			speedY = (float) (Math.sin(dir) * initialSpeed * wellScreenWidth);
		}

		void update(long delta) {
			time += delta;
			x += speedX * delta;
			y += speedY * delta;
			speedY += gravity * wellScreenWidth * delta;
		}
	}
	
	ButtonInputProcessor landscapeInputProcessor;
	ButtonInputProcessor portraitInputProcessor;
	ButtonInputProcessor gameOverInputProcessor;
	ButtonInputProcessor.Button landscapeLeftButton;
	ButtonInputProcessor.Button landscapeRightButton;
	ButtonInputProcessor.Button landscapeUpButton0;
	ButtonInputProcessor.Button landscapeUpButton1;
	ButtonInputProcessor.Button soundButton;
	ButtonInputProcessor.Button backButton;
	ButtonInputProcessor.Button portraitLeftButton;
	ButtonInputProcessor.Button portraitRightButton;
	ButtonInputProcessor.Button portraitUpButton;
	ButtonInputProcessor.Button signInButton;
	ButtonInputProcessor.Button gameOverBackButton;
	ButtonInputProcessor.Button rateNotNowButton;
	ButtonInputProcessor.Button rateOKButton;
	ButtonInputProcessor.Button playAgainButton;
	
	/**
	 * Input during play. A touch while paused only unpauses, and once gameOverDelay has passed
	 * after death any touch ends the round; otherwise touches go to the buttons.
	 */
	class CommonInputProcessor extends ButtonInputProcessor {
		
		@Override
		public boolean touchDown(int screenX, int screenY, int pointer, int button) {
			if (paused) {
				setPaused(false);
			} else if (!beaverAlive && time > gameOverTime + gameOverDelay) {
				game.gameOver();
			} else {
				return super.touchDown(screenX, screenY, pointer, button);
			}
			
			return true;
		}
		
		@Override
		public boolean keyDown(int keycode) {
			boolean result = true;
			
			// Arrow keys or WASD move; Escape or Back stops the special-mode loop and interrupts
			// the game.
			if (!beaverAlive && time > gameOverTime + gameOverDelay) {
				game.gameOver();
			} else if (keycode == Keys.LEFT || keycode == Keys.A) {
				moveLeft();
			} else if (keycode == Keys.RIGHT || keycode == Keys.D) {
				moveRight();
			} else if (keycode == Keys.UP || keycode == Keys.W) {
				moveUp();
			} else if (keycode == Keys.ESCAPE || keycode == Keys.BACK) {
				omNomSound.stop();
				omNomId = -1;
				game.gameInterrupted();
			} else {
				result = false;
			}
	
			return result;
		}
	}

	/**
	 * Input after death. Touches during gameOverDelay are swallowed and keys go to the base class;
	 * after that any key, or a touch that misses every button, ends the round.
	 */
	class GameOverInputProcessor extends ButtonInputProcessor {
		
		@Override
		public boolean keyDown(int keycode) {
			boolean result = false;
			
			if (time > gameOverTime + gameOverDelay) {
				game.gameOver();
				result = true;
			} else {
				result = super.keyDown(keycode);
			}
			
			return result;
		}
		
		@Override
		public boolean touchDown(int screenX, int screenY, int pointer, int button) {
			boolean result = false;
			
			if (time > gameOverTime + gameOverDelay) {
				if (!super.touchDown(screenX, screenY, pointer, button)) {
					game.gameOver();
				}
				result = true;
			}
			
			return result;
		}
	}

	/**
	 * Filled in the constructor with x1..x32; read at index multiplier - 1.
	 */
	String[] multiplierString = new String[maxMultiplier];
	/**
	 * Beaver sprite size in cells during the special mode.
	 */
	float beaverSizeSpecial1 = 3;
}
