/*
 * Drives a computer-controlled car: updateOffset measures the gap between this car's clock
 * (startTime) and the player's elapsed time, then update runs one tick that advances a state
 * machine, retunes the target speed and animates the sprite. Three machines share fields. aiState
 * goes from 0 to 2 to 1, and reaching 1 schedules an attack through performAttack. racePhase is 15
 * for normal driving and 16 or 17 for timed speed-matching windows shaped by recalculate.
 * driveMode picks a new targetSpeed and deadline each time its current deadline passes. endPos
 * works in time scaled by GameCanvas.iconSpacing, and the frame step in update reads body and
 * frames, which attachView supplies.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * AI opponent that matches the player's pace and executes tactical maneuvers.
 */
public final class Racer extends Mover {

	/**
	 * Gap between startTime and the player's elapsed time, set by updateOffset; it is positive
	 * when startTime is ahead, and its sign steers every mode choice.
	 */
	private long offset = 0;
	/**
	 * Row of the sprite sheet chosen by updateFrame from how far through the visible window the
	 * car is; paint also uses it to index sprites.
	 */
	private byte frameIndex = 0;
	private byte lastFrame = 0;
	/**
	 * Column painted when showEffect is on; values past the last column are drawn mirrored from
	 * sprites instead of body.
	 */
	private byte flashFrame = 0;
	public boolean showEffect = false;

	/**
	 * update moves 0 to 2 and 2 to 1 on successive ticks; only states 1 and 4 animate the sprite.
	 */
	private byte aiState = 0;

	/**
	 * Delta returned by the startPos ramp during racePhase 16 or 17, added to staminaBase.
	 */
	private int gain = 0;
	/**
	 * Car progress captured when a window opens, so the ramp is added to a fixed base.
	 */
	private int staminaBase = 0;

	/**
	 * Deadlines in System.currentTimeMillis terms that end driveMode 1, 0 and 2 respectively.
	 */
	public long jumpDeadline = 0;
	public long shakeDeadline = 0;
	/**
	 * setup puts this ten seconds ahead, so the first mode change waits that long.
	 */
	public long idleDeadline = 0;

	/**
	 * Mode 0 is filled by startBurst, 1 by startSprint and 2 by chooseDelayedMode; the default 2
	 * uses idleDeadline.
	 */
	public byte driveMode = 2;

	private int playerSpeed = 0;
	/**
	 * Value endPos moves toward while racePhase is 15.
	 */
	private int targetSpeed = 0;
	/**
	 * Drawn per rank in startBurst; times 30 it gives cooldown in milliseconds.
	 */
	private byte phaseDuration = 5;
	/**
	 * Period of the progress nudge in mode 0; cooldownEnd is the next time it fires.
	 */
	private long cooldown = 0;
	private long cooldownEnd = 0;

	private byte difficulty = 0;
	private byte tier;
	private byte rank = 0;
	/**
	 * Ceiling drawn at random per rank by clampTarget.
	 */
	private int speedCap = 0;

	/**
	 * True for a one-row sheet; updateFrame then uses defaultWeight as the row count, and paint
	 * only draws flash frames in this case.
	 */
	private boolean singleFrame = false;

	/**
	 * Row count assumed for one-row sheets.
	 */
	public static byte defaultWeight = 10;
	/**
	 * Shadows Mover's phase; 2 selects the configured mode from setConfig, and updatePhase resets
	 * it to -1 when a window ends.
	 */
	public byte phase = -1;
	/**
	 * Shadows Mover's startPos; in phase 2 it replaces the player's display speed as the speed to
	 * match.
	 */
	private int startPos;
	/**
	 * In phase 2, maxDistance above threshold opens racePhase 16, and at or below it opens 17.
	 */
	private int threshold;
	private int maxDistance;
	public Image[] frames = null;
	public Sprite[] sprites = null;

	/**
	 * Creates a new racer bound to the provided game instance.
	 */
	public Racer(RaceController game) {
		super(game);
	}

