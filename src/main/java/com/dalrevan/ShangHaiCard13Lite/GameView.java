/*
 * Runs the whole card game on one SurfaceView. onTouchEvent and handleKeyDown only record input in
 * volatile fields or GestureEngine, and handleInput consumes it on the next frame. Nearly all game
 * data sits in static fields and shared arrays: hands holds each seat's 13 card codes,
 * CardSprite.seatRows holds each seat's three rows with 99 for an empty place, and spriteOf maps a
 * code back to its sprite. Screen changes go through go: updateGame switches state and zeroes
 * phase once the covering fade ends, and handleInput stands still while any fade runs. score saves
 * through GameHelper after every round.
 */
package com.dalrevan.ShangHaiCard13Lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.melrovo.FrameTimer;
import com.melrovo.GestureEngine;
import com.melrovo.RegionDetector;
import com.melrovo.ScreenRenderer;
import com.melrovo.SoundManager;

/**
 * The game's hub: builds the parts, runs the screens from GameLoopThread (handleInput reads input and
 * steps the current state, updateGame steps the timers, drawFrame draws) and takes the activity's
 * touches and keys. States: 0 loading, 1 splash, 2 title, 3 help, 4 dealing, 5 arranging, 6
 * computer seats and special hands, 11 special hand shown, 7 showdown, 8 scores, 9 round result,
 * 12 stage talk.
 */
public class GameView extends SurfaceView {
	/**
	 * While its step is above 0 or it is busy, handleInput ignores the game; drawFrame draws its
	 * two-item menu when step is 1.
	 */
	public static ConnectScreen gameTimer;
	public static Context appContext;
	public static SoundManager sound;
	public static ScreenRenderer canvas;
	public static GestureEngine input;
	public static volatile boolean gameOver = false;
	public static HandAnalyzer solver;
	/**
	 * Frame counter of the current state, zeroed by updateGame on every faded state change.
	 */
	public static int phase;
	public static int state;
	/** 271 bytes as GameHelper writes them. */
	public static byte[] saveBytes = new byte[271];
	public static int[] selectedCards = new int[3];
	/**
	 * Running score per seat, index 0 the player, 1 to 3 the computer seats shown by slots; zeroed
	 * by nextStage.
	 */
	public static int[] bids = new int[4];
	/**
	 * Indexed by row kind, then 0 for a row the player won and 1 for one lost.
	 */
	public static int[][] cardCounts = new int[15][2];
	public static int[] cardCounts2 = {3, 5, 5};
	public static boolean dealing = true;
	public static int deckCount;
	/**
	 * The player's 13 cards in row order, with the round's point change in entry 13.
	 */
	public static int[] deck = new int[14];
	/**
	 * Set to 1 for a stage the player cleared; bonusFlagB indexes it and is capped at 11, so it
	 * never passes the 12 entries.
	 */
	public static int[] cardIds = new int[12];
	/**
	 * Rounds played in the current stage; 0 means the stage talk comes before the deal.
	 */
	public static int bonusFlagA;
	public static int bonusFlagB;
	public static int[] digits = new int[10];
	/**
	 * For group kind v from 0 to 7, boardRow gives the analyzer slot and boardColumn the number of
	 * cards in that group.
	 */
	public static int[] boardRow = new int[8];
	public static int[] boardColumn = new int[8];
	/** Frames drawn so far. */
	public static volatile int frameCount;
	/**
	 * Set by handleInput when it takes a touch and cleared at the end of drawFrame, so one tap
	 * lasts one frame.
	 */
	static volatile boolean tapped;

	Activity activity;
	AdController ads;
	ProgressDialog progressDialog;
	int[] handCounts = new int[9];
	int activeIndex;
	/**
	 * activeB is added to a seat's special bonus each time trySelect returns 1.
	 */
	int activeA;
	int activeB;
	/**
	 * Frame count for state 11; also used as the box's timeout and the Hint's duration.
	 */
	int cardIndex;

	final MainHandler handler;
	/**
	 * initGame sets 2 and the exit dialog sets 1; moving to 0 pauses the sound.
	 */
	private volatile int playState = 2;
	private GameLoopThread loopThread;
	/**
	 * The touch is stored here and handed to GestureEngine on the loop's next handleInput, not
	 * inside the touch event.
	 */
	private volatile boolean touchPending;
	private volatile int touchX;
	private volatile int touchY;

	final FrameTimer frameTimer = new FrameTimer();
	final RegionDetector region = new RegionDetector();
	final ImageBank imageBank = new ImageBank();
	final CardTextRenderer textRenderer = new CardTextRenderer();
	final ScriptPlayer scriptPlayer = new ScriptPlayer();
	final GameDataLoader dataLoader = new GameDataLoader();
	final ScreenTransition fader = new ScreenTransition();
	final MenuSelector menu = new MenuSelector(this);
	final TempArrays temp = new TempArrays(this);
	/**
	 * Computer seats 1 to 3 use slots and talk at index seat minus 1.
	 */
	final PlayerSlot[] slots = new PlayerSlot[3];
	final DialogBox[] talk = new DialogBox[3];
	final TextBox textBox = new TextBox();
	final CyclicIntIterator talkSeed = new CyclicIntIterator();
	final LayoutBounds bounds = new LayoutBounds();
	final IntPair pair = new IntPair();
	/**
	 * Entries 0 to 51 are cards, seat s's i-th card at s*13+i; 52 is the row target marker and 53
	 * the cursor.
	 */
	final CardSprite[] sprites = new CardSprite[54];
	final int[][] hands = new int[4][13];
	final int[] spriteOf = new int[52];
	/**
	 * rowOf is the row of the player's card i, or -1 while it is in hand; posOf is its place in
	 * that row.
	 */
	final int[] rowOf = new int[13];
	final int[] posOf = new int[13];
	final int[][] rowKinds = new int[4][3];
	final int[] delta = new int[4];
	/**
	 * Sum of special-hand bonuses per seat this round, settled pair by pair in score.
	 */
	final int[] special = new int[4];
	/**
	 * Filled by analyze with card indices per analyzer slot, at most 20 each.
	 */
	final int[][] groups = new int[9][20];
	String[] kindNames = new String[9];

