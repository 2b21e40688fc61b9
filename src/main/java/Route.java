/*
 * Holds static menu text tables filled by initLabels and, per instance, wraps a RoadRenderer for
 * one level index. The constructor creates the renderer from the sprite info array. buildRoute
 * then picks segment, hill, spawn and color tables from Resources by level, repeats the spawn
 * layers once per segment, chooses a weather effect and hands everything to the renderer. The
 * other instance methods forward to the renderer, so none of them works after release. The label
 * tables hold null entries until initLabels has run.
 */
import javax.microedition.lcdui.Graphics;

public final class Route {
	private RoadRenderer renderer = null;
	public static String[][] roadPaths = new String[][] { new String[] { "/Road01" },
			new String[] { "/Road02" }, new String[] { "/Road03" }, new String[] { "/Road04" }, new String[] { "/Road05" },
			new String[] { "/Road06" }, new String[] { "/Road07" }, new String[] { "/Road08" }, new String[] { "/Road09" },
			new String[] { "/Road10" }, new String[] { "/Road11" }, new String[] { "/Road12" },
			new String[] { "/Road01" }, new String[] { "/Road02" }, new String[] { "/Road03" },
			new String[] { "/Road04" }, new String[] { "/Road05" }, new String[] { "/Road06" }
	};
	public static String[][] slotNames = new String[Resources.cityNames.length][3];

	public static final String[][] summaries = new String[18][3];

	public static String[] mapPath = new String[] { "/mapaCity" };
	public static String[][] levelNames = new String[1][Resources.cityNames.length];

	public static final String[][] details = new String[Resources.cityNames.length][3];

	public static final int[] prices = new int[] { 10, 20, 50, 20, 40, 100, 20, 40, 100, 40, 80, 200, 40, 80, 200, 80, 160, 400 };

	public byte levelIndex = 0;

	public static byte slotCount = 18;
	public static final boolean[] specialFlags = new boolean[] { false, false, true, true, true, false };

	private byte segmentCount = 0;

	private int baseOffset = 0;

	/**
	 * p_spriteInfo must have at least one element: its length becomes the number of segments, and
	 * its first value is the offset each further segment adds to the first two columns of every
	 * spawn row.
	 */
	public Route(byte p_idx, RaceController p_controller, int[] p_spriteInfo) {
		this.renderer = new RoadRenderer(p_controller, p_spriteInfo);
		this.levelIndex = p_idx;
		this.segmentCount = (byte) p_spriteInfo.length;
		this.baseOffset = p_spriteInfo[0];
	}

	public static void initLabels() {

		// This runs over all 18 slots, but slotNames has one row per city, so labels are filled
		// only for i below cityNames.length. Numbering starts at 1, so i = 2, j = 1 gives 8.
		for (byte i = 0; i < 18; i++) {
			if (i < Resources.cityNames.length) {
				for (byte j = 0; j < 3; j++) {
					byte idx = (byte) (i * 3 + j);
					slotNames[i][j] = (new StringBuffer()).append(Resources.roadLabel).append(" ").append(idx + 1)
							.toString();
				}
			}

			// Summaries cover all 18 slots, so getCarBrand and GameCanvas.carCosts are read for
			// indexes 0 to 17.
			summaries[i][0] = RaceController.getCarBrand(i);

			// The lap count shown is the constant 3 for every slot.
			summaries[i][1] = (new StringBuffer()).append(Resources.lapsLabel).append(": ").append(3).toString();

			// Language 4 puts the price word before the level word, and every other language uses
			// the reverse order; the same switch repeats for the details rows below.
			if (GameCanvas.language == 4) {
				summaries[i][2] = (new StringBuffer()).append(Resources.priceWord).append(" ").append(Resources.levelWord)
						.append(": ").append(GameCanvas.carCosts[i])
						.toString();
			} else {
				summaries[i][2] = (new StringBuffer()).append(Resources.levelWord).append(" ").append(Resources.priceWord)
						.append(": ").append(GameCanvas.carCosts[i])
						.toString();
			}
		}

		for (byte i = 0; i < Resources.cityNames.length; i++) {
			levelNames[0][i] = Resources.cityNames[i];
			int mode = 0;
			// Cities 0 and 1 use icon 0, cities 2 and 3 use icon 1, city 4 uses icon 2, and later cities
			// use icon 3.
			if (i == 0 || i == 1) {
				mode = 0;
			} else if (i == 2 || i == 3) {
				mode = 1;
			} else if (i == 4) {
				mode = 2;
			} else {
				mode = 3;
			}
			details[i][0] = Resources.cityZones[mode];
			String status;
			// specialFlags is indexed by city and holds six entries; a false flag selects the
			// first sound option text and a true flag the second.
			if (!specialFlags[i]) {
				status = Resources.soundOptions[0];
			} else {
				status = Resources.soundOptions[1];
			}
			details[i][1] = (new StringBuffer()).append(Resources.extraLabel8).append(": ").append(status).toString();

			if (GameCanvas.language == 4) {
				details[i][2] = (new StringBuffer()).append(Resources.priceWord).append(" ").append(Resources.levelWord)
						.append(": ").append(GameCanvas.travelCosts[i])
						.toString();
			} else {
				details[i][2] = (new StringBuffer()).append(Resources.levelWord).append(" ").append(Resources.priceWord)
						.append(": ").append(GameCanvas.travelCosts[i]).toString();
			}
		}

	}

	public final void release() {
		this.renderer.release();
		// After release every method that goes through renderer throws.
		this.renderer = null;

	}

	public final void loadSprites() {
		this.renderer.loadSprites(Resources.sceneObjectTable[this.levelIndex]);
	}