	/**
	 * Applies rank, difficulty, and tier configuration.
	 */
	public final void setStyle(byte rank, byte difficulty, byte tier) {
		// rank sets spreads, caps and roll odds in the mode choosers; tier sets the ramp step and
		// scales the burst deadline; difficulty widens that deadline's roll.
		this.rank = rank;
		this.difficulty = difficulty;
		this.tier = tier;
	}

	/**
	 * Initializes position, path state, and default deadlines.
	 */
	public final void setup(int left, int top, int startX, int startY, int endX, byte unused, byte kind, boolean active, byte aiState) {
		super.launch(left, top, startX, startY, endX, kind, active);
		this.aiState = aiState;
		// Holds the default driveMode 2 for ten seconds before update picks the first real mode.
		this.idleDeadline = System.currentTimeMillis() + 10000;
		targetSpeed = 300;
	}

	/**
	 * Binds the sprite view together with the per-frame images and sprites.
	 */
	public final void attachView(Sprite2 view, Image[] frameImages, Sprite[] frameSprites) {
		this.body = view;
		// A sheet whose frames fit in one row, such as 5 frames in 5 columns, counts as
		// single-row.
		if (this.body.frameCount / this.body.columns == 1) {
			singleFrame = true;
		}
		this.frames = frameImages;
		this.sprites = frameSprites;
	}

	/**
	 * Releases AI resources held for rendering.
	 */
	public final void release() {
		for (byte i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}

		sprites = null;
		// Once body is null, paint returns at once.
		if (body != null) {
			body.unloadImage();
			body = null;
		}

		frames = null;

	}

	/**
	 * Height of one frame, which is also how far below the window the car still animates.
	 */
	public final int getSpan() {
		return this.body.frameHeight;
	}

	/**
	 * Sets the horizontal lane position.
	 */
	public final void setLane(int left) {
		this.startX = left;
		this.body.x = this.startX;
	}

	/**
	 * Sets the vertical position.
	 */
	public final void setPosition(int top) {
		super.offsetY = top;
		this.body.y = super.offsetY;
	}

	/**
	 * A transition applies only from its allowed source state and only when its check returns
	 * true.
	 */
	private void changeState(byte state) {
		boolean changed = false;
		switch (state) {
		case 0:
			if (this.aiState == 3) {
				changed = onIdle();
			}
			break;
		case 1:
			if (this.aiState == 2) {
				changed = performAttack();
			}
			break;
		case 2:
			if (this.aiState == 0) {
				changed = canAttack();
			}
			break;
		case 3:
			if (this.aiState == 1 || this.aiState == 4) {
				changed = canRetreat();
			}
			break;
		case 4:
			if (this.aiState == 3) {
				changed = canFinish();
			}
			break;
		}
		if (changed) {
			this.aiState = state;
		}
	}

	private boolean onIdle() {
		System.currentTimeMillis();
		return true;
	}

	private static boolean canAttack() {
		return true;
	}

	private static boolean canRetreat() {
		return true;
	}

	/**
	 * Sets a random speed and places the car a random distance ahead of the player's clock.
	 */
	private boolean performAttack() {
		// For example, i = 2 sets endPos.value to 240 and the car speed to 50. Time is stored
		// multiplied by GameCanvas.iconSpacing.
		int i = Constants.randomBetween(0, 4);

		endPos.value = 200 + i * 20;

		int term = 0;
		int j = Constants.randomBetween(1, 5);
		term = 200 * j;

		// Puts the car term units ahead; e.g. elapsed 1000 and j 3 give endPos.elapsed of 1600
		// times iconSpacing.
		endPos.elapsed = this.owner.getElapsedTime() * GameCanvas.iconSpacing + term * GameCanvas.iconSpacing * 1;

		startTime = endPos.advance();
		startTime /= GameCanvas.iconSpacing;

		// Car slots are indexed by kind - 1, so kind counts from 1.
		this.owner.setCarSpeed((byte) (this.kind - 1), 30 + i * 10);

		return true;
	}