	static final int ROW_Y = 100;
	static final int HAND_Y = 228;
	static final int SHOW_Y = 226;
	/**
	 * Row 0 holds 3 cards and rows 1 and 2 hold 5 each.
	 */
	static final int[] ROW_SIZE = {3, 5, 5};
	/** Kind shown for each special that MenuSelector picks: three, full house, four, straight flush. */
	static final int[] SPECIAL_KIND = {3, 6, 7, 8};

	int titleCursor;
	int focus;
	int handCursor;
	int rowCursor;
	int checkSeat;
	int checkRow;
	int zoomStep;
	boolean transition;
	boolean covering;
	int nextState;

	public GameView(Activity activity) {
		super(activity);
		this.activity = activity;
		ads = ((ShangHaiCard13Lite) activity).ads;
		appContext = activity.getApplicationContext();
		handler = new MainHandler(this);
		// These statics outlive a view, so a new view resets them before any thread reads them.
		gameOver = false;
		state = 0;
		phase = 0;
		ConnectScreen.running = false;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		canvas = new ScreenRenderer();
		// The larger screen side is passed as width, so the game always lays out in landscape.
		canvas.init(Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels), 480, 320, true);
		// One logical landscape screen that holds the seats and row slots; it scales to the real one.
		canvas.setViewport(0, 0, 480, 320);
		canvas.setFontSize(16, false);