	public final void buildRoute() {
		int[][] sections = null;
		int[][] fill = null;
		int[][][] terrain = null;
		int[][] centerLane = null;
		int[][] rightLane = null;
		int[][] shoulderLeft = null;
		int[][] shoulderRight = null;
		int[][] objectA = null;
		int[][] objectB = null;
		int[] colorsA = null;
		int[] colorsB = null;
		int[] colorsC = null;

		// Levels beyond the segment tables reuse earlier ones: if roadSegments held 12 tables,
		// level 14 would give 18 - 1 - 12 = 5, then 14 % 12 + (5 - 2) = 5.
		byte idx = this.levelIndex;
		if (this.levelIndex > Resources.roadSegments.length - 1) {
			idx = (byte) (slotCount - 1 - Resources.roadSegments.length);
			idx = (byte) (this.levelIndex % Resources.roadSegments.length + (idx - 2));
		}

		sections = Resources.roadSegments[idx];
		// Hill tables cycle every three levels, so levels 0, 3, 6 and so on share the first one.
		fill = Resources.hillSegments[this.levelIndex % 3];

		// Every level takes row 0 of each bonus spawn table; only the three color tables below are
		// picked by the level index itself.
		centerLane = Resources.bonusSpawnsC[0];
		rightLane = Resources.bonusSpawnsD[0];
		shoulderLeft = Resources.bonusSpawnsE[0];
		shoulderRight = Resources.bonusSpawnsF[0];
		objectA = Resources.bonusSpawnsG[0];
		objectB = Resources.bonusSpawnsH[0];
		colorsA = Resources.colors_A[this.levelIndex];
		colorsB = Resources.colors_B[this.levelIndex];
		colorsC = Resources.colorPairs[this.levelIndex];

		terrain = new int[][][]{centerLane, rightLane, shoulderLeft, shoulderRight, objectA, objectB};
		int[][][] merged = new int[terrain.length][][];

		for (byte i = 0; i < terrain.length; i++) {
			merged[i] = new int[terrain[i].length][terrain[i][0].length];
		}

		// Repeat each layer once per segment, shifting the first two columns by the segment offset,
		// and close it with a copy of the first row shifted past the last segment.
		for (byte i = 0; i < terrain.length; i++) {
			// The buffer holds segmentCount copies plus one closing row: a 4-row layer with 3
			// segments gives 13 rows, and segment 2, row 1 lands at 1 + 4 * 2 = 9, with 2 *
			// baseOffset added to its first two columns.
			int[][] buffer = new int[terrain[i].length * this.segmentCount + 1][terrain[i][0].length];

			for (byte s = 0; s < this.segmentCount; s++) {
				for (byte b = 0; b < terrain[i].length; b++) {
					for (byte e = 0; e < buffer[0].length; e++) {
						byte row = (byte) (b + terrain[i].length * s);

						int value = 0;
						if (e < 2) {
							value = s * this.baseOffset;
						}
						buffer[row][e] = terrain[i][b][e] + value;

						// Row buffer.length - 2 is the last row of the last segment, so the
						// closing row is written only once, offset by segmentCount * baseOffset.
						if (row == buffer.length - 2) {
							value = 0;
							if (e < 2) {
								value = (s + 1) * this.baseOffset;
							}
							buffer[buffer.length - 1][e] = terrain[i][0][e] + value;
						}
					}
				}
			}

			merged[i] = buffer;
		}

		// The weather effect is set before loadTrack: rain for levels 3 and 15, snow for 0, 6, 10
		// and 13, dirt for 2, 11, 12 and 14, and none for the rest.
		if (this.levelIndex == 15 || this.levelIndex == 3) {
			this.renderer.enableRain();

		} else if (this.levelIndex == 0 || this.levelIndex == 6 || this.levelIndex == 10 || this.levelIndex == 13) {
			this.renderer.enableSnow();

		} else if (this.levelIndex == 2 || this.levelIndex == 11 || this.levelIndex == 12 || this.levelIndex == 14) {
			this.renderer.enableDirt();
		}

		this.renderer.loadTrack(sections, fill, merged);
		this.renderer.setColors(colorsA, colorsB, colorsC);
	}

	public final int getSpriteY(byte p_index) {
		return this.renderer.getSpriteY(p_index);
	}

	public final int getSpriteX(byte p_index) {
		return this.renderer.getSpriteX(p_index);
	}

	public final int getSpriteOffsetAt(byte p_index) {
		return this.renderer.getSpriteOffsetAt(p_index);
	}

	public final boolean isSpriteHit(byte p_index) {
		return this.renderer.isSpriteHit(p_index);
	}

	public final void setLaneRange(byte p_index, int p_nLimitX, int p_nLimitY) {
		this.renderer.setLaneRange(p_index, p_nLimitX, p_nLimitY);
	}

	public final void setLanePos(byte p_index, int p_nPosY) {
		this.renderer.setLanePos(p_index, p_nPosY);
	}

	public final int getLanePos(byte p_index) {
		return this.renderer.getLanePos(p_index);
	}

	public final void moveLane(byte p_index, int p_delta) {
		this.renderer.moveLane(p_index, p_delta);
	}

	public final void resetSpriteTimers() {
		this.renderer.resetSpriteTimers();
	}

	public final void tick() {
		this.renderer.tick();
	}


	public final void drawBack(Graphics g) {
		this.renderer.render(g);
	}

	/**
	 * drawFront draws only the renderer's bars, while drawBack renders the scene itself.
	 */
	public final void drawFront(Graphics g) {
		
		this.renderer.drawBars(g);
	}

}