	/**
	 * Sets the clock time.
	 */
	public final void setClock(long time) {
		endPos.elapsed = time;
	}

	private static boolean canFinish() {
		return true;
	}

	/**
	 * 16 and 17 open only from 15, and 15 returns only from 16 or 17; every setup method returns
	 * true, so an allowed move always happens.
	 */
	private void changePhase(byte mode) {
		boolean change = false;
		switch (mode) {
		case 15:
			if (this.racePhase == 17 || this.racePhase == 16) {
				change = startCharge();
			}
			break;
		case 16:
			if (this.racePhase == 15) {
				change = startRun();
			}
			break;
		case 17:
			if (this.racePhase == 15) {
				change = startWait();
			}
			break;
		}
		if (change) {
			this.racePhase = mode;
		}
	}

	private boolean startCharge() {
		// The ramp restarts from zero so each window builds its delta afresh.
		super.startPos.reset();
		gain = 0;
		super.startPos.value = 0;
		super.startPos.finished = false;
		super.startPos.setState((byte) 1, (byte) 0);
		super.startPos.setState((byte) 0, (byte) 0);
		return true;
	}

	private boolean startWait() {
		recalculate();
		// maxSpeed serves as the window length in milliseconds.
		endTime = System.currentTimeMillis() + maxSpeed;
		return true;
	}

	private boolean startRun() {
		recalculate();
		endTime = System.currentTimeMillis() + maxSpeed;
		return true;
	}

	/**
	 * Both sourceLane and targetLane map a 0..300 speed to 0..2 (150 gives 1, 149 gives 0), so
	 * super.phase, the ramp step, runs 0 to 4 for speeds in that range.
	 */
	private void recalculate() {
		int temp = 0;
		int baseLane = 0;
		staminaBase = owner.getCarProgress((byte) (this.kind - 1));
		if (phase == 2) {
			baseLane = startPos;
		} else {
			baseLane = owner.getPlayerDisplaySpeed();
		}

		temp = baseLane * 100 / 300;
		byte sourceLane = (byte) (temp * 2 / 100);

		temp = speed * 100 / 300;
		byte targetLane = (byte) (temp * 2 / 100);

		switch (tier) {
		case 0:
			speedPos = 5;
			break;
		case 1:
			speedPos = 3;
			break;
		case 2:
			speedPos = 2;
			break;
		}
		super.phase = (byte) (sourceLane + targetLane);

		// A faster car slows to the match speed less a margin, else it rises to its own speed plus
		// 20; e.g. speed 250 against 200 outside phase 2 gives endPos.value 200 and score 180.
		if (speed > baseLane) {
			slowingDown = true;
			endPos.value = baseLane;

			if (phase == 2) {
				temp = baseLane - 5;
			} else {
				temp = baseLane - 20;
			}
		} else {
			slowingDown = false;
			endPos.value = speed;

			temp = speed + 20;
		}

		// score stays within 20..320.
		if (temp >= 320) {
			temp = 320;
		}
		if (temp <= 20) {
			temp = 20;
		}

		score = temp;

	}

	public final void setConfig(byte phase, int startPos, int maxDist, int threshold) {
		this.phase = phase;
		this.startPos = startPos;
		this.threshold = threshold;
		this.maxDistance = maxDist;
	}

	private void changeMode(byte mode) {
		boolean change = false;
		switch (mode) {
		case 0:
			change = startBurst();
			break;
		case 1:
			change = startSprint();
			break;
		case 2:
			change = chooseDelayedMode();
			break;
		}
		// All three choosers return true, so driveMode always becomes mode.
		if (change) {
			this.driveMode = mode;
		}
	}