		input = new GestureEngine();
		input.initialize(appContext);
		sound = new SoundManager();
		sound.init(appContext, R.raw.snd0);
		frameTimer.reset();
		frameTimer.setRate(14);
		gameTimer = new ConnectScreen();
		gameTimer.keyState = input;
		gameTimer.canvas = canvas;
		gameTimer.connection = frameTimer;
		solver = new HandAnalyzer();
		// initTable pairs are (analyzer slot, cards) in rising strength; the singles pair is skipped.
		for (int v = 0; v < 8; v++) {
			boardRow[v] = GameDataLoader.initTable[v * 2 + 2];
			boardColumn[v] = GameDataLoader.initTable[v * 2 + 3];
		}
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new CardSprite();
		}
		for (int i = 0; i < 3; i++) {
			slots[i] = new PlayerSlot();
			slots[i].hud = new CardRecord();
			slots[i].flags = 64;
			talk[i] = new DialogBox();
		}
		// The speech boxes draw their line variant from this cycling counter.
		talkSeed.setRange(0, 5);
		bounds.setDefaults();
		setFocusable(true);
	}

	/** The starting music volume; at 0 the game keeps quiet. */
	public void setMode(int volume) {
		sound.setEnabled(volume > 0);
	}

	/** Runs on every resume: the loop starts once, later calls go on where the game was. */
	public void initGame() {
		if (loopThread == null) {
			loopThread = new GameLoopThread(this);
			loopThread.start();
		} else if (playState == 0) {
			sound.resume();
		}
		setPlayState(2);
	}

	public void setPlayState(int s) {
		// Pausing only on the change into 0 keeps repeated calls from pausing twice.
		if (s == 0 && playState != 0) {
			sound.pause();
		}
		playState = s;
	}

	public int getPlayState() {
		return playState;
	}

	public void stopGame() {
		gameOver = true;
		sound.stopAll();
		if (loopThread != null) {
			try {
				// Waits up to one second for the loop to see gameOver; an interrupt simply ends
				// the wait.
				loopThread.join(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	/** A touch in real pixels becomes a tap in logical coordinates, taken by the next frame. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The float position is scaled, then truncated. Example: realWidth 960 and a touch at
			// x 480 give touchX 240.
			touchX = (int) (event.getX() * ScreenRenderer.logicalWidth / ScreenRenderer.realWidth);
			touchY = (int) (event.getY() * ScreenRenderer.logicalHeight / ScreenRenderer.realHeight);
			touchPending = true;
		}
		return true;
	}

	/** Back asks for the exit dialog; phone and direction keys reach GestureEngine by key code. */
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handler.sendEmptyMessage(1);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			// Enter works as the centre key.
			keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
		}
		// From the digit 0 code through the pad's centre, which covers the digits, star, pound and
		// the four directions.
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) {
			input.setFlag(keyCode, (byte) 1);
			return true;
		}
		return false;
	}

	/** True in the frame that took a tap. */
	public static boolean isTapped() {
		return tapped;
	}

	void showExitDialog() {
		// State 1 keeps play paused while the dialog is open.
		setPlayState(1);
		new AlertDialog.Builder(activity)
				.setMessage("結束遊戲？")
				.setPositiveButton("確定", new ExitConfirmListener(this))
				.setNegativeButton("取消", new DialogDismissListener(this))
				.setOnCancelListener(new DialogCancelListener(this))
				.show();
	}

	void showLoadingDialog() {
		progressDialog = ProgressDialog.show(activity, "", "載入中…");
	}

	void setCardIndex(int index) {
		cardIndex = index;
	}

	boolean key(int dpad, int phone) {
		return input.isSinglePressed(dpad) || input.isSinglePressed(phone);
	}

	boolean confirm() {
		return tapped || key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_5);
	}

	boolean touched(int sprite) {
		// Touch regions are numbered from 1, so sprite n maps to bit n+3. Example: sprite 2 tests
		// bit 5.
		return tapped && (GestureEngine.directionMask & (1 << (4 + sprite - 1))) != 0;
	}

	/** Sets the touch regions: sprite 0 (the direction pad) stays empty, the rest are rectangles. */
	void setRegions(int[] rects) {
		// rects holds x, y, width, height per region, and each region is turned into a centre and
		// half-size. Example: 160, 170, 160, 30 gives centre 240, 185 and half-size 80, 15.
		int n = rects.length / 4 + 1;
		int[] x = new int[n], y = new int[n], w = new int[n], h = new int[n], map = new int[n - 1];
		for (int i = 1; i < n; i++) {
			w[i] = rects[i * 4 - 2] / 2;
			h[i] = rects[i * 4 - 1] / 2;
			x[i] = rects[i * 4 - 4] + w[i];
			y[i] = rects[i * 4 - 3] + h[i];
			map[i - 1] = 29;
		}
		input.setSprites(x, y, w, h);
		input.setKeyMap(map);
	}

	/**
	 * state is not changed here, so the old screen keeps drawing until the covering fade ends.
	 */
	void go(int next) {
		transition = true;
		covering = true;
		nextState = next;
		fader.setMode(15);
	}

	void load() {
		handler.sendEmptyMessage(8);
		// When region detection leaves a negative value, region 0 is used.
		region.setRegion(-1);
		region.detectRegion(appContext);
		if (region.getRegion() < 0) {
			region.setRegion(0);
		}
		imageBank.init(input, canvas, region);
		textRenderer.init(canvas, imageBank, frameTimer, input, scriptPlayer, region);
		dataLoader.load(input, textRenderer);
		scriptPlayer.load(input);
		PlayerSlot.setResources(canvas, imageBank, dataLoader);
		for (int i = 0; i < 3; i++) {
			talk[i].setContext(canvas, imageBank);
		}
		fader.attach(canvas, imageBank);
		String names = textRenderer.loadMessage(4);
		// Message 4 must hold nine names, each followed by %Q; with fewer, indexOf returns -1 and
		// substring throws.
		for (int k = 0, from = 0; k < 9; k++) {
			int to = names.indexOf("%Q", from);
			kindNames[k] = names.substring(from, to);
			from = to + 2;
		}
		// A result of 0 starts a fresh game with zeroed scores, stage and round counts.
		if (GameHelper.loadGame(input, pair) == 0) {
			bids = new int[4];
			cardCounts = new int[15][2];
			cardIds = new int[12];
			bonusFlagA = bonusFlagB = deckCount = 0;
			dealing = true;
			GameHelper.applySelection(imageBank, pair);
		}
		int[] preload = {1, 2, 4, 6, 7, 51};
		for (int i = 0; i < preload.length; i++) {
			imageBank.getImage(preload[i]);
		}
		handler.sendEmptyMessage(11);
		SplashScreen.reset();
		state = 1;
	}

	public void handleInput() {
		if (touchPending) {
			touchPending = false;
			tapped = true;
			input.onTouch(touchX, touchY);
		}
		// Once the trial is over, play stops and only the offer runs.
		if (state == 0) {
			load();
			return;
		}
		// This return also skips the sprite stepping below, so cards freeze during fades.
		if (transition || gameTimer.step > 0 || gameTimer.isBusy()) {
			return;
		}
		switch (state) {
			case 1:
				if ((SplashScreen.doneFlags & 1) != 0 && SplashScreen.phase == 100) {
					// Touch regions are set before their screen shows, so its first tap finds them.
					setRegions(new int[] {160, 170, 160, 30, 160, 210, 160, 30});
					go(2);
				}
				break;
			case 2:
				updateTitle();
				break;
			case 3:
			case 12:
				textRenderer.updateState();
				// The help text returns to the title at once, while the stage talk fades into the
				// deal.
				if ((textRenderer.flags & 0x1000000) != 0) {
					if (state == 3) {
						state = 2;
					} else {
						go(4);
					}
				}
				break;
			case 4:
				updateDeal();
				break;
			case 5:
				updateArrange();
				break;
			case 6:
				updateSeats();
				break;
			case 11:
				if (--cardIndex <= 0) {
					activeA = 0;
					state = 6;
				}
				break;
			case 7:
				updateShowdown();
				break;
			case 8:
				// The score zoom shrinks one step every 4 frames.
				if (++phase % 4 == 0 && zoomStep > 0) {
					zoomStep--;
				}
				// The score screen leaves by itself after 45 frames, or on a confirm after 5.
				if (phase > 45 || (phase > 5 && confirm())) {
					go(9);
				}
				break;
			case 9:
				if (phase++ == 0) {
					handler.sendEmptyMessage(6);
				}
				if (confirm()) {
					handler.sendEmptyMessage(99);
					startRound();
				}
				break;
		}
		// Only the 52 cards move here; sprites 52 and 53 are placed directly by drawTable.
		for (int i = 0; i < 52; i++) {
			sprites[i].stepX();
			sprites[i].stepY();
		}
	}

	public void updateGame() {
		frameTimer.tick();
		// The countdown runs only while play is on and no overlay shows.
		if (ConnectScreen.running && gameTimer.step == 0 && ConnectScreen.totalTime > 0) {
			ConnectScreen.totalTime--;
		}
		// A fade has two halves: when the covering half ends, the state switches and the revealing
		// half starts; when that ends, the transition is over.
		if (transition && fader.update()) {
			if (covering) {
				covering = false;
				state = nextState;
				phase = 0;
				fader.setMode(14);
			} else {
				transition = false;
			}
		}
	}

	void updateTitle() {
		if (phase++ == 0) {
			handler.sendEmptyMessage(6);
			sound.playTrack(0, true);
		}
		if (key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_2) || key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_8)) {
			// With two items, XOR flips the cursor between 0 and 1.
			titleCursor ^= 1;
		}
		// A tap on region 2, the second label, picks help and any other tap picks start; confirm
		// then fires in the same frame because tapped is set.
		if (touched(2)) {
			titleCursor = 1;
		} else if (tapped) {
			titleCursor = 0;
		}
		if (confirm()) {
			if (titleCursor == 1) {
				state = 3;
				textRenderer.setup(GameDataLoader.hintText, 24, 0, 0, 0, 0, 432, 216, 0, 2 | 4);
			} else {
				ConnectScreen.running = true;
				handler.sendEmptyMessage(7);
				sound.playTrack(1, true);
				// dealing is false once a stage's rounds are spent, so the stage moves on before
				// the next round.
				if (!dealing) {
					nextStage();
				}
				beginRound();
			}
		}
	}

	/** A stage opens with the two speakers' talk; other rounds go straight to the deal. */
	void beginRound() {
		if (bonusFlagA == 0) {
			go(12);
			textRenderer.setup(textRenderer.loadMessage(8), 0, 230, 0, 0, 0, 324, 81, 0, 0x4000 | 2);
		} else {
			go(4);
		}
	}

	void nextStage() {
		// Example: bids[0] of 30 against pair.second of 25 marks the stage cleared.
		if (bids[0] >= pair.second) {
			cardIds[bonusFlagB] = 1;
			if (bonusFlagB < 11) {
				bonusFlagB++;
			}
		}
		bids[0] = bids[1] = bids[2] = bids[3] = 0;
		bonusFlagA = 0;
		dealing = true;
		GameHelper.applySelection(imageBank, pair);
	}

	void startRound() {
		handler.sendEmptyMessage(7);
		// Moves the seat that receives the first dealt card on by one each round.
		CardSprite.startSeat++;
		if (!dealing) {
			nextStage();
		}
		beginRound();
	}

	void place(CardSprite s, int x, int y) {
		int[] step = new int[2];
		s.targetX = x;
		s.targetY = y;
		// Steps are kept in thousandths in xFixed and yFixed, so fractional steps add up over
		// frames.
		GameHelper.computeStep(s.x, s.y, x, y, 40, step);
		s.dx = step[0] * 1000;
		s.dy = step[1] * 1000;
		// A step truncated to 0 leaves that axis short by a few pixels; it takes its place at once.
		if (s.dx == 0) {
			s.x = x;
		}
		if (s.dy == 0) {
			s.y = y;
		}
		s.xFixed = s.x * 1000;
		s.yFixed = s.y * 1000;
	}

	void updateDeal() {
		if (phase == 0) {
			int[] order = new int[52];
			// order is filled with a shuffle of the card codes 0 to 51, thirteen per seat.
			ArrayUtils.shuffleIdentity(order, 52);
			for (int s = 0; s < 4; s++) {
				System.arraycopy(order, s * 13, hands[s], 0, 13);
			}
			// Only the player's hand is sorted, so it lies in order across the bottom.
			ArrayUtils.quickSort(hands[0], 0, 12);
			for (int s = 0; s < 4; s++) {
				for (int i = 0; i < 13; i++) {
					CardSprite c = sprites[s * 13 + i];
					c.owner = s;
					// A code gives its rank as code mod 13 and its suit as code div 13.
					c.faceIndex = hands[s][i] % 13;
					c.rotationIndex = hands[s][i] / 13;
					c.flags = 0;
					// Every card starts stacked at the deck point.
					c.x = c.targetX = 207;
					c.y = c.targetY = 115;
					c.dx = c.dy = 0;
					c.sortKey = s * 13 + i;
					spriteOf[hands[s][i]] = s * 13 + i;
				}
				for (int r = 0; r < 3; r++) {
					for (int p = 0; p < 5; p++) {
						CardSprite.seatRows[s][r][p] = 99;
					}
				}
			}
			// The row marker and cursor stay hidden until arranging.
			sprites[52].flags = sprites[53].flags = 8;
			for (int i = 0; i < 13; i++) {
				rowOf[i] = -1;
			}
			// 99 marks a row with no owner.
			CardSlots.slotOwner[0] = CardSlots.slotOwner[1] = CardSlots.slotOwner[2] = 99;
			CardSlots.selectedSlot = 0;
			PlayerSlot.layoutSlots(slots, GameDataLoader.spawnTable[bonusFlagB]);
			for (int i = 0; i < 3; i++) {
				slots[i].value = bids[i + 1];
				// Flag 32 is set for a negative score.
				slots[i].flags = 4 | (bids[i + 1] < 0 ? 32 : 0);
			}
			sound.play(2);
		}
		// Two cards leave the deck each frame, going round the table from seat startSeat, which moves on one seat each round.
		for (int k = phase * 2; k < phase * 2 + 2 && k < 52; k++) {
			int s = (CardSprite.startSeat + k) % 4;
			// Each seat's i-th card is dealt in the i-th pass of four. Example: startSeat 1 and k
			// 5 give seat 2, card 1, so sprite 27 moves to its slot.
			int i = k / 4;
			if (s == 0) {
				place(sprites[i], 24 + i * 33, HAND_Y);
			} else {
				place(sprites[s * 13 + i], CardSlots.slotX[s - 1] + i * 4, 6);
			}
		}
		phase++;
		// All 52 cards are sent by frame 26, so no check runs before then.
		boolean all = phase > 26;
		for (int i = 0; i < 52 && all; i++) {
			all = sprites[i].isAtTarget();
		}
		if (all) {
			for (int i = 0; i < 13; i++) {
				sprites[i].flags = 1;
			}
			for (int i = 0; i < 3; i++) {
				slots[i].flags = 64;
			}
			// Regions 1 to 3 are the rows, 4 the hand strip and 5 the done button.
			setRegions(new int[] {40, ROW_Y, 92, 90, 200, ROW_Y, 118, 90, 350, ROW_Y, 118, 90, 0, HAND_Y, 480, 92, 392, 194, 80, 28});
			state = 5;
			phase = 0;
			focus = 0;
			handCursor = 0;
			int s = CardSprite.startSeat % 3;
			slots[s].drawText(0, 0, 1, talk[s], GameDataLoader.spawnTable[bonusFlagB][s], talkSeed.next(), 30);
		}
	}

	/**
	 * Returns -1 when row r is full.
	 */
	int firstFree(int r) {
		for (int p = 0; p < ROW_SIZE[r]; p++) {
			if (CardSprite.seatRows[0][r][p] == 99) {
				return p;
			}
		}
		return -1;
	}

	void putCard(int i) {
		int r = CardSlots.selectedSlot;
		int p = firstFree(r);
		if (p < 0) {
			return;
		}
		CardSprite.seatRows[0][r][p] = hands[0][i];
		rowOf[i] = r;
		posOf[i] = p;
		// Row cards sort above hand cards, whose keys are 0 to 12.
		sprites[i].sortKey = 20 + r * 5 + p;
		place(sprites[i], CardSlots.slotX[r] + CardSprite.xTable[p], ROW_Y);
		// A row that becomes full is given to the player and passed to pickSlot.
		if (CardSlots.countCards(r) == ROW_SIZE[r]) {
			CardSlots.slotOwner[r] = 0;
			CardSlots.pickSlot(r, r);
		}
		sound.play(3);
	}

	void takeBack(int i) {
		int r = rowOf[i];
		CardSprite.seatRows[0][r][posOf[i]] = 99;
		CardSlots.slotOwner[r] = 99;
		CardSlots.selectedSlot = r;
		rowOf[i] = -1;
		// The card's hand sort key and hand position return with it.
		sprites[i].sortKey = i;
		place(sprites[i], 24 + i * 33, HAND_Y);
	}

	/** The topmost card of the player's under the tap, in hand (row -1) or in row r. */
	int cardAt(int row) {
		// Cards overlap by 33 px within the 66 px width, so scanning from the right finds the card
		// drawn on top.
		for (int i = 12; i >= 0; i--) {
			int x = rowOf[i] < 0 ? 24 + i * 33 : CardSlots.slotX[rowOf[i]] + CardSprite.xTable[posOf[i]];
			if (rowOf[i] == row && GestureEngine.touchX >= x && GestureEngine.touchX < x + 66) {
				return i;
			}
		}
		return -1;
	}

	int nextInHand(int from, int step) {
		for (int k = 1; k <= 13; k++) {
			// Adding 13 before the second mod keeps negative steps in range. Example: from 0 with
			// step -1 gives 12. Returns -1 once every card is placed, so callers clamp to 0.
			int i = ((from + step * k) % 13 + 13) % 13;
			if (rowOf[i] < 0) {
				return i;
			}
		}
		return -1;
	}

	void updateArrange() {
		for (int r = 0; r < 3; r++) {
			if (touched(r + 1)) {
				int i = cardAt(r);
				if (i >= 0) {
					takeBack(i);
				} else {
					CardSlots.selectedSlot = r;
				}
			}
		}
		if (touched(4)) {
			int i = cardAt(-1);
			if (i >= 0) {
				putCard(i);
			}
		}
		if (touched(5)) {
			finish();
		}
		boolean left = key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_4);
		boolean right = key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_6);
		boolean center = key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_5);
		// focus 0 is the hand, 1 the row slots and 2 the done button.
		if (focus == 0) {
			if (rowOf[handCursor] >= 0) {
				handCursor = Math.max(nextInHand(handCursor, 1), 0);
			}
			if (left || right) {
				handCursor = Math.max(nextInHand(handCursor, left ? -1 : 1), 0);
			}
			if (center && rowOf[handCursor] < 0) {
				putCard(handCursor);
				handCursor = Math.max(nextInHand(handCursor, 1), 0);
			} else if (key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_2) || (center && nextInHand(0, 1) < 0)) {
				focus = 1;
				// rowCursor counts the 13 places across rows: 0 to 2 for row 0, 3 to 7 for row 1
				// and 8 to 12 for row 2.
				rowCursor = CardSlots.selectedSlot == 0 ? 0 : CardSlots.selectedSlot * 5 - 2;
			}
		} else if (focus == 1) {
			if (left || right) {
				// Adding 12 mod 13 steps left. Example: rowCursor 9 gives row 2, place 1.
				rowCursor = (rowCursor + (left ? 12 : 1)) % 13;
			}
			int r = rowCursor < 3 ? 0 : rowCursor < 8 ? 1 : 2;
			int p = rowCursor - (r == 0 ? 0 : r * 5 - 2);
			CardSlots.selectedSlot = r;
			if (center && CardSprite.seatRows[0][r][p] != 99) {
				int code = CardSprite.seatRows[0][r][p];
				for (int i = 0; i < 13; i++) {
					if (hands[0][i] == code) {
						takeBack(i);
					}
				}
			} else if (key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_8)) {
				focus = 0;
			} else if (key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_2)) {
				focus = 2;
			}
		} else {
			if (center) {
				finish();
			} else if (key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_8)) {
				focus = 1;
			}
		}
		for (int i = 0; i < 13; i++) {
			// Flag 4 marks the hand card under the cursor.
			sprites[i].flags = (focus == 0 && i == handCursor && rowOf[i] < 0) ? 1 | 4 : 1;
		}
	}

	/** Finishing is refused while a row is not full; the box names the row. */
	void finish() {
		for (int r = 0; r < 3; r++) {
			if (CardSlots.countCards(r) < ROW_SIZE[r]) {
				textBox.reset();
				textBox.text.delete(0, textBox.text.length());
				textBox.text.append(GameDataLoader.labelTable[0][r]).append("未滿");
				textBox.charCount = textBox.text.length();
				textBox.layoutFlags = 1 | 2 | 8 | 16;
				textBox.state = 1;
				return;
			}
		}
		textBox.state = 0;
		// checkSeat -1 tells updateSeats to arrange the computer seats first.
		checkSeat = -1;
		state = 6;
		phase = 0;
	}

	int[] rowCards(int seat, int r) {
		int[] cards = new int[5];
		// Row 0 copies only 3 cards, so the last two entries stay 0.
		System.arraycopy(CardSprite.seatRows[seat][r], 0, cards, 0, ROW_SIZE[r]);
		return cards;
	}

	/** Strength of a row: the strongest group analyze finds, as an index into priorityOrder. */
	int kindOf(int[] cards, int n) {
		solver.analyze(cards, 16 | 5, n, groups, handCounts, 20, new int[13], 0);
		int k = 8;
		// Goes from the strongest kind down to the first with a found group, and returns 0 when
		// none is found.
		while (k > 0 && handCounts[HandAnalyzer.priorityOrder[k]] == 0) {
			k--;
		}
		return k;
	}

	/** Ranks ordered by how often they occur, then by value with the ace high. */
	int[] rankKey(int[] cards, int n) {
		int[] count = new int[14];
		for (int i = 0; i < n; i++) {
			int r = cards[i] % 13;
			// Rank 0 counts as 13 so the ace ranks above the king.
			count[r == 0 ? 13 : r]++;
		}
		int[] key = new int[n];
		int k = 0;
		for (int c = 4; c > 0; c--) {
			for (int v = 13; v > 0; v--) {
				// A rank is written only when its count equals c, so larger groups come first.
				// Example: ranks 12, 12, 5 give key 12, 12, 5.
				for (int j = 0; j < count[v] && count[v] == c; j++) {
					key[k++] = v;
				}
			}
		}
		return key;
	}

	/** Positive when seat a's row r beats seat b's, by kind and then by ranks. */
	int compareRows(int a, int b, int r) {
		if (rowKinds[a][r] != rowKinds[b][r]) {
			return rowKinds[a][r] - rowKinds[b][r];
		}
		int[] ka = rankKey(rowCards(a, r), ROW_SIZE[r]);
		int[] kb = rankKey(rowCards(b, r), ROW_SIZE[r]);
		for (int i = 0; i < ka.length; i++) {
			if (ka[i] != kb[i]) {
				return ka[i] - kb[i];
			}
		}
		return 0;
	}

	/** Takes the strongest group of the wanted size from cards[0..n), filling up with the lowest cards. */
	int takeBest(int[] cards, int n, int size, int[] out) {
		int flags = solver.analyze(cards, 16 | 5, n, groups, handCounts, 20, new int[13], 0);
		boolean[] used = new boolean[n];
		int k = 0;
		// Stops at the first fitting group, so one group at most is taken.
		for (int v = 7; v >= 0 && k == 0; v--) {
			int slot = boardRow[v];
			int len = boardColumn[v];
			if (handCounts[slot] > 0 && len <= size && (flags & (1 << (v + 1))) != 0) {
				for (int j = 0; j < len; j++) {
					used[groups[slot][j]] = true;
					out[k++] = cards[groups[slot][j]];
				}
			}
		}
		int[] rest = new int[n];
		int m = 0;
		for (int i = 0; i < n; i++) {
			if (!used[i]) {
				int v = cards[i] % 13;
				// The rank times 100 plus the index keeps index and rank in one sortable int; with
				// n at most 13, the index fits under 100.
				rest[m++] = (v == 0 ? 13 : v) * 100 + i;
			}
		}
		ArrayUtils.quickSort(rest, 0, m - 1);
		// With no group, the highest cards go; otherwise the lowest fill the row.
		boolean grouped = k > 0;
		// Assumes enough cards remain to fill size.
		for (int j = 0; k < size; j++) {
			int i = rest[grouped ? j : m - 1 - j] % 100;
			used[i] = true;
			out[k++] = cards[i];
		}
		int left = 0;
		// The unused cards move to the front, and their count is returned. Example: 13 cards with
		// a four-card group for a 5-card row leave 8.
		for (int i = 0; i < n; i++) {
			if (!used[i]) {
				cards[left++] = cards[i];
			}
		}
		return left;
	}

	/** A computer seat sorts its 13 cards into bottom, middle and top rows. */
	void arrangeSeat(int s) {
		int[] cards = temp.slotsD;
		System.arraycopy(hands[s], 0, cards, 0, 13);
		int n = 13;
		// Row 2 is filled first from all 13 cards, so it gets the strongest group, then row 1 from
		// 8 and row 0 from the last 3.
		for (int r = 2; r >= 0; r--) {
			n = takeBest(cards, n, ROW_SIZE[r], temp.gridTable[r]);
			for (int p = 0; p < ROW_SIZE[r]; p++) {
				CardSprite.seatRows[s][r][p] = temp.gridTable[r][p];
			}
			GameHelper.sortHand(CardSprite.seatRows[s], r, ROW_SIZE[r]);
		}
	}

	void updateSeats() {
		if (checkSeat < 0) {
			for (int s = 1; s < 4; s++) {
				arrangeSeat(s);
				slots[s - 1].drawText(0, 1, 1, talk[s - 1], GameDataLoader.spawnTable[bonusFlagB][s - 1], talkSeed.next(), 20);
			}
			for (int s = 0; s < 4; s++) {
				special[s] = 0;
				for (int r = 0; r < 3; r++) {
					rowKinds[s][r] = kindOf(rowCards(s, r), ROW_SIZE[r]);
					for (int p = 0; p < ROW_SIZE[r]; p++) {
						CardSprite c = sprites[spriteOf[CardSprite.seatRows[s][r][p]]];
						// The player's cards get keys from 60, so they sort above the computer
						// seats' cards.
						c.sortKey = r * 5 + p + (s == 0 ? 60 : 0);
						if (s == 0) {
							place(c, CardSlots.slotX[r] + CardSprite.xTable[p], SHOW_Y);
						} else {
							// A computer seat's three rows stack down its slot, 26 px apart.
							place(c, CardSlots.slotX[s - 1] + CardSprite.xTable[p], 2 + r * 26);
						}
					}
				}
			}
			checkSeat = 0;
			checkRow = 0;
		}
		// Each seat's rows are tried in turn; a special hand is shown before the next is tried.
		while (checkSeat < 4) {
			int s = checkSeat;
			int r = checkRow;
			if (++checkRow == 3) {
				checkRow = 0;
				checkSeat++;
			}
			CardSlots.selectedSlot = r;
			// The result is discarded; the call refills groups and handCounts for this row before
			// trySelect.
			kindOf(rowCards(s, r), ROW_SIZE[r]);
			if (menu.trySelect(s) == 1) {
				special[s] += activeB;
				textBox.reset();
				textBox.text.delete(0, textBox.text.length());
				textBox.text.append(GameDataLoader.labelTable[0][r]).append(kindNames[SPECIAL_KIND[CardSprite.selected]]);
				textBox.charCount = textBox.text.length();
				textBox.layoutFlags = 1 | 8 | 16;
				textBox.y = 60;
				textBox.timeout = cardIndex;
				textBox.state = 1;
				Hint.init(47, 144, 130, cardIndex);
				for (int p = 0; p < ROW_SIZE[r]; p++) {
					sprites[spriteOf[CardSprite.seatRows[s][r][p]]].flags |= 1;
				}
				if (s > 0) {
					slots[s - 1].drawText(0, 4, 2, talk[s - 1], GameDataLoader.spawnTable[bonusFlagB][s - 1], talkSeed.next(), 20);
				}
				// checkSeat and checkRow already point at the next row, so a later call in state 6
				// goes on from there.
				return;
			}
		}
		state = 7;
		phase = 0;
	}

	void updateShowdown() {
		// Rows 0, 1 and 2 are revealed at frames 0, 20 and 40, and scoring comes at frame 70.
		if (phase % 20 == 0 && phase < 60) {
			int r = phase / 20;
			for (int s = 0; s < 4; s++) {
				for (int p = 0; p < ROW_SIZE[r]; p++) {
					sprites[spriteOf[CardSprite.seatRows[s][r][p]]].flags |= 1;
				}
			}
			sound.play(4);
		}
		if (++phase == 70) {
			score();
			state = 8;
			phase = 0;
		}
	}

	/** Every row is compared seat against seat; the winner takes the stage's points per row. */
	void score() {
		int unit = pair.first;
		for (int s = 0; s < 4; s++) {
			delta[s] = 0;
		}
		solver.clear();
		// Each of the six seat pairs compares all three rows. Example: winning two rows and losing
		// one gives won 1 and a net gain of one unit.
		for (int a = 0; a < 4; a++) {
			for (int b = a + 1; b < 4; b++) {
				int won = 0;
				for (int r = 0; r < 3; r++) {
					int c = compareRows(a, b, r);
					int w = c > 0 ? 1 : c < 0 ? -1 : 0;
					won += w;
					delta[a] += w * unit;
					delta[b] -= w * unit;
					if (a == 0 && w != 0) {
						// Only the player's won or lost rows are counted, and each kind won sets
						// its bit in the mask.
						cardCounts[rowKinds[0][r]][w > 0 ? 0 : 1]++;
						if (w > 0) {
							solver.mask |= 1 << rowKinds[0][r];
						}
					}
				}
				delta[a] += (special[a] - special[b]) * unit;
				delta[b] -= (special[a] - special[b]) * unit;
				if (a == 0) {
					// Chooses the speech for the computer seat: 5 when it won every row, 6 when it
					// lost every row, 2 or 3 for a net loss or win by the player, 7 for a draw.
					int t = won == -3 ? 5 : won == 3 ? 6 : won < 0 ? 2 : won > 0 ? 3 : 7;
					slots[b - 1].drawText(0, t, 3, talk[b - 1], GameDataLoader.spawnTable[bonusFlagB][b - 1], talkSeed.next(), 40);
				}
			}
		}
		int[] all = new int[13];
		System.arraycopy(hands[0], 0, all, 0, 13);
		// Only bits 0x600 from the player's whole-hand analysis are added.
		solver.mask |= solver.analyze(all, 5, 13, groups, handCounts, 20, new int[13], 0) & 0x600;
		solver.counts = handCounts;
		solver.buildPositions();
		solver.computeScore();
		solver.drawX = 232;
		zoomStep = 3;
		for (int s = 0; s < 4; s++) {
			bids[s] += delta[s];
			if (s > 0) {
				slots[s - 1].value = bids[s];
				slots[s - 1].flags = 4 | (bids[s] < 0 ? 32 : 0);
			}
		}
		for (int r = 0, k = 0; r < 3; r++) {
			selectedCards[r] = rowKinds[0][r];
			for (int p = 0; p < ROW_SIZE[r]; p++) {
				deck[k++] = CardSprite.seatRows[0][r][p];
			}
		}
		deck[13] = delta[0];
		deckCount++;
		bonusFlagA++;
		// After lengthTable[3] rounds the stage ends, and the next start moves to the next stage.
		if (bonusFlagA >= GameDataLoader.lengthTable[3]) {
			dealing = false;
		}
		GameHelper.saveGame(input, pair);
	}

	public void drawFrame() {
		canvas.lockCanvas(getHolder());
		switch (state) {
			case 0:
				canvas.fillRectColor(0, 0, 480, 320, 0);
				break;
			case 1:
				SplashScreen.draw(canvas, imageBank);
				break;
			case 2:
			case 3:
				drawTitle();
				if (state == 3) {
					textRenderer.renderFrame();
				}
				break;
			case 12:
				GameHelper.drawTiledBackground(canvas, imageBank, 0);
				textRenderer.renderFrame();
				break;
			case 9:
				GameHelper.drawTiledBackground(canvas, imageBank, 0);
				GameHelper.drawResultPanel(canvas, imageBank, pair, null);
				drawScores();
				break;
			default:
				drawTable();
				break;
		}
		if (transition) {
			fader.paint();
		}
		gameTimer.update();
		if (gameTimer.step == 1) {
			String[] items = {"下載完整版", "取消"};
			for (int i = 0; i < 2; i++) {
				int color = gameTimer.cursor == i ? 0xFFFF00 : 0xFFFFFF;
				canvas.drawStringShadow(items[i], 200, 190 + i * 24, color, 0);
			}
		}
		canvas.present();
		// Cleared after presenting, so handleInput and drawFrame each see a tap once.
		tapped = false;
		frameCount++;
	}

	void drawTitle() {
		GameHelper.drawTiledBackground(canvas, imageBank, 0);
		String title = GameDataLoader.titleText;
		canvas.drawStringShadow(title, (480 - canvas.measureText(title)) / 2, 80, 0xFFFFFF, 0);
		for (int i = 0; i < 2; i++) {
			String label = GameDataLoader.labels[i];
			int x = (480 - canvas.measureText(label)) / 2;
			canvas.drawStringShadow(label, x, 175 + i * 40, titleCursor == i ? 0xFFFF00 : 0xFFFFFF, 0);
			if (titleCursor == i) {
				// Image 74 marks the chosen label.
				canvas.drawImage(imageBank.getImage(74), x - 30, 181 + i * 40);
			}
		}
		canvas.drawString(GameDataLoader.nameText, 8, 296, 0xC0C0C0);
		canvas.drawString(GameDataLoader.footerText, 472 - canvas.measureText(GameDataLoader.footerText), 296, 0xC0C0C0);
	}

	void drawScores() {
		for (int i = 0; i < 3; i++) {
			slots[i].update();
			canvas.drawString(GameDataLoader.labelTable[2][i], slots[i].x - 50, slots[i].y + 22, 0xFFFFFF);
		}
		// The player's own score is drawn at the left.
		GameHelper.drawScoreBold(8, 200, 0, bids[0], 5, 2, canvas, imageBank);
	}

	void drawTable() {
		GameHelper.drawTiledBackground(canvas, imageBank, 0);
		if (state == 5) {
			int r = CardSlots.selectedSlot;
			int p = firstFree(r);
			CardSprite target = sprites[52];
			// The marker hides when the selected row is full.
			target.flags = p < 0 ? 8 : 16;
			target.x = CardSlots.slotX[r] + (p < 0 ? 0 : CardSprite.xTable[p]) + 13;
			target.y = ROW_Y + 18;
			target.sortKey = 50;
			CardSprite cursor = sprites[53];
			cursor.flags = focus == 0 ? 8 : 2;
			cursor.x = focus == 2 ? 360 : CardSlots.slotX[r] + CardSprite.xTable[Math.max(rowCursor - (r == 0 ? 0 : r * 5 - 2), 0)] + 20;
			cursor.y = focus == 2 ? 190 : ROW_Y - 34;
			cursor.sortKey = 99;
			canvas.fillRoundRectClipped(392, 194, 80, 28, 8, 8, focus == 2 ? 0xC08000 : 0x305080);
			canvas.drawStringShadow("完成", 416, 198, 0xFFFFFF, 0);
		} else {
			sprites[52].flags = sprites[53].flags = 8;
		}
		CardSprite.drawCards(canvas, imageBank, sprites, 0, 54);
		if (state == 5) {
			for (int i = 0; i < 3; i++) {
				int color = i == CardSlots.selectedSlot ? 0xFFFF00 : 0xFFFFFF;
				canvas.drawStringShadow(GameDataLoader.labelTable[0][i], CardSlots.slotX[i], ROW_Y + 92, color, 0);
			}
		}
		if (state == 11) {
			Hint.draw(canvas, imageBank);
		}
		if (state == 4) {
			drawScores();
		}
		if (state >= 7 && state <= 8) {
			// During the showdown only the rows revealed so far count, capped at 3; the last of
			// them is labelled.
			int rows = state == 8 ? 3 : Math.min(phase / 20 + 1, 3);
			for (int s = 0; s < 4; s++) {
				int x = s == 0 ? 4 : slots[s - 1].x - 50;
				int y = s == 0 ? SHOW_Y - 20 : slots[s - 1].y + 40;
				int r = rows - 1;
				// labelTable[1] entry 0 means the seat beat the player's row, 1 that it lost and 2
				// a tie.
				String result = s == 0 ? "" : GameDataLoader.labelTable[1][compareRows(s, 0, r) > 0 ? 0 : compareRows(s, 0, r) < 0 ? 1 : 2];
				canvas.drawStringShadow(kindNames[rowKinds[s][r]] + " " + result, x, y, 0xFFFFFF, 0);
			}
			drawScores();
		}
		if (state == 8) {
			solver.drawTiles(canvas, imageBank, bounds, zoomStep > 0, (solver.mask & 0x600) != 0, 0, zoomStep);
			// chosen lists up to 10 tiles and ends early at the first negative entry.
			for (int k = 0; k < 10 && solver.chosen[k] >= 0; k++) {
				GameHelper.drawIcon(solver.drawX - 72 + k * 26, 180, solver.pointTiles[solver.chosen[k]], canvas, imageBank);
			}
		}
		// Speech boxes and the text box are drawn last, over the cards.
		for (int i = 0; i < 3; i++) {
			talk[i].render();
		}
		textBox.paint(canvas, imageBank);
	}
}
