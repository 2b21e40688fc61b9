/*
 * Runs one race as a numbered state machine and draws it. Touch handlers and per-frame checks ask
 * for a change by writing nextState. run() does the current state's frame work, then calls
 * changeState, which runs setup or teardown only for certain from-to pairs before it stores the
 * new state. From -2, a move to 20 loads the race (RaceScreen, RoadScene, cars, HUD); the
 * countdown then leads to 22 for racing, and passing the finish distance leads to 5. State 8 then
 * shows results, and the game ends through exitCode via 13 or the 55 to 53 path. paint() reads the
 * same state and the ready flag; pause time is recorded on pause and added back to the race timers
 * on resume.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RaceGame {
	private RoadScene track = null;
	public GameScreen screen = null;
	public RaceScreen race = null;
	public byte level = 0;
	/**
	 * One row per level index 0 to 17; each column is the cumulative distance at which a lap ends.
	 * The column chosen by difficulty is the finish, so difficulty 2 means three laps ending at
	 * 30000. A level index of 18 or more would fall outside the table.
	 */
	public static final int[][] LAP_DISTANCES = { { 10000, 20000, 30000 },
			{ 10000, 20000, 30000 }, { 10000, 20000, 30000 },
			{ 10000, 20000, 30000 }, { 10000, 20000, 30000 },
			{ 10000, 20000, 30000 }, { 10000, 20000, 30000 },
			{ 10000, 20000, 30000 }, { 10000, 20000, 30000 },
			{ 10000, 20000, 30000 }, { 10000, 20000, 30000 },
			{ 10000, 20000, 30000 }, { 10000, 20000, 30000 },
			{ 10000, 20000, 30000 }, { 10000, 20000, 30000 },
			{ 10000, 20000, 30000 }, { 10000, 20000, 30000 },
			{ 10000, 20000, 30000 } };
	public static final int FIRST_LAP_DISTANCE = LAP_DISTANCES[0][0];
	/**
	 * Static, so it is shared by every instance; the constructor zeroes it and createTrack sets it
	 * to the finish distance of the current level and difficulty.
	 */
	public static int totalDistance = 0;
	public byte lap = 0;
	/**
	 * Static and shared; it picks the finish column, so the race has difficulty + 1 laps, and it
	 * must stay within 0 to 2 to index a row.
	 */
	public static byte difficulty = 2;
	/**
	 * A value of -1 marks these timers as unset; updateCountdown treats countdown == -1 as the
	 * first countdown frame.
	 */
	private long startTime = -1L;
	private long countdown = -1L;
	private long countdownEnd = -1L;
	private long pauseDuration = 0L;
	private long pauseStart = 0L;
	/**
	 * Index 0 of carImages is the player's image and is overwritten from playerCarImages during
	 * loading; indices 1 to 5 are the enemy images that shuffleEnemyOrder deals out.
	 */
	private String[] playerCarImages = { "/car_player_sport" };
	private String[] carImages = { "/car_player_sport", "/car_enemy_toyota",
			"/car_enemy_toyota", "/car_enemy_toyota", "/car_enemy_toyota",
			"/car_enemy_toyota" };
	public byte carCount = 0;
	/**
	 * Codes used here: -2 before loading, 20 countdown, 22 racing, 0 paused, 5 finished, 8
	 * results, 13 leave, 55 victory, 53 exit to menu.
	 */
	public byte state = -2;
	private byte nextState = -2;
	private byte previousState = -2;
	/**
	 * Set to 22 by loadGame and by its initializer; the back soft key leaves the pause only while
	 * it holds 22.
	 */
	private byte resumeState = 22;
	public byte exitCode = 0;
	private String[] hudImages = { "/cuenta_atras", "/digitos", "/lap", "/barra",
			"/flag" };
	private ItemGroup hud = null;
	/**
	 * Seven x/y pairs read by paintHudItems: 0 lap label, 1 lap digits, 2 lap bar, 3 speed digits,
	 * 4 flag, 5 rank digits, 6 rank bar.
	 */
	private int[][] hudPositions = new int[7][2];
	private int[][] countdownPositions = new int[2][2];
	private String victoryImage = "/vict";
	private Sprite2 resultSprite = null;
	/**
	 * fade moves by 10 per frame and is clamped to this 0 to 255 range: down while paused or
	 * finished, up during countdown and racing.
	 */
	private int minFade = 0;
	private int maxFade = 255;
	private int fade = minFade;
	public byte placement = -1;
	private byte blinkCounter = 3;
	private boolean won = false;
	private byte playerRank = -1;
	/**
	 * Static geometry of the progress slider, computed once when the class loads: it runs from a
	 * quarter to three quarters of the screen width, 12% down from the top.
	 */
	public static int sliderX = GameScreen.screenWidth / 4;
	public static int sliderEnd = 3 * GameScreen.screenWidth / 4;
	public static int sliderY = GameScreen.screenHeight * 12 / 100;
	public boolean ready = false;
	public int money = 0;
	/**
	 * Holds the money value from the start of finishRace, so paintResults can show money -
	 * moneyBefore as the gain from this race.
	 */
	private int moneyBefore = 0;
	// prize share in percent for ranks 1 to 3
	private int[] prizePercents = { 100, 50, 20 };
	public byte gameMode = 1;
	public long nextTick = 0L;
	/**
	 * Tick pacing: one tick per tickInterval milliseconds. tickAccumulator keeps the leftover
	 * milliseconds between frames, and the static pendingTicks and tickDue publish the result of
	 * updateTicks.
	 */
	private int tickInterval = 50;
	private int tickAccumulator = 0;
	public static int pendingTicks = 0;
	public static boolean tickDue = false;
	private boolean cheatWin = false;

	/**
	 * The type argument is not stored. nextState is the first transition that run() applies;
	 * passing 20 is what triggers loadGame from the initial state -2.
	 */
	public RaceGame(GameScreen screen, byte type, byte nextState) {
		this.screen = screen;
		totalDistance = 0;
		this.nextState = nextState;
	}

	/**
	 * The HUD and its position tables are always dropped here, but the result sprite only when
	 * state is still 0, which is the case when leaving straight from the pause screen.
	 */
	private void releaseResources() {
		if (hud != null) {
			hud.release();
			hud = null;
		}
		hudPositions = null;
		countdownPositions = null;
		if (state == 0 && resultSprite != null) {
			resultSprite.unloadImage();
			resultSprite = null;
		}
	}

	public final byte getCupIndex() {
		return screen.cupIndex;
	}

	public static void setDifficulty(byte value) {
		difficulty = value;
	}

	public final byte getRoadIndex() {
		return screen.roadIndex;
	}

	public final byte getSavedRoadIndex() {
		return screen.savedRoadIndex;
	}

	/**
	 * Worked example: levelIndex 7 gives slot 7 % 3 = 1, the same slot finishRace uses for the
	 * stored best rank.
	 */
	private void saveProgress() {
		screen.saveNeeded = true;
		screen.setMoney(money);
		byte slot = (byte) (screen.levelIndex % 3);
		screen.setSlotName(screen.roadIndex, slot, screen.levelIndex);
	}

	public final byte getLevelIndex() {
		return screen.levelIndex;
	}

	/**
	 * Mode 0 gives the road only the first lap distance, and other modes give it all three.
	 * buildRoads must run before applyLevel.
	 */
	private void createTrack() {
		level = screen.levelIndex;
		if (gameMode == 0) {
			int[] distances = { LAP_DISTANCES[level][0] };
			track = new RoadScene(level, this, distances);
		} else {
			track = new RoadScene(level, this, LAP_DISTANCES[level]);
		}

		// Example: level 4 with difficulty 2 gives 30000, the same value updateLaps uses as the
		// finish.
		totalDistance = LAP_DISTANCES[level][difficulty];
		track.buildRoads();
		track.applyLevel();
	}

	/**
	 * Needs the racers placed by race.placeRacers first; this sets one track point per enemy,
	 * indexed 0 to carCount - 1.
	 */
	private void placeTrackPoints() {
		for (byte i = 0; i < carCount; i++) {
			track.setPoint(i, race.getRacerLane(i), race.getRacerSpeed(i));
		}
	}

	private void initRace() {
		race.init();
	}

	private void addPlayerCar() {
		race.addSprite(carImages[0], (byte) 5, (byte) 5);
	}

	/**
	 * Only the first enemy image is preloaded. order holds values 0 to 4, so +1 maps onto
	 * carImages 1 to 5, and carCount must not exceed 5 or order runs out.
	 */
	private void addEnemyCars() {
		String[] images = { carImages[1] };
		race.loadImages(images);
		byte[] order = shuffleEnemyOrder();
		for (byte i = 0; i < carCount; i++) {
			race.addSpriteFor(i, carImages[order[i] + 1], (byte) 5, (byte) 5);
		}
	}

	/**
	 * Builds a random permutation of 0 to count - 1, here 0 to 4, by drawing without replacement;
	 * each value appears once because takeRandom removes what it returns.
	 */
	private byte[] shuffleEnemyOrder() {
		byte count = (byte) (carImages.length - 1);
		Vector indices = new Vector(count);
		for (byte i = 0; i < count; i++) {
			indices.addElement(new Byte(i));
		}

		byte[] order = new byte[indices.size()];
		for (byte i = 0; i < count; i++) {
			order[i] = takeRandom(indices);
		}

		return order;
	}

	/**
	 * Picks a position between 0 and size - 1 through Common.randomInt, then removes that element
	 * so later draws cannot repeat it.
	 */
	private static byte takeRandom(Vector vector) {
		byte index = (byte) Common.randomInt(0, (byte) (vector.size() - 1));
		byte value = ((Byte) vector.elementAt(index)).byteValue();
		vector.removeElementAt(index);
		return value;
	}

	/**
	 * Items 0 and 1 have ten frames each, one per digit 0 to 9; items 2 to 4 have a single frame.
	 * Positions are chained left to right from the widths that hud.getX reports. If any step
	 * throws, the error is printed and the tables keep whatever was set so far.
	 */
	private void initHud() {
		try {
			byte[][] frames = { { 10, 10 }, { 10, 10 }, { 1, 1 }, { 1, 1 },
					{ 1, 1 } };

			hud = new ItemGroup(hudImages, frames, (byte) 2, (byte) 0);
			int marginX = 1 * GameScreen.screenWidth / 100;
			int marginY = 1 * GameScreen.screenHeight / 100;
			// The three speed digits are centred on centerX. Example: digit width 10 and centerX
			// 120 give 120 - (30 >> 1) = 105. The lap label then starts at 105 + 30 + 3 = 138.
			hudPositions[3][0] = GameScreen.centerX
					- (hud.getX((byte) 0) * 3 >> 1);
			hudPositions[3][1] = 0;
			hudPositions[0][0] = hudPositions[3][0] + hud.getX((byte) 0) * 3
					+ 3;
			hudPositions[0][1] = GameScreen.viewTop + marginY;
			hudPositions[1][0] = hudPositions[0][0] + hud.getX((byte) 2)
					+ hud.getX((byte) 1) / 3;
			hudPositions[1][1] = hudPositions[0][1];
			hudPositions[2][0] = hudPositions[1][0] + hud.getX((byte) 1);
			hudPositions[2][1] = hudPositions[1][1];
			hudPositions[4][0] = GameScreen.viewLeft + marginX;
			hudPositions[4][1] = hudPositions[2][1];
			hudPositions[5][0] = hudPositions[4][0] + hud.getX((byte) 4)
					+ hud.getX((byte) 1);
			hudPositions[5][1] = hudPositions[4][1];
			hudPositions[6][0] = hudPositions[5][0] + hud.getX((byte) 1);
			hudPositions[6][1] = hudPositions[5][1];
			hud.setOffsets(GameScreen.viewLeft, GameScreen.viewTop, (int[][]) null);
			// Two slots for the countdown digits, tens then units, with the units slot one digit
			// width plus 2 pixels to the right.
			countdownPositions[0][0] = GameScreen.screenWidth - GameScreen.centerX
					- hud.getX((byte) 0) + 1;
			countdownPositions[0][1] = GameScreen.screenHeight - GameScreen.centerY
					+ hud.getY((byte) 0);
			countdownPositions[1][0] = countdownPositions[0][0]
					+ hud.getX((byte) 0) + 2;
			countdownPositions[1][1] = countdownPositions[0][1];
		} catch (Exception e) {
			System.out.println("ERROR INICIALIZANDO DATA");

			e.printStackTrace();
		}
	}

	public static int memoryStatus() {
		return 0;
	}

	public final int getPlayerLeft() {
		return race.player.left;
	}

	public final int getPlayerH() {
		return race.getPlayerH();
	}

	public final int getPlayerPosition() {
		return race.getPlayerPosition();
	}

	public final long getPlayerDistance() {
		return race.getPlayerDistance();
	}

	public final byte getPlayerStatus() {
		return race.getPlayerStatus();
	}

	public final void setTrackValue(byte index, int value) {
		track.setValue(index, value);
	}

	public final int getTrackCount(byte index) {
		return track.getCount(index);
	}

	public final void setTrackCount(byte index, int value) {
		track.setCount(index, value);
	}

	public final int getRacerH(byte index) {
		return race.getRacerH(index);
	}

	public final long getRacerDistance(byte index) {
		return race.getRacerDistance(index);
	}

	public final int getPlayerTrackDistance() {
		return race.player.distance;
	}

	public final int getRacerTrackDistance(byte index) {
		return race.getRacer(index).distance;
	}

	public final int getPointX(byte index) {
		return track.getX(index);
	}

	public final int getPointY(byte index) {
		return track.getY(index);
	}

	public final int getPointWidth(byte index) {
		return track.getWidth(index);
	}

	public final boolean isPointVisible(byte index) {
		return track.isVisible(index);
	}

	/**
	 * Soft key -1 advances through the screens: racing to pause, pause back to racing, finished to
	 * results, results to menu or victory, victory to exit. Soft key 1 leaves only from the pause.
	 * Any other input while racing steers the player.
	 */
	public final void handleTouchDown(int code, int action) {
		byte softKey = GameScreen.getSoftKey(code, action);
		if (softKey == -1) {
			if (state == 22) {
				nextState = 0;
			} else if (state == 0) {
				// The pause is left for racing only when resumeState is 22; otherwise the key does
				// nothing here.
				if (resumeState == 22) {
					nextState = 22;
				}
			} else if (state == 5) {
				nextState = 8;
			} else if (state == 8) {
				// after the last level the victory screen follows
				if (level >= 17) {
					nextState = 55;
				} else {
					nextState = 13;
				}
			} else if (state == 55) {
				nextState = 53;
			}

			return;
		} else if (softKey == 1) {
			if (state == 0) {
				nextState = 13;
			}

			return;
		} else if (cheatWin && nextState == 22 && code == 8) {
			if (nextState == 22) {
				nextState = 5;
			}

			return;
		} else if (state == 22) {
			race.movePlayer(code, action);
			// While the player is stopped, nextTick keeps being pushed one interval ahead, so
			// updateTicks does not count idle time once movement starts.
			if (race.getPlayerPosition() <= 0) {
				nextTick = System.currentTimeMillis() + tickInterval;
			}
		}
	}

	/**
	 * Drag input only matters while racing, with the same nextTick push as a touch while the
	 * player is stopped.
	 */
	public final void handleTouchDrag(int code, int action) {
		if (state == 22) {
			race.shiftPlayer(code, action);
			if (race.getPlayerPosition() <= 0) {
				nextTick = System.currentTimeMillis() + tickInterval;
			}
		}
	}

	/**
	 * ready is false during the switch, so paint skips any frame drawn mid-transition.
	 * previousState only records 0 or 22. Example: after 22 to 0 and back, resumeRace sees
	 * previousState 0; on the first 20 to 22 it still sees -2. Pairs not listed below change state
	 * with no side effect.
	 */
	private void changeState(byte newState) {
		ready = false;
		if (state == 0 || state == 22) {
			previousState = state;
		}
		switch (newState) {
		case 0:
			if (state == 22) {
				pauseRace();
			}
			break;
		case 5:
			if (state == 22) {
				finishRace();
			}
			break;
		case 8:
			if (state == 5) {
				showCarResult();
			}
			break;
		case 13:
			if (state == 8 || state == 0) {
				leaveGame();
			}
			break;
		case 20:
			if (state == -2) {
				loadGame();
			}
			break;
		case 22:
			if (state == 20 || state == 0) {
				resumeRace();
			}
			break;
		case 53:
			if (state == 55) {
				exitToMenu();
			}
			break;
		case 55:
			if (state == 8) {
				showVictory();
			}
			break;
		default:
			break;
		}

		state = newState;

		ready = true;
	}

	/**
	 * Clears lap and all timing fields so a new race starts from lap 0 with the countdown unset.
	 */
	private void resetTimers() {
		lap = 0;
		startTime = -1L;
		countdown = -1L;
		countdownEnd = -1L;
		pauseDuration = 0L;
		pauseStart = 0L;
	}

	/**
	 * Order matters: the RaceScreen must exist before the track, the cars and the HUD are added.
	 * Cars must be placed before placeTrackPoints. A failure is only printed, leaving a partly
	 * loaded race while the state still moves on.
	 */
	private void loadGame() {
		placement = -1;
		blinkCounter = 3;

		try {
			resumeState = 22;
			resetTimers();
			screen.tick();
			race = new RaceScreen(this, carCount);
			screen.tick();
			createTrack();
			screen.tick();
			initRace();
			screen.tick();
			// Done before addPlayerCar, which reads carImages[0].
			carImages[0] = playerCarImages[0];
			screen.tick();
			addPlayerCar();
			screen.tick();
			screen.tick();
			screen.tick();
			addEnemyCars();
			screen.tick();
			initHud();
			screen.tick();
			race.prepare();
			screen.tick();
			race.placeRacers();
			screen.tick();
			placeTrackPoints();
			screen.tick();
			track.reset();

			race.update();
			GameScreen.finishLoading();
		} catch (Exception e) {
			System.out.println("ERROR INICIALIZANDO GAME");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * pauseDuration is now minus pauseStart. Example: paused at 10000 and resumed at 13000 adds
	 * 3000 to startTime and the player's timers. From the countdown, pauseStart is still 0 from
	 * resetTimers, so pauseDuration equals the current clock value.
	 */
	private void resumeRace() {
		race.resume();
		pauseDuration = System.currentTimeMillis() - pauseStart;
		startTime += pauseDuration;
		// shift all running timers by the time spent paused
		race.player.timeStamp += pauseDuration;
		race.player.lastTick += pauseDuration;
		race.player.startMark += pauseDuration;
		race.player.endTime += pauseDuration;
		race.player.moving = false;
		race.player.braking = false;
		// Only a return from the pause shifts each enemy's timer for its current phase (0, 1 or 2)
		// and its lastUpdate; coming from the countdown instead resets the menus and sets panel 1.
		if (previousState == 0) {
			nextTick = System.currentTimeMillis() + tickInterval;
			for (byte i = 0; i < carCount; i++) {
				switch (race.getRacer(i).phase) {
				case 0:
					race.getRacer(i).accelTime += pauseDuration;
					break;
				case 1:
					race.getRacer(i).cruiseTime += pauseDuration;
					break;
				case 2:
					race.getRacer(i).brakeTime += pauseDuration;
					break;
				default:
					break;
				}

				race.getRacer(i).lastUpdate += pauseDuration;
			}

			return;
		}
		GameScreen.resetMenus();
		GameScreen.setPanelValue((byte) 1, GameScreen.midiFiles[1]);
	}

	/**
	 * Records when the pause began; resumeRace subtracts this to know how long play was frozen.
	 */
	private void pauseRace() {
		pauseStart = System.currentTimeMillis();
		GameScreen.resetMenus();
		race.pause();
	}

	/**
	 * Any earlier result sprite is unloaded first, so only one image is held; the new one is
	 * centred on the screen.
	 */
	private void showVictory() {
		if (resultSprite != null) {
			resultSprite.unloadImage();
			resultSprite = null;
		}
		resultSprite = new Sprite2(victoryImage, 1, 1);
		resultSprite.x = GameScreen.centerX - resultSprite.frameWidth / 2;
		resultSprite.y = GameScreen.centerY - resultSprite.frameHeight / 2;
	}

	/**
	 * In mode 1 only ranks 1 to 3 win. The road slot keeps the best rank as a string, and the
	 * payout is cost times the rank's percent. Example: cost 1000, first finish 2nd pays 500; a
	 * later 1st pays 1000 - 500 = 500 more; repeating or doing worse pays nothing. In other modes,
	 * only a first place wins, and a loss moves roadIndex back to savedRoadIndex.
	 */
	private void finishRace() {
		race.updateRankTable();
		playerRank = race.playerRank;
		if (cheatWin) {
			playerRank = 1;
		}

		won = false;
		if (gameMode == 1) {
			moneyBefore = money;
			if (playerRank <= 3) {
				byte previousRank = -1;
				byte slot = (byte) (screen.levelIndex % 3);
				String savedRank = screen.roadSlots[screen.roadIndex][slot][1];
				// Only the strings "1", "2" and "3" are parsed, so parseByte never sees any other
				// stored text, and previousRank stays -1 for an empty slot.
				if (savedRank.compareTo("1") == 0 || savedRank.compareTo("2") == 0
						|| savedRank.compareTo("3") == 0) {
					new Byte((byte) -128);
					previousRank = Byte.parseByte(savedRank);
				}

				// The slot keeps the best rank: it takes this one only when it improves on the
				// stored one.
				if (previousRank == -1 || playerRank < previousRank)
					screen.roadSlots[screen.roadIndex][slot][1] = String
							.valueOf(playerRank);

				won = true;
				int cost = RoadScene.costs[track.level];
				int previousPrize = 0;
				if (previousRank != -1) {
					previousPrize = prizePercents[previousRank - 1];
				}

				int prize = prizePercents[playerRank - 1];
				// only pay out a first placement or an improvement on it
				if (previousRank == -1 || playerRank >= previousRank) {
					if (previousRank == -1) {
						money += cost * prize / 100;
					}

					return;
				}

				// Reached only when this rank beats the stored one, so the payout is the
				// difference between the two prize shares.
				int newPrize = cost * prize / 100;
				int oldPrize = cost * previousPrize / 100;
				money += newPrize - oldPrize;
			}

		} else {
			// setRoadIndex is called whether the race was won or lost, after a loss has reverted
			// roadIndex.
			if (playerRank == 1) {
				won = true;
			} else {
				screen.roadIndex = screen.savedRoadIndex;
			}

			screen.setRoadIndex(screen.roadIndex);
		}
	}

	private void showCarResult() {
		prepareResult();
	}

	/**
	 * Progress is saved before the race objects are released. Because state is still 5 here,
	 * releaseResources leaves resultSprite alone, and the results image is then loaded into it.
	 */
	private void prepareResult() {
		if (gameMode == 1) {
			saveProgress();
		}

		unloadRace();

		resultSprite = new Sprite2(GameScreen.resultImages[0], 1, 1);
	}

	private void exitToMenu() {
		if (resultSprite != null) {
			resultSprite.unloadImage();
			resultSprite = null;
		}

		screen.resetGame();
		exitCode = -1;
	}

	/**
	 * From the pause the whole race is still loaded and is released here; from the results screen
	 * the race was already released by prepareResult, so only the sprite remains. exitCode -2
	 * marks this exit, and exitToMenu uses -1.
	 */
	private void leaveGame() {
		if (state == 0) {
			unloadRace();
		} else if (resultSprite != null) {
			resultSprite.unloadImage();
			resultSprite = null;
		}

		exitCode = -2;
	}

	private void unloadRace() {
		GameScreen.resetMenus();
		track.release();
		track = null;
		race.release();
		race = null;
		releaseResources();
	}

	/**
	 * The first call sets the end time 4000 ms ahead. countdown is the remaining whole seconds:
	 * 3999 ms gives 3, and under 1000 ms gives 0, which moves the state from 20 to 22. After the
	 * end time countdown keeps its last value.
	 */
	private void updateCountdown() {
		if (countdown == -1L) {
			countdownEnd = System.currentTimeMillis() + 4000L;
		}

		if (System.currentTimeMillis() < countdownEnd) {
			countdown = (countdownEnd - System.currentTimeMillis()) / 1000L;
		}

		if (countdown <= 0L && state == 20) {
			nextState = 22;
		}
	}

	/**
	 * lap rises at most once per frame and never past difficulty. Example with difficulty 2:
	 * distance 10001 gives lap 1, 20001 gives lap 2, and above 30000 the state moves to 5.
	 */
	private void updateLaps() {
		if (state == 22) {
			if (race.getPlayerDistance() > LAP_DISTANCES[level][lap]
					&& lap < difficulty) {
				lap++;
			}

			if (race.getPlayerDistance() > LAP_DISTANCES[level][difficulty]) {
				nextState = 5;
			}
		}
	}

	/**
	 * Engine levels 0 to 3 set top speeds of 160 to 220, and any other level gives 0. Example:
	 * position 25 of player height 50 is 50%, or 90 at engine level 1. The player height must not
	 * be zero.
	 */
	private int computeSpeed() {
		int topSpeed = 0;
		switch (screen.engineLevel) {
		case 0:
			topSpeed = 160;
			break;
		case 1:
			topSpeed = 180;
			break;
		case 2:
			topSpeed = 200;
			break;
		case 3:
			topSpeed = 220;
			break;
		default:
			break;
		}

		int percent = race.getPlayerPosition() * 100 / race.player.getPlayerH();
		return percent * topSpeed / 100;
	}

	/**
	 * Example with a 50 ms interval: nextTick 1000 and now 1130 add 130 to the accumulator, which
	 * yields 2 ticks and keeps 30. Exactly 50 yields none and is carried over. A gap above 127
	 * intervals overflows the byte cast. A stopped player gets tickDue with zero ticks.
	 */
	private void updateTicks() {
		if (race.getPlayerPosition() > 0) {
			long now = System.currentTimeMillis();
			if (now <= nextTick) {
				tickDue = false;
				pendingTicks = 0;
				return;
			}

			tickDue = true;
			tickAccumulator = (int) (tickAccumulator + (now - nextTick));
			if (tickAccumulator > tickInterval) {
				byte ticks = (byte) (tickAccumulator / tickInterval);
				pendingTicks = ticks;
				tickAccumulator -= tickInterval * ticks;
			} else {
				pendingTicks = 0;
			}

			nextTick = System.currentTimeMillis() + tickInterval;
		} else {
			tickDue = true;
			pendingTicks = 0;
		}
	}

	/**
	 * Called once per frame: first the current state's work, then any pending nextState is
	 * applied, so a change requested during this frame takes effect at its end. Exceptions are
	 * printed and the next call runs normally.
	 */
	public final void run() {
		try {
			switch (state) {
			case 0:
				// The pause fades toward minFade by 10 per frame; the first test holds for every
				// value in the clamped range.
				if (fade >= minFade - 1) {
					fade -= 10;
				}

				if (fade < minFade) {
					fade = minFade;
				}

				break;
			case 5:
				updateTicks();
				track.reset();

				race.update();
				if (race.getPlayerPosition() <= 0) {
					if (fade >= minFade - 1) {
						fade -= 10;
					}

					if (fade < minFade) {
						fade = minFade;
					}
				}

				break;
			case 20:
				blinkCounter--;
				if (blinkCounter == 0) {
					blinkCounter = 3;
				}

				updateCountdown();
				track.reset();

				race.updateStart();
				if (fade <= maxFade + 1) {
					fade += 10;
				}

				if (fade > maxFade) {
					fade = maxFade;
				}

				break;
			case 22:
				updateTicks();
				track.reset();

				updateLaps();
				race.update();
				if (fade <= maxFade + 1) {
					fade += 10;
				}

				if (fade > maxFade) {
					fade = maxFade;
				}

				race.updateRankTable();
				playerRank = race.playerRank;
				break;
			default:
				break;
			}

			// Transitions happen only here, which keeps side effects out of the input handlers.
			if (state != nextState) {
				changeState(nextState);
			}

		} catch (Exception e) {
			System.out.println(new StringBuffer()
					.append("ERROR EN RUN GAME: ").append(e.getMessage())
					.toString());

			e.printStackTrace();
		}
	}

	/**
	 * Nothing is drawn while ready is false, the window changeState uses to swap states.
	 */
	public final void paint(Graphics graphics) {
		if (!ready) {
			return;
		}

		graphics.setFont(TextRenderer.plainFont);
		switch (state) {
		case -1:
		case 20:
			paintRace(graphics);
			paintHud(graphics);
			// Digits appear only once updateCountdown has set countdown, from the first frame of
			// state 20.
			if (countdown != -1L) {
				paintCountdown(graphics, countdown);
				return;
			}

			break;
		case 0:
			paintRace(graphics);
			paintHud(graphics);
			ItemGroup.fillStripes(graphics, fade, fade, fade);

			// The back and ok labels are drawn only after the fade has fully reached minFade.
			if (fade == minFade) {
				ItemGroup.drawLabel(graphics, Common.iconNames[1],
						(byte) -1, GameScreen.screenHeight,
						GameScreen.backIcon);

				ItemGroup.drawLabel(graphics, Common.iconNames[7],
						(byte) 1, GameScreen.screenHeight,
						GameScreen.okIcon);
			}

			break;
		case 5:
			paintRace(graphics);
			paintHud(graphics);
			if (fade < maxFade) {
				ItemGroup.fillStripes(graphics, fade, fade, fade);
			}

			ItemGroup.drawLabel(graphics, Common.iconNames[2],
					(byte) -1, GameScreen.screenHeight, GameScreen.backIcon);

			return;
		case 8:
			ItemGroup.clearScreen(graphics);
			paintResults(graphics);
			ItemGroup.drawLabel(graphics, Common.iconNames[0],
					(byte) -1, -1, GameScreen.backIcon);

			return;
		case 22:
			paintRace(graphics);
			paintHud(graphics);
			ItemGroup.drawLabel(graphics, Common.iconNames[2],
					(byte) -1, GameScreen.screenHeight, GameScreen.okIcon);

			return;
		case 55:
			ItemGroup.drawBackground(graphics);
			if (resultSprite != null) {
				resultSprite.draw(graphics, resultSprite.x, resultSprite.y);
			}

			paintVictory(graphics);
			return;
		default:
			break;
		}
	}

	private static void paintVictory(Graphics graphics) {
		int centerX = GameScreen.centerX;
		int top = Common.textTop;
		int[] barColor = { 150, 20, 20 };
		int[] edgeColor = { 0, 0, 0 };
		byte[] flags = { 0, 0, 0 };
		ItemGroup.drawGradientBar(graphics, GameScreen.viewLeft, top
				- GameScreen.fontHeight / 2 - 1, GameScreen.screenWidth, -1,
				(byte) 4, (byte) 0, true, true, barColor, edgeColor, flags);

		GameScreen.textRenderer.drawString(graphics, Common.labelWin, centerX,
				top, -1);

		ItemGroup.drawLabel(graphics, Common.iconNames[7],
				(byte) -1, -1, GameScreen.okIcon);
	}

	private void paintHud(Graphics graphics) {
		paintHudItems(graphics);
	}

	/**
	 * The slider marks copy the lap distances; in mode 1 they are 10000, 20000 and 30000 with
	 * 30000 as the end, whatever the difficulty. Mode 0 uses the first distance alone.
	 */
	private void paintRace(Graphics graphics) {
		if (track != null) {
			track.paintBack(graphics);
		}

		int[] marks;
		if (gameMode != 0) {
			int[] distances = LAP_DISTANCES[level];
			marks = new int[distances.length];
			for (byte i = 0; i < distances.length; i++) {
				marks[i] = distances[i];
			}

		} else {
			marks = new int[1];
			marks[0] = LAP_DISTANCES[level][0];
		}

		ItemGroup.drawSlider(graphics, sliderX, sliderEnd, sliderY, marks,
				marks[marks.length - 1], race.getPlayerDistance());

		if (race != null) {
			race.paint(graphics);
		}

		if (track != null) {
			track.paintFront(graphics);
		}

		// Fills the strip below Layout.bottomY with white (16777215 is 0xFFFFFF) and then restores
		// the caller's colour.
		int color = graphics.getColor();
		graphics.setColor(16777215);
		graphics.fillRect(GameScreen.viewLeft, Layout.bottomY,
				GameScreen.screenWidth, GameScreen.screenHeight - Layout.bottomY);

		graphics.setColor(color);
	}

	/**
	 * Splits seconds into tens and units, 3 giving 0 and 3. Digits are drawn only while units are
	 * below 4, matching the 0 to 3 range updateCountdown produces; each digit is a frame of item
	 * 0.
	 */
	private void paintCountdown(Graphics graphics, long seconds) {
		int tensX = countdownPositions[0][0];
		int tensY = countdownPositions[0][1];
		int unitsX = countdownPositions[1][0];
		int unitsY = countdownPositions[1][1];
		byte tens = (byte) (int) (seconds / 10L);
		byte units = (byte) (int) (seconds % 10L);
		if (units < 4) {
			if (tens >= 0 && tens < 10) {
				hud.setItemState((byte) 0, tens);
				hud.drawItem(graphics, tensX, tensY, (byte) 0);
			}

			if (units >= 0 && units < 10) {
				hud.setItemState((byte) 0, units);
				hud.drawItem(graphics, unitsX, unitsY, (byte) 0);
			}
		}
	}

	/**
	 * Maps indices 0 to 17 onto seven entries of Common.carNameTable; any other index returns an
	 * empty string.
	 */
	public static String getCarName(byte index) {
		String name = "";
		switch (index) {
		case 0:
		case 5:
		case 9:
		case 16:
			name = Common.carNameTable[0];
			break;
		case 1:
		case 4:
		case 6:
		case 10:
		case 17:
			name = Common.carNameTable[1];
			break;
		case 2:
		case 12:
			name = Common.carNameTable[2];
			break;
		case 3:
		case 15:
			name = Common.carNameTable[3];
			break;
		case 7:
		case 13:
			name = Common.carNameTable[4];
			break;
		case 8:
			name = Common.carNameTable[5];
			break;
		case 11:
		case 14:
			name = Common.carNameTable[6];
			break;
		default:
			break;
		}

		return name;
	}

	/**
	 * Both counters are drawn as two digits of item 1, the second two digit widths to the right.
	 */
	private void paintHudItems(Graphics graphics) {
		int lapLabelX = hudPositions[0][0];
		int lapLabelY = hudPositions[0][1];
		int lapX = hudPositions[1][0];
		int lapY = hudPositions[1][1];
		int lapBarX = hudPositions[2][0];
		int lapBarY = hudPositions[2][1];
		int speedX = hudPositions[3][0];
		int speedY = hudPositions[3][1];
		int flagX = hudPositions[4][0];
		int flagY = hudPositions[4][1];
		int rankX = hudPositions[5][0];
		int rankY = hudPositions[5][1];
		int rankBarX = hudPositions[6][0];
		int rankBarY = hudPositions[6][1];
		hud.drawItem(graphics, lapLabelX, lapLabelY, (byte) 2);
		// The total is difficulty + 1 laps. Once finished, the current lap shows that total too;
		// otherwise it shows lap + 1. Example: difficulty 2 and lap 1 show 2 and 3.
		byte lapTotal = (byte) (difficulty + 1);
		byte lapShown;
		if (state == 5) {
			lapShown = (byte) (difficulty + 1);
		} else {
			lapShown = (byte) (lap + 1);
		}

		hud.setItemState((byte) 1, lapShown);
		hud.drawItem(graphics, lapX, lapY, (byte) 1);
		hud.setItemState((byte) 1, lapTotal);
		hud.drawItem(graphics, lapX + hud.getX((byte) 1) * 2, lapY, (byte) 1);

		hud.drawItem(graphics, lapBarX, lapBarY, (byte) 3);
		// The speed is split into digits: 183 gives 1, 8 and 3; negative digits are clamped to 0.
		int speed = computeSpeed();
		byte ones = (byte) (speed % 10);
		byte lastTwo = (byte) (speed % 100);
		byte tens = (byte) (lastTwo / 10);
		byte hundreds = (byte) (speed / 100);
		if (hundreds < 0) {
			hundreds = 0;
		}

		if (tens < 0) {
			tens = 0;
		}

		if (ones < 0) {
			ones = 0;
		}

		hud.setItemState((byte) 0, hundreds);
		hud.drawItem(graphics, speedX, speedY, (byte) 0);

		hud.setItemState((byte) 0, tens);
		hud.drawItem(graphics, speedX + hud.getX((byte) 0), speedY, (byte) 0);

		hud.setItemState((byte) 0, ones);
		hud.drawItem(graphics, speedX + hud.getX((byte) 0) * 2, speedY,
				(byte) 0);

		hud.drawItem(graphics, flagX, flagY, (byte) 4);
		// Before any rank is known, playerRank is negative and the player shows as last, carCount
		// + 1, which is also the shown total of racers including the player.
		byte rank = playerRank;
		if (rank < 0) {
			rank = (byte) (carCount + 1);
		}

		hud.setItemState((byte) 1, rank);
		hud.drawItem(graphics, rankX, rankY, (byte) 1);

		hud.setItemState((byte) 1, (byte) (carCount + 1));
		hud.drawItem(graphics, rankX + hud.getX((byte) 1) * 2, rankY, (byte) 1);

		hud.drawItem(graphics, rankBarX, rankBarY, (byte) 3);
	}

	/**
	 * Mode 1 shows the rank and a time label; mode 0 shows win or lose with the road name.
	 */
	private void paintResults(Graphics graphics) {
		int top = Common.textTop;
		if (resultSprite != null) {
			resultSprite.draw(graphics, GameScreen.viewLeft, GameScreen.viewTop);
		}

		String firstLine = "";
		String secondLine = "";
		if (gameMode == 1) {
			firstLine = new StringBuffer().append(Common.labelScore).append(": ")
					.append(" ").append(playerRank).toString();

			secondLine = new StringBuffer().append(Common.labelTime).append(":")
					.toString();
		} else if (gameMode == 0) {
			secondLine = new StringBuffer().append(Common.labelCar).append(" ")
					.append(Common.roadNames[screen.roadIndex]).toString();

			if (won) {
				firstLine = Common.labelWin;
			} else {
				firstLine = Common.labelLose;
			}
		}

		GameScreen.textRenderer.drawString(graphics, firstLine,
				GameScreen.centerX, top, -1);

		GameScreen.textRenderer.drawString(graphics, secondLine,
				GameScreen.centerX, top + Common.lineSpacing, -1);

		// When won, the gain from this race sits on row 2 and the total on row 3; without a win,
		// the total moves up to row 2.
		if (gameMode == 1) {
			int row;
			if (won) {
				row = 3;
				GameScreen.textRenderer.drawString(graphics, new StringBuffer()
						.append(Common.labelLapScore).append(": ")
						.append(money - moneyBefore).toString(),
						GameScreen.centerX, top + Common.lineSpacing
								+ GameScreen.fontHeight * 2, -1);
			} else {
				row = 2;
			}
			GameScreen.textRenderer.drawString(graphics, new StringBuffer()
					.append(Common.labelTotal).append(": ").append(money)
					.toString(), GameScreen.centerX, top + Common.lineSpacing
					+ GameScreen.fontHeight * row, -1);
		}
	}

}