	private boolean chooseDelayedMode() {
		int offsetValue = 0;
		byte gapSteps = 0;

		// One step per 500 of gap; e.g. offset 2600 gives 5 steps and a wait drawn from
		// randomBetween(0, 10) seconds, while gaps below -1000 use 10.
		if (offset < -1000) {
			gapSteps = 10;
		} else {
			gapSteps = (byte) Math.abs(offset / 500);
		}

		offsetValue = gapSteps + 5;

		offsetValue = Constants.randomBetween(0, offsetValue) * 1000;

		this.idleDeadline = System.currentTimeMillis() + offsetValue;

		// Keep the current speed unless a rank-dependent roll picks a fixed one
		targetSpeed = speed;

		// Ranks 0, 1 and 2 need a roll of at least 85, 90 and 95 to override; the second roll then
		// favours 200 for rank 0 and 400 for rank 2.
		if (rank == 0)
			offsetValue = 85;
		else if (rank == 1)
			offsetValue = 90;
		else if (rank == 2)
			offsetValue = 95;

		if (Constants.randomBetween(0, 100) >= offsetValue) {
			if (rank == 0)
				offsetValue = 25;
			else if (rank == 1)
				offsetValue = 50;
			else if (rank == 2)
				offsetValue = 75;

			if (Constants.randomBetween(0, 100) >= offsetValue) {
				targetSpeed = 200;
			} else {
				targetSpeed = 400;
			}
		}

		return true;
	}

	private boolean startBurst() {

		byte offsetValue = 0;
		int offsetValue2 = 0;
		int tempRand = 0;
		// A gap below -20 adds a boost over playerSpeed, e.g. offset -300 gives a boost of 30..40. Gaps
		// past -800 give a flat 300, and a tier-dependent roll can force 200.
		if (offset < -20) {
			if (offset < -800) {
				offsetValue2 = 300;
			} else {
				offsetValue2 = (int) Math.abs(offset / 10);
				offsetValue = 100;
				if (tier == 0)
					offsetValue = 90;
				else if (tier == 1)
					offsetValue = 80;
				else if (tier == 2)
					offsetValue = 70;

				// Tier 0 needs a roll of at least 90 to force 200, tier 2 only 70.
				if (Constants.randomBetween(0, 100) >= offsetValue) {
					offsetValue2 = 200;
				}
			}

			tempRand = Constants.randomBetween(offsetValue2, offsetValue2 + 10);

			// Each 500 of gap widens the later deadline roll by one.
			offsetValue = (byte) (Math.abs(offset) / 500);
			targetSpeed = playerSpeed + tempRand;

		} else {
			// Near or ahead of the player the target is 280 plus a rank-scaled spread, then
			// capped.
			byte spread = 0;
			if (rank == 0)
				spread = 5;
			else if (rank == 1)
				spread = 10;
			else if (rank == 2)
				spread = 20;

			tempRand = Constants.randomBetween(0, spread);
			targetSpeed = 280 + tempRand;

			clampTarget();

			offsetValue = 1;
		}

		tempRand = Constants.randomBetween(0, 1);

		// Higher rank gives a shorter cooldown; e.g. rank 1 with a roll of 4 gives 120 ms.
		if (rank == 2) {
			phaseDuration = (byte) Constants.randomBetween(0, 2);
		} else if (rank == 1) {
			phaseDuration = (byte) Constants.randomBetween(3, 6);
		} else {
			phaseDuration = (byte) Constants.randomBetween(7, 10);
		}

		cooldown = phaseDuration * 30;
		cooldownEnd = System.currentTimeMillis() + cooldown;

		tempRand = Constants.randomBetween(0, offsetValue + difficulty);

		// Scaled by tier in seconds, so tier 0 sets shakeDeadline to now and the mode can change
		// on the next tick.
		tempRand *= (1000 * tier);

		this.shakeDeadline = System.currentTimeMillis() + tempRand;

		return true;
	}

	private boolean startSprint() {
		byte offsetValue = 0;
		int offsetValue2 = 0;
		int tempRand = 0;
		// Below -20 the bonus comes from the gap: offset -200 gives a roll of 10..15, and gaps
		// past -300 use 400.
		if (offset < -20) {
			if (offset < -300) {
				offsetValue2 = 400;
			} else {
				offsetValue2 = (int) Math.abs(offset / 20);
			}

			tempRand = Constants.randomBetween(offsetValue2, offsetValue2 + 5);

			offsetValue2 = playerSpeed + Constants.randomBetween(-10, 10);

			// Each rank has a floor on the base speed while playerSpeed is below it.
			if (rank == 0) {
				if (playerSpeed < 200) {
					offsetValue2 = Constants.randomBetween(200, 220);
				}
			} else if (rank == 1) {
				if (playerSpeed < 250) {
					offsetValue2 = Constants.randomBetween(250, 280);
				}
			} else if (rank == 2) {
				if (playerSpeed < 280) {
					offsetValue2 = Constants.randomBetween(280, 320);
				}
			}

			targetSpeed = offsetValue2 + tempRand;

			offsetValue = 100;
			if (rank == 0)
				offsetValue = 95;
			else if (rank == 1)
				offsetValue = 90;
			else if (rank == 2)
				offsetValue = 85;

			// A rank roll can replace the result with 400; rank 2 needs only 85.
			if (Constants.randomBetween(0, 100) >= offsetValue) {
				targetSpeed = 400;
			}

			offsetValue = 1;
		} else {
			// An offset from -19 to 500 lowers targetSpeed by a roll starting at offset/50, e.g.
			// offset 250 at rank 2 by 5 to 7; exactly -20 or above 500 takes the fixed rank speed.
			if (offset > -20 && offset <= Math.abs(500)) {
				offsetValue2 = (int) Math.abs(offset / 50);
				byte spread = 0;
				if (rank == 2)
					spread = 2;
				else if (rank == 1)
					spread = 4;
				else
					spread = 6;

				tempRand = Constants.randomBetween(offsetValue2, offsetValue2 + spread);

				targetSpeed -= tempRand;
			} else if (rank == 2) {
				targetSpeed = 300;
			} else if (rank == 1) {
				targetSpeed = 290;
			} else {
				targetSpeed = 280;
			}

			offsetValue = (byte) (Math.abs(offset) / 500);
			clampTarget();
		}

		// Cooldown is 30 to 180 ms in steps of 30.
		tempRand = 30 * (byte) Constants.randomBetween(1, 6);
		cooldown = tempRand;
		cooldownEnd = System.currentTimeMillis() + cooldown;

		tempRand = Constants.randomBetween(0, offsetValue + 3) * 1000;

		this.jumpDeadline = System.currentTimeMillis() + tempRand;

		return true;
	}

	/**
	 * Only lowers targetSpeed; a target under the drawn cap stays as it is.
	 */
	private void clampTarget() {
		int tempRand = 0;
		if (rank == 2) {
			tempRand = Constants.randomBetween(0, 1);
			if (tempRand == 0) {
				speedCap = 295;
			} else {
				speedCap = 320;
			}
		} else if (rank == 1) {
			tempRand = Constants.randomBetween(0, 2);
			if (tempRand == 0) {
				speedCap = 285;
			} else if (tempRand == 1) {
				speedCap = 295;
			} else {
				speedCap = 305;
			}
		} else {
			tempRand = Constants.randomBetween(0, 4);
			if (tempRand == 0) {
				speedCap = 260;
			} else if (tempRand == 1) {
				speedCap = 270;
			} else if (tempRand == 2) {
				speedCap = 280;
			} else if (tempRand == 3) {
				speedCap = 290;
			} else {
				speedCap = 300;
			}
		}

		if (targetSpeed >= speedCap) {
			targetSpeed = speedCap;
		}
	}

	/**
	 * Updates AI state based on the player's clock.
	 */
	public final void updateOffset() {
		long elapsed = this.owner.getElapsedTime();
		// Distance to the player, taking the wrap-around of the looped track into account
		if (this.startTime % RaceController.initialLimit >= 0 && this.startTime % RaceController.initialLimit <= RoadRenderer.segLenB && elapsed % RaceController.initialLimit > RaceController.initialLimit - RoadRenderer.segLenB && elapsed % RaceController.initialLimit < RaceController.initialLimit) {
			this.offset = RaceController.initialLimit - elapsed % RaceController.initialLimit + this.startTime % RaceController.initialLimit;
		} else if (elapsed % RaceController.initialLimit >= 0 && elapsed % RaceController.initialLimit <= RoadRenderer.segLenB && this.startTime % RaceController.initialLimit > RaceController.initialLimit - RoadRenderer.segLenB && this.startTime % RaceController.initialLimit < RaceController.initialLimit) {
			this.offset = -(RaceController.initialLimit - this.startTime % RaceController.initialLimit + elapsed % RaceController.initialLimit);
		} else if (this.startTime % RaceController.initialLimit >= 0 && this.startTime % RaceController.initialLimit <= RaceController.initialLimit - RoadRenderer.segLenB && elapsed % RaceController.initialLimit < RaceController.initialLimit) {
			this.offset = this.startTime - elapsed;
		} else if (elapsed % RaceController.initialLimit >= 0 && elapsed % RaceController.initialLimit <= RaceController.initialLimit - RoadRenderer.segLenB && this.startTime % RaceController.initialLimit < RaceController.initialLimit) {
			this.offset = this.startTime - elapsed;
		} else {
			this.offset = this.startTime % RaceController.initialLimit - elapsed % RaceController.initialLimit;
		}
		update();
	}

	private void update() {
		playerSpeed = owner.getPlayerSpeed();

		// Progress is pulled back toward 0..70 only outside a window.
		if (this.racePhase != 17 && this.racePhase != 16) {
			adjustStamina();
		}

		updatePhase();

		switch (aiState) {
		case 0:
			changeState((byte) 2);
			break;
		case 1:
		case 4:
			// Animates only while the gap, taken modulo the lap, lies from minus one frame height
			// up to segLenB.
			if (offset % RaceController.initialLimit < RoadRenderer.segLenB && offset % RaceController.initialLimit >= -body.frameHeight) {
				updateFrame();
			}
			break;
		case 2:
			changeState((byte) 1);
			break;
		}

		// When the current mode's deadline passes, a roll above 7 picks the less usual option, and
		// the sign of offset swaps which option that is; e.g. from mode 2 with positive offset,
		// most rolls choose mode 1.
		if (this.driveMode == 2 && System.currentTimeMillis() > this.idleDeadline) {
			int tempRand = 0;
			tempRand = Constants.randomBetween(0, 10);
			if (offset > 0) {
				if (tempRand > 7) {
					changeMode((byte) 0);
				} else {
					changeMode((byte) 1);
				}
			} else {
				if (tempRand <= 7) {
					changeMode((byte) 0);
				} else {
					changeMode((byte) 1);
				}
			}
		} else if (this.driveMode == 0 && System.currentTimeMillis() > this.shakeDeadline) {
			int tempRand = 0;
			tempRand = Constants.randomBetween(0, 10);
			if (offset > 0) {
				if (tempRand > 7) {
					changeMode((byte) 2);
				} else {
					changeMode((byte) 1);
				}
			} else {
				if (tempRand <= 7) {
					changeMode((byte) 2);
				} else {
					changeMode((byte) 1);
				}
			}
		} else if (this.driveMode == 1 && System.currentTimeMillis() > this.jumpDeadline) {
			int tempRand = 0;
			tempRand = Constants.randomBetween(0, 10);
			if (offset > 0) {
				if (tempRand > 7) {
					changeMode((byte) 0);
				} else {
					changeMode((byte) 2);
				}
			} else {
				if (tempRand <= 7) {
					changeMode((byte) 0);
				} else {
					changeMode((byte) 2);
				}
			}
		}

		if (this.racePhase == 15) {
			if (this.driveMode == 0 || this.driveMode == 1 || this.driveMode == 2) {
				// Set when a window closes, so startTime keeps the value updatePhase just produced
				// for this tick.
				if (!skipEngineUpdate) {
					// Past RaceController.timeLimit the car decays toward 10 instead of chasing
					// targetSpeed.
					if (startTime > RaceController.timeLimit) {
						startTime = endPos.decayTo(10);
					} else {
						startTime = endPos.moveToward(targetSpeed);
					}
				}

				skipEngineUpdate = false;
			}

			if (driveMode == 0 && System.currentTimeMillis() >= cooldownEnd) {
				cooldownEnd = System.currentTimeMillis() + cooldown;
				// Each cooldown, progress drops when startX is past getTrackLength and rises when
				// it is more than 20 short of it.
				if (startX > owner.getTrackLength()) {
					owner.addCarProgress((byte) (kind - 1), -1);
				} else if (startX < owner.getTrackLength() - 20) {
					owner.addCarProgress((byte) (kind - 1), 1);
				}
			}
		}

		// endPos works in iconSpacing-scaled time, so the result is scaled back.
		startTime /= GameCanvas.iconSpacing;
		speed = endPos.value;
	}

	/**
	 * Steps progress by one per call, so a value of 75 takes five ticks to reach 70.
	 */
	private void adjustStamina() {
		if (owner.getCarProgress((byte) (kind - 1)) > 70) {
			owner.addCarProgress((byte) (kind - 1), -1);
		} else if (owner.getCarProgress((byte) (kind - 1)) < 0) {
			owner.addCarProgress((byte) (kind - 1), 1);
		}
	}

	private void updateFrame() {
		// Percent of the visible window covered, e.g. offset 250 with segLenB 500 gives 50; 100 is
		// held at 99 so the row stays below the row count.
		byte temp = (byte) (offset % RaceController.initialLimit * 100 / RoadRenderer.segLenB);

		if (temp == 100) {
			temp = 99;
		}

		byte index = (byte) (this.body.frameCount / this.body.columns);

		if (this.singleFrame) {
			index = defaultWeight;
		}

		// E.g. 50 percent of a 10-row sheet gives row 5; negative gaps give row 0.
		this.frameIndex = (byte) (temp * index / 100);

		if (frameIndex <= 0) {
			frameIndex = 0;
		}

		// A row without an image keeps the previous one.
		if (frames[frameIndex] != null) {
			this.body.setImage(frames[frameIndex], this.body.frameCount, this.body.columns);
		}

		if (lastFrame != frameIndex) {
			lastFrame = frameIndex;
		}

		byte lastColumn = (byte) (this.body.columns - 1);

		// With no slope the last column is shown.
		flashFrame = lastColumn;

		byte result = 0;

		if (temp < 99) {
			// Shift the frame according to the lateral lane offset
			result = (byte) (RoadRenderer.getSlopeOffset() * 100 / RoadRenderer.maxSlope);
			if (result != 0) {
				// With 5 columns (lastColumn 4), result 50 gives subIndex 1 and flashFrame 6,
				// which is past the sheet and drawn from sprites in paint. Result -50 gives
				// subIndex -2 and flashFrame 2.
				byte subIndex = (byte) (lastColumn * (result - 1) / 100);
				if (result < 0) {
					flashFrame = (byte) (lastColumn - (Math.abs(subIndex)));
				} else {
					flashFrame = (byte) (subIndex + (lastColumn + 1));
				}
			}
		}

	}

	private void updatePhase() {
		// Opens 17 on lastRoad 1 or, in phase 2, when maxDistance is within threshold; opens 16 on
		// lastRoad 0 outside phase 2, or in phase 2 when maxDistance exceeds threshold and
		// lastRoad is not 1.
		if (lastRoad != 1 && (phase != 2 || maxDistance > threshold)) {
			if (lastRoad != 0 && (phase != 2 || maxDistance <= threshold)) {

			} else {
				changePhase((byte) 16);
			}
		} else {
			changePhase((byte) 17);
		}
		if (this.racePhase == 17 || this.racePhase == 16) {
			if (this.racePhase == 17) {
				// 17 ramps backward and 16 forward by super.phase; in phase 2 the speed is set
				// only while progress is above 0 for 17 or below 70 for 16.
				gain = super.startPos.backward(super.phase, (byte) 0);
				if (phase != 2) {
					owner.setCarSpeed((byte) (this.kind - 1), staminaBase + gain);
				} else {
					if (owner.getCarProgress((byte) (kind - 1)) > 0) {
						owner.setCarSpeed((byte) (this.kind - 1), staminaBase + gain);
					}
				}
			} else if (this.racePhase == 16) {
				gain = super.startPos.forward(super.phase, (byte) 0);
				if (phase != 2 || owner.getCarProgress((byte) (kind - 1)) < 70) {
					owner.setCarSpeed((byte) (this.kind - 1), staminaBase + gain);
				}
			}
			// endPos heads toward the score set by recalculate.
			if (slowingDown) {
				startTime = endPos.decayTo(score);
			} else {
				startTime = endPos.increaseTo(score);
			}

			// Closing the window returns to 15, clears the configured phase and skips the next
			// engine step.
			if (System.currentTimeMillis() > endTime) {
				changePhase((byte) 15);
				phase = -1;
				skipEngineUpdate = true;
			}
		}
	}

	/**
	 * Sets AI target speed.
	 */
	public final void setSpeed(int speed) {
		// Seeds the startPos ramp, not targetSpeed.
		super.startPos.setStartValue(speed);
	}

	/**
	 * Paints the racer and a colored marker depending on its gap to the player's clock.
	 */
	public final void paint(Graphics graphics) {
		if (this.body == null) {
			return;
		}

		// Flash frames past the sheet are mirrored back into sprites for the current row, e.g. 5
		// columns and flashFrame 6 give frame 2.
		if (showEffect && singleFrame) {
			if (flashFrame <= body.columns - 1) {
				body.setFrame(flashFrame);
				body.paint(graphics, startX, offsetY - body.frameHeight);
			} else {
				try {
					byte frameIndex = (byte) (this.body.columns - (this.flashFrame - body.columns) - 2);

					sprites[this.frameIndex].setFrame(frameIndex);
					this.sprites[this.frameIndex].setRefPixelPosition(startX + this.body.frameWidth, offsetY - this.body.frameHeight);
					this.sprites[this.frameIndex].paint(graphics);
				} catch (Exception e) {
					// Drawing errors are printed and painting goes on.
					System.out.println("F: " + this.frameIndex);
					System.out.println("FL: " + this.flashFrame);

					e.printStackTrace();

				}
			}
		}

		// While the owner's speed is 0, a marker shows the gap between the player's clock and
		// startTime: 5 to 10 red, 11 to 15 yellow, 16 to 20 green, none otherwise.
		if (owner.getSpeed() == 0) {
			if (owner.getElapsedTime() - startTime >= 5 && owner.getElapsedTime() - startTime <= 10) {
				ItemGroup.drawHighlight(graphics, startX + (this.body.frameWidth >> 1), GameCanvas.screenHeight - owner.getGaugeValue() - 2, 0xFF2222);
			} else if (owner.getElapsedTime() - startTime >= 11 && owner.getElapsedTime() - startTime <= 15) {
				ItemGroup.drawHighlight(graphics, startX + (this.body.frameWidth >> 1), GameCanvas.screenHeight - owner.getGaugeValue() - 2, 0xFFFF22);
			} else if (owner.getElapsedTime() - startTime >= 16 && owner.getElapsedTime() - startTime <= 20) {
				ItemGroup.drawHighlight(graphics, startX + (this.body.frameWidth >> 1), GameCanvas.screenHeight - owner.getGaugeValue() - 2, 0x22FF22);
			}

		}
	}
}
