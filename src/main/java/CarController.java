/*
 * Controls the player's car: key events set direction flags, and each update call runs three
 * guarded state machines over them, then copies endPoint.value into state. animState moves the car
 * sideways through startPoint's stepLeft and stepRight. mainState picks the body frame, shown on
 * the straight sprite or its mirrored copy sprite2. maxMode, read through getStatus, runs the
 * timed states 16, 17, 19, 20 and 21 and the return to 15. Apart from the start values set in the
 * fields and setup, each state changes only through a change method that checks the current state
 * and stores the new one only when its helper returns true. paint and the effect code use the
 * sprites made in setup and bindSprite, so both must run before update or paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

@SuppressWarnings("all")
public final class CarController extends Actor {
  /**
   * Sideways-motion state, changed only through changeAnimState. Its values are 0, 1, 2 and 5 to
   * 12, the cases that method accepts.
   */
  public byte animState = 0;
  /**
   * 13 or 14, switched by changeSide. updateEngine asks for 14 whenever left is more than 75 from
   * startX, and for 13 otherwise.
   */
  public byte facing = 13;
  private byte moveDir = 0;
  private int steer = 0;
  /**
   * steer from the previous update. updateFrames compares it with the new steer to see which way
   * the input was leaning when it returns to 0.
   */
  private int lastSteer = -30;
  /**
   * -1 means no slot. prepareRun prices a set slot through owner.costOf and then resets this to
   * -1.
   */
  public byte pendingSlot = -1;
  /**
   * Image paths passed to Sprite2 in setup for the skid, start and crash effects.
   */
  private String skidPath = "/humoderrape";
  private String pullPath = "/humoarranque";
  private String crashPath = "/choque";
  private Sprite2 crashEffect = null;
  private Sprite2 skidEffect = null;
  private Sprite2 startEffect = null;
  /**
   * Mirrored Sprite over skidEffect's image, drawn instead of skidEffect while mainState is 5.
   */
  private Sprite skidSprite = null;
  /**
   * Mirrored copy of the car image, drawn whenever currentFrame is above frameCount.
   */
  public Sprite sprite2 = null;
  /**
   * frameStart holds startTime as it was when update began. updatePhysics adds the change to
   * accumulator and resets it to 0 once it reaches 100.
   */
  private long frameStart = 0;
  private long elapsed = 0;
  private long accumulator = 0;
  /**
   * Counted up to 3 in modes 19 and 20, once every fourth update; beginReset sets it back to 0.
   */
  private byte strikes = 0;
  public byte turn = 0;
  /**
   * True while the left or right key is down. Each one blocks a press of the opposite key, and
   * updateRun copies them into finished and active when a run times out.
   */
  public boolean backHeld = false;
  public boolean forwardHeld = false;
  /**
   * mainState starts at -1, a value no guard lists, so the first updateFrames call applies
   * nextState 0 through updateIdle. A refused request stays in nextState and is tried again on
   * each later update.
   */
  private byte mainState = -1;
  private byte nextState = 0;
  /**
   * Both delays are milliseconds added to System.currentTimeMillis(): moveDelay paces body-frame
   * steps, and frameDelay paces skid-effect frames.
   */
  private int moveDelay = 70;
  private int frameDelay = 80;
  public long nextMoveTime = 0;
  public long nextFrameTime = 0;
  /**
   * Row 0 holds body frames 0 to 3, drawn on sprite; row 1 holds 5 to 8, drawn on the mirrored
   * sprite2. Frame 4, equal to frameCount, is the centred pose, so a currentFrame below, equal to
   * or above 4 gives one lean, centre or the other lean.
   */
  public static final byte[][] frames = {
      { 0, 1, 2, 3 }, { 5, 6, 7, 8 }
  };
  /**
   * Equals 4. It is used both as the length of a frame row and as the centred frame number.
   */
  public final byte frameCount = (byte) frames[0].length;
  /**
   * Position inside the current row of frames, kept within 0 to frameCount - 1 by the animation
   * methods.
   */
  private byte frameIndex = 0;
  private byte currentFrame = 0;
  public static byte speedCap = 15;
  /**
   * startPending arms beginEffect. effectActive stays true for effectDuration ms while the start
   * effect plays, and effectEnd is when that ends.
   */
  private boolean startPending = false;
  private boolean effectActive = false;
  private int effectDuration = 1000;
  public long effectEnd = 0;
  /**
   * Length in milliseconds of modes 19 and 20 before they time out into 21.
   */
  private int stunDuration = 3000;

  public CarController(RaceGame owner) {
    super(owner);
    paused = false;
  }

  /**
   * Passes speed and limit on to Actor.setup, clears mode (the crash-effect counter), and sets
   * maxMode to 15, the normal state that changeStatus returns to. It then loads the three effect
   * images.
   */
  public final void setup(int x, int y, int frameW, int frameH, int speed, byte side, byte limit) {
    super.setup(x, y, frameW, frameH, speed, limit, false);
    super.mode = 0;
    super.maxMode = 15;
    crashEffect = new Sprite2(crashPath, 3, 3);
    skidEffect = new Sprite2(skidPath, 5, 5);
    skidSprite = new Sprite(skidEffect.image, skidEffect.frameWidth, skidEffect.frameHeight);
    // Five sequence entries, so setFrame(i) on skidSprite shows image frame i. Transform 2 is
    // Sprite.TRANS_MIRROR, which flips the frames left to right.
    int[] frameSeq = { 0, 1, 2, 3, 4 };
    skidSprite.setFrameSequence(frameSeq);
    skidSprite.setTransform(2);
    startEffect = new Sprite2(pullPath, 7, 7);
  }

  /**
   * Starts the body on the centred frame (frameCount) and keeps currentFrame in step with it.
   * sprite2 shares sprite's image, with the same five-entry sequence and the mirror transform.
   */
  public final void bindSprite(Sprite2 carSprite) {
    sprite = carSprite;
    byte frameIndex = frameCount;
    sprite.setFrame(frameIndex);
    currentFrame = frameIndex;
    sprite2 = new Sprite(sprite.image, sprite.frameWidth, sprite.frameHeight);
    int[] frameSeq = { 0, 1, 2, 3, 4 };
    sprite2.setFrameSequence(frameSeq);
    sprite2.setTransform(2);
  }

  /**
   * sprite2 and skidSprite use the images of sprite and skidEffect, so they are only dropped here
   * and not unloaded. Once sprite is null, paint returns at once.
   */
  public final void release() {
    if (sprite2 != null) {
      sprite2 = null;
    }
    if (sprite != null) {
      sprite.unloadImage();
      sprite = null;
    }
    if (skidEffect != null) {
      skidEffect.unloadImage();
      skidEffect = null;
    }
    skidSprite = null;
    if (startEffect != null) {
      startEffect.unloadImage();
      startEffect = null;
    }
    if (crashEffect != null) {
      crashEffect.unloadImage();
      crashEffect = null;
    }
  }

  /**
   * Each case lists the mainState values it may be entered from. The helper sets up timers or
   * frame indexes, and mainState is written only if the helper returns true. For example, 5
   * (launch) is reachable only from 1, and 6 (brake) only from 2.
   */
  private void changeMainState(byte nextState) {
    boolean ok = false;
    switch (nextState) {
      case 0:
        ok = updateIdle();
        break;
      case 1:
        // Rise is refused while already rising or while in 5, 6 or 7, so a held key does not
        // restart the animation every frame.
        if (mainState != 6 && mainState != 1 && mainState != 7 && mainState != 5) {
          ok = beginRise();
        }
        break;
      case 2:
        if (mainState != 5 && mainState != 2 && mainState != 8 && mainState != 6) {
          ok = beginFall();
        }
        break;
      case 3:
        if (mainState == 1 || mainState == 5) {
          ok = beginSlideLeft();
        }
        break;
      case 4:
        if (mainState == 2 || mainState == 6) {
          ok = beginSlideRight();
        }
        break;
      case 5:
        if (mainState == 1) {
          ok = beginLaunch();
        }
        break;
      case 6:
        if (mainState == 2) {
          ok = beginBrake();
        }
        break;
      case 7:
        if (mainState == 1 || mainState == 5) {
          ok = allowSlide();
        }
        break;
      case 8:
        if (mainState == 2 || mainState == 6) {
          ok = allowHold();
        }
        break;
    }
    if (ok) {
      mainState = nextState;
    }
  }

  /**
   * Does nothing unless startPending was set first. It rewinds startEffect and gives it
   * effectDuration ms; updateEffect advances it and paint draws it while effectActive holds.
   */
  private void beginEffect() {
    if (startPending) {
      startEffect.setFrame((byte) 0);
      effectEnd = System.currentTimeMillis() + effectDuration;
      startPending = false;
      effectActive = true;
    }
  }

  public final int getValue() {
    return endPoint.total;
  }

  /**
   * Picks a rest frame from how far left is from startX. More than 30 below gives frames[1][0] =
   * 5, the first mirrored frame; more than 30 above gives frames[0][3] = 3; anything else gives
   * the centre 4. Example: with startX 100, left 65 gives 5.
   */
  private byte computeFrame() {
    byte idx = frameCount;
    if (left > super.startX + 30 || left < super.startX - 30) {
      if (left < super.startX - 30) {
        idx = frames[1][0];
      } else if (left > super.startX + 30) {
        idx = frames[0][frames[0].length - 1];
      }
    } else {
      idx = frameCount;
    }
    currentFrame = idx;
    return idx;
  }

  /**
   * Frames up to frameCount go to sprite. Mirrored frames are turned into sprite2 sequence indexes
   * reversed: frame 5 gives 3 - 0 = 3, and frame 8 gives 3 - 3 = 0, matching stepBackward's
   * frameCount - 1 - frameIndex.
   */
  private boolean updateIdle() {
    byte frame = computeFrame();
    if (frame <= frameCount) {
      sprite.setFrame(frame);
    } else {
      int seqIndex = (frameCount - 1) - (currentFrame - (frameCount + 1));
      sprite2.setFrame(seqIndex);
    }
    return true;
  }

  private static boolean allowSlide() {
    return true;
  }

  private static boolean allowHold() {
    return true;
  }

  /**
   * Accepted only while super.state is above 0. It sets frameIndex from the current pose: centre
   * gives 0, a straight frame keeps its own number, and a mirrored frame gives currentFrame - 5
   * (frame 7 gives 2). It then schedules the first step moveDelay ms ahead.
   */
  private boolean beginRise() {
    if (super.state > 0) {
      if (currentFrame == frameCount) {
        frameIndex = 0;
      } else if (currentFrame < frameCount) {
        frameIndex = currentFrame;
      } else {
        frameIndex = (byte) (currentFrame - (frameCount + 1));
      }
      nextMoveTime = System.currentTimeMillis() + moveDelay;
      return true;
    }
    return false;
  }

  /**
   * Same as beginRise, except that from the centre frame it starts at index frameCount - 1 = 3,
   * the end that animateBackward counts down from.
   */
  private boolean beginFall() {
    if (super.state > 0) {
      if (currentFrame == frameCount) {
        frameIndex = (byte) (frameCount - 1);
      } else if (currentFrame < frameCount) {
        frameIndex = currentFrame;
      } else {
        frameIndex = (byte) (currentFrame - (frameCount + 1));
      }
      nextMoveTime = System.currentTimeMillis() + moveDelay;
      return true;
    }
    return false;
  }

  /**
   * Both settle states step at half of moveDelay, so the body returns to centre faster than it
   * leans.
   */
  private boolean beginSlideLeft() {
    nextMoveTime = System.currentTimeMillis() + (moveDelay >> 1);
    return true;
  }

  private boolean beginSlideRight() {
    nextMoveTime = System.currentTimeMillis() + (moveDelay >> 1);
    return true;
  }

  /**
   * Brake (mainState 6) plays skidEffect, and launch (mainState 5) plays the mirrored skidSprite.
   * Each rewinds its strip and arms the frameDelay timer that updateSkid checks.
   */
  private boolean beginBrake() {
    nextFrameTime = System.currentTimeMillis() + frameDelay;
    skidEffect.setFrame((byte) 0);
    return true;
  }

  private boolean beginLaunch() {
    nextFrameTime = System.currentTimeMillis() + frameDelay;
    skidSprite.setFrame(0);
    return true;
  }

  /**
   * The gameAction values are MIDP Canvas UP 1, LEFT 2, RIGHT 5 and DOWN 6, and the keyCodes are
   * KEY_NUM2, 4, 6 and 8. Up sets paused, and starts the start effect when state is 0. Down sets
   * visible and clears paused unless maxMode is 19, 20 or 21.
   */
  public final void onKeyPress(int gameAction, int keyCode) {
    if (gameAction == 1 || keyCode == 50) {
      paused = true;
      if (super.state == 0) {
        startPending = true;
        beginEffect();
      }
      return;
    }
    if (gameAction == 6 || keyCode == 56) {
      if (super.maxMode == 20 || super.maxMode == 19 || super.maxMode == 21) {
        return;
      }
      visible = true;
      paused = false;
      return;
    }
    // Left is ignored while right is held or during modes 19 to 21. Otherwise it sets finished and
    // backHeld, clears active, and resets startPoint's direction 0 so stepping starts again.
    if (gameAction == 2 || keyCode == 52) {
      if (forwardHeld) {
        return;
      }
      if (super.maxMode == 20 || super.maxMode == 19 || super.maxMode == 21) {
        return;
      }
      finished = true;
      super.active = false;
      backHeld = true;
      startPoint.configure((byte) 0, (byte) 0);
      startPoint.reached = false;
      return;
    }
    // Mirror of the left branch: sets active and forwardHeld, clears finished, and resets
    // direction 1.
    if (gameAction == 5 || keyCode == 54) {
      if (backHeld) {
        return;
      }
      if (super.maxMode == 20 || super.maxMode == 19 || super.maxMode == 21) {
        return;
      }
      finished = false;
      super.active = true;
      forwardHeld = true;
      startPoint.configure((byte) 1, (byte) 0);
      startPoint.reached = false;
    }
  }

  /**
   * Releasing down undoes its press and can start the start effect. Releasing left or right
   * (outside modes 19 to 21) asks mainState to settle unless it is still rising or falling that
   * way. It then asks animState for 8 or 7, which is accepted only from 1 or 2. The held flag is
   * cleared in every mode.
   */
  public final void onKeyRelease(int gameAction, int keyCode) {
    if (gameAction == 6 || keyCode == 56) {
      visible = false;
      paused = true;
      if (super.state == 0) {
        startPending = true;
        beginEffect();
      }
      return;
    }
    if (gameAction == 2 || keyCode == 52) {
      if (super.maxMode != 20 && super.maxMode != 19 && super.maxMode != 21) {
        startPoint.configure((byte) 0, (byte) 1);
        finished = false;
        if (mainState != 1) {
          nextState = 4;
        }
        changeAnimState((byte) 8);
      }
      backHeld = false;
      return;
    }
    if (gameAction == 5 || keyCode == 54) {
      if (super.maxMode != 20 && super.maxMode != 19 && super.maxMode != 21) {
        startPoint.configure((byte) 1, (byte) 1);
        super.active = false;
        if (mainState != 2) {
          nextState = 3;
        }
        changeAnimState((byte) 7);
      }
      forwardHeld = false;
    }
  }

  /**
   * Entry helper for animState 0: clears both startPoint directions, reached and count, and sets
   * paused.
   */
  private boolean resetAll() {
    startPoint.configure((byte) 1, (byte) 0);
    startPoint.configure((byte) 0, (byte) 0);
    startPoint.reached = false;
    startPoint.count = 0;
    paused = true;
    return true;
  }

  /**
   * Entry helpers for animStates 1 and 2: they clear only startPoint.count and set paused.
   */
  private boolean resetAnim() {
    startPoint.count = 0;
    paused = true;
    return true;
  }

  private boolean resetTurn() {
    startPoint.count = 0;
    paused = true;
    return true;
  }

  /**
   * Helpers that always return true, used for transitions that need only the guard and no setup.
   */
  private static boolean allowStrike() {
    return true;
  }

  private static boolean allowCrash() {
    return true;
  }

  private static boolean allowSpin() {
    return true;
  }

  /**
   * Entry helpers for animStates 10 and 11: both clear both startPoint directions and reached
   * before the two-step drifting in updateSteering.
   */
  private boolean beginDrift() {
    startPoint.configure((byte) 1, (byte) 0);
    startPoint.configure((byte) 0, (byte) 0);
    startPoint.reached = false;
    return true;
  }

  private boolean beginCounter() {
    startPoint.configure((byte) 1, (byte) 0);
    startPoint.configure((byte) 0, (byte) 0);
    startPoint.reached = false;
    return true;
  }

  private static boolean allowWave() {
    return true;
  }

  /**
   * Entry helpers for animStates 8 and 7: only reached is cleared, so updateSteering can wait for
   * the next reached signal.
   */
  private boolean clearLeft() {
    startPoint.reached = false;
    return true;
  }

  private boolean clearRight() {
    startPoint.reached = false;
    return true;
  }

  /**
   * Same guard pattern as changeMainState. Case 0 is refused when already 0, so resetAll does not
   * run again on every idle frame. 3 and 4 have no case, so requests for them are ignored.
   */
  private void changeAnimState(byte nextState) {
    boolean ok = false;
    switch (nextState) {
      case 0:
        if (animState == 0) {
          break;
        }
        ok = resetAll();
        break;
      case 1:
        if (animState == 2 || animState == 0 || animState == 8 || animState == 7) {
          ok = resetAnim();
        }
        break;
      case 2:
        if (animState == 1 || animState == 0 || animState == 8 || animState == 7) {
          ok = resetTurn();
        }
        break;
      case 5:
        if (animState == 0 || animState == 6 || animState == 7) {
          ok = allowStrike();
        }
        break;
      case 6:
        if (animState == 0 || animState == 5 || animState == 8) {
          ok = allowCrash();
        }
        break;
      case 7:
        if (animState == 2) {
          ok = clearRight();
        }
        break;
      case 8:
        if (animState == 1) {
          ok = clearLeft();
        }
        break;
      case 9:
        if (animState == 0 || animState == 5 || animState == 2) {
          ok = allowSpin();
        }
        break;
      case 10:
        if (animState == 0 || animState == 5 || animState == 1) {
          ok = beginDrift();
        }
        break;
      case 11:
        if (animState == 0 || animState == 6 || animState == 2) {
          ok = beginCounter();
        }
        break;
      case 12:
        if (animState == 0 || animState == 6 || animState == 1) {
          ok = allowWave();
        }
        break;
    }
    if (ok) {
      animState = nextState;
    }
  }

  public final byte getStatus() {
    return super.maxMode;
  }

  /**
   * 15 is the normal state and can be re-entered from 16, 17, 18 and 21. 16, 17, 19 and 20 start
   * only from 15, 18 also needs facing 14, and 21 follows only 19 or 20.
   */
  private void changeStatus(byte nextStatus) {
    boolean ok = false;
    switch (nextStatus) {
      case 15:
        if (super.maxMode == 17 || super.maxMode == 16 || super.maxMode == 18 || super.maxMode == 21) {
          ok = beginReset();
        }
        break;
      case 16:
        if (super.maxMode == 15) {
          ok = beginStartLeft();
        }
        break;
      case 17:
        if (super.maxMode == 15) {
          ok = beginStop();
        }
        break;
      case 18:
        if (facing == 14 && super.maxMode == 15) {
          ok = allowRecover();
        }
        break;
      case 19:
        if (super.maxMode == 15) {
          ok = beginStartRight();
        }
        break;
      case 20:
        if (super.maxMode == 15) {
          ok = beginWait();
        }
        break;
      case 21:
        if (super.maxMode == 20 || super.maxMode == 19) {
          ok = beginSkid();
        }
        break;
    }
    if (ok) {
      super.maxMode = nextStatus;
    }
  }

  /**
   * Runs before maxMode is written, so a maxMode of 21 here means the car is coming out of 21, and
   * only then is startPoint.reset called. Setting mode to 0 ends the crash effect that paint shows
   * for modes 1 to 12.
   */
  private boolean beginReset() {
    super.mode = 0;
    owner.anchor = -1;
    startPoint.reached = false;
    startPoint.configure((byte) 0, (byte) 0);
    startPoint.configure((byte) 1, (byte) 0);
    startPoint.count = 0;
    if (super.maxMode == 21) {
      startPoint.reset();
    }
    strikes = 0;
    return true;
  }

  /**
   * white is always 0, so red is 400 when state is at most 100 and -100 above that. It is added to
   * limit only while steering. Example: limit 1000 with steer nonzero gives 1400 ms at state 80,
   * or 900 ms at state 150.
   */
  private boolean beginStop() {
    prepareRun();
    startPoint.configure((byte) 0, (byte) 0);
    int red = 0;
    int white = 0;
    int dur = 0;
    red = state <= 100 ? white + 400 : white - 100;
    if (steer != 0) {
      dur = limit + red;
    } else {
      dur = limit;
    }
    endTime = System.currentTimeMillis() + dur;
    return true;
  }

  /**
   * Modes 19 and 20 both last stunDuration (3000 ms) and differ only in which startPoint direction
   * is cleared before prepareRun.
   */
  private boolean beginStartRight() {
    startPoint.configure((byte) 0, (byte) 0);
    prepareRun();
    endTime = System.currentTimeMillis() + stunDuration;
    return true;
  }

  private boolean beginWait() {
    startPoint.configure((byte) 1, (byte) 0);
    prepareRun();
    endTime = System.currentTimeMillis() + stunDuration;
    return true;
  }

  /**
   * Same timing as beginStop, but clears direction 1 after prepareRun instead of direction 0.
   */
  private boolean beginStartLeft() {
    prepareRun();
    startPoint.configure((byte) 1, (byte) 0);
    int red = 0;
    int white = 0;
    int dur = 0;
    red = state <= 100 ? white + 400 : white - 100;
    if (steer != 0) {
      dur = limit + red;
    } else {
      dur = limit;
    }
    endTime = System.currentTimeMillis() + dur;
    return true;
  }

  private static boolean allowRecover() {
    return true;
  }

  /**
   * d is half the distance from left to the centred position centerX - frameWidth / 2. Within 10
   * the return speed lane is 2, otherwise 12. Example: centerX 120, frameWidth 40, left 130 gives
   * d = 15 and lane 12. moveDir follows the sign of hits, and updateRun's mode 21 steps that way
   * until the car reaches the centred position.
   */
  private boolean beginSkid() {
    animFrame = 1;
    byte d = 0;
    d = (byte) Math.abs((left - (centerX - (sprite.frameWidth / 2))) / 2);
    if (d <= 10) {
      lane = 2;
    } else {
      lane = 12;
    }
    startPoint.reached = false;
    startPoint.configure((byte) 0, (byte) 0);
    startPoint.configure((byte) 1, (byte) 0);
    if (super.hits < 0) {
      moveDir = -1;
    } else if (super.hits > 0) {
      moveDir = 1;
    } else {
      moveDir = 0;
    }
    return true;
  }

  /**
   * Resets animState, calls vibra(500), and clears the direction flags. base and vary are state
   * and the slot cost as percentages of 300. The level picks carry: 5 for levels 0 to 1, 7 for 2,
   * 8 for 3 to 4, 10 from 5 up, and 0 for negative levels.
   */
  private void prepareRun() {
    changeAnimState((byte) 0);
    Hyundai.vibra(500);
    finished = false;
    super.active = false;
    startPoint.reached = false;
    int become = 0;
    int vary = 0;
    vary = pendingSlot != -1 ? (owner.costOf(pendingSlot) * 100) / 300 : vary;
    int base = 0;
    base = (state * 100) / 300;
    int tag = 0;
    animFrame = 1;
    int carry = 0;
    byte level = owner.getLevel();
    if (level >= 0 && level < 2) {
      carry = 5;
    } else if (level == 2) {
      carry = 7;
    } else if (level >= 3 && level < 5) {
      carry = 8;
    } else if (level >= 5) {
      carry = 10;
    }
    // lane = base * (15 - carry) / 100, plus vary * 3 / 100 with a slot or 10 without one.
    // Example: state 150 at level 2 with no slot gives 50 * 8 / 100 = 4, plus 10, so 14. With a
    // slot costing 300 it gives 4 + 3 = 7.
    lane = (byte) (((((byte) ((base * (speedCap - carry)) / 100)) + (pendingSlot != -1 ? (byte) ((vary * 3) / 100) : 10))));
    int direction = 0;
    int extra = 0;
    // With a slot, crashed is set when state is above the cost: the value drops to the cost and
    // score becomes cost - 20. Otherwise state is kept and score becomes state + 20. Without a
    // slot, value becomes state - 20 and score state - 50. Example: state 150, no slot gives value
    // 130 and score 100.
    if (pendingSlot != -1) {
      int cost = owner.costOf(pendingSlot);
      if (state > cost) {
        crashed = true;
        endPoint.value = cost;
        startPoint.count = lane - 1;
        become = cost - 20;
      } else {
        crashed = false;
        endPoint.value = state;
        startPoint.count = lane - 1;
        become = state + 20;
      }
    } else {
      crashed = true;
      endPoint.value = state - 20;
      startPoint.count = lane - 1;
      become = state - 50;
    }
    // score stays within 20 to 300 and later goes to endPoint.pace or finish in updateRun.
    become = become >= 300 ? 300 : become <= 20 ? 20 : become;
    score = become;
    pendingSlot = -1;
  }

  /**
   * Only flips between 13 and 14; a request for the current side is refused, so the helpers run
   * once per change.
   */
  private void changeSide(byte nextSide) {
    boolean ok = false;
    switch (nextSide) {
      case 13:
        if (facing == 14) {
          ok = setFacingLeft();
        }
        break;
      case 14:
        if (facing == 13) {
          ok = setFacingRight();
        }
        break;
    }
    if (ok) {
      facing = nextSide;
    }
  }

  private boolean setFacingLeft() {
    startPoint.reached = false;
    turn = 0;
    return true;
  }

  /**
   * Clears paused and sets turn to -1 or 1 by which side of startX the car is past 75 on. Since
   * updateEngine asks for 14 only beyond 75, one of the two branches normally applies.
   */
  private boolean setFacingRight() {
    paused = false;
    if (left < super.startX - 75) {
      turn = -1;
    } else if (left > super.startX + 75) {
      turn = 1;
    }
    return true;
  }

  /**
   * frameStart records startTime before this update changes it. The order matters: updateInput
   * picks animState before updateSteering moves the car, and updateFrames sets nextState 0 before
   * updateRun may override it. updateRun also sets ready before updateEngine reads it. When
   * owner.state is 5, only the finish pose runs, and updatePhysics runs in both cases.
   */
  public final void update() {
    frameStart = startTime;
    if (owner.state != 5) {
      steer = TrackRenderer.getLaneOffset();
      updateInput();
      updateSteering();
      updateEffect();
      updateSkid();
      updateFrames();
      updateRun();
      updateEngine();
    } else {
      updateFinish();
    }
    updatePhysics();
  }

  /**
   * With no steer, the direction flags choose a straight move (2 or 1). With steer and no flags or
   * held keys, it drifts (5 or 6). With steer and a flag or held key, the combined states 9 to 12
   * apply, each allowed only from the states listed in changeAnimState.
   */
  private void updateInput() {
    if (steer == 0) {
      if (super.active) {
        changeAnimState((byte) 2);
      } else if (finished) {
        changeAnimState((byte) 1);
      }
    } else {
      if (steer > 0 && !super.active && !forwardHeld && !finished && !backHeld) {
        changeAnimState((byte) 5);
      }
      if (steer < 0 && !finished && !backHeld && !super.active && !forwardHeld) {
        changeAnimState((byte) 6);
      }
      if (steer > 0 && (finished || backHeld)) {
        changeAnimState((byte) 10);
      } else if (steer > 0 && (super.active || forwardHeld)) {
        changeAnimState((byte) 9);
      } else if (steer < 0 && (super.active || forwardHeld)) {
        changeAnimState((byte) 11);
      } else if (steer < 0 && (finished || backHeld)) {
        changeAnimState((byte) 12);
      }
    }
  }

  /**
   * carry uses the same level bands as prepareRun.
   */
  private void updateSteering() {
    int carry = 0;
    byte level = owner.getLevel();
    if (level >= 0 && level < 2) {
      carry = 5;
    } else if (level == 2) {
      carry = 7;
    } else if (level >= 3 && level < 5) {
      carry = 8;
    } else if (level >= 5) {
      carry = 10;
    }
    // slip uses the same formula as prepareRun without the slot term. grip is the steer size in
    // TrackRenderer.curvePerStep units. Example: state 300 at level 0 gives 100 * 10 / 100 = 10.
    byte slip = (byte) (((state * 100) / 300) * (speedCap - carry) / 100);
    byte grip = (byte) Math.abs(steer / TrackRenderer.curvePerStep);
    animFrame = 1;
    // Every branch keeps left within 95 of startX. Whenever startPoint.count reaches 0 the
    // direction setup is cleared, and the state returns to 0 when its key or steer goes away.
    switch (animState) {
      case 2:
        if (super.active && left < super.startX + 95) {
          // Straight speed is the state percentage scaled by speedCap. Example: state 200 gives 66
          // * 15 / 100 = 9.
          lane = (byte) (((state * 100) / 300) * speedCap / 100);
          left = startPoint.stepRight(lane, (byte) 1);
          if (startPoint.count == 0) {
            startPoint.configure((byte) 0, (byte) 0);
            startPoint.configure((byte) 1, (byte) 0);
          }
        } else {
          changeAnimState((byte) 0);
        }
        break;
      case 1:
        if (finished && left > super.startX - 95) {
          lane = (byte) (((state * 100) / 300) * speedCap / 100);
          left = startPoint.stepLeft(lane, (byte) 1);
          if (startPoint.count == 0) {
            startPoint.configure((byte) 0, (byte) 0);
            startPoint.configure((byte) 1, (byte) 0);
          }
        } else {
          changeAnimState((byte) 0);
        }
        break;
      // Free drift, applied only outside the run modes. The car moves only when both slip and grip
      // are above 0, so at standstill or with tiny steer it holds still.
      case 5:
        if (super.maxMode != 21 && super.maxMode != 19 && super.maxMode != 20 && super.maxMode != 17 && super.maxMode != 16) {
          lane = (byte) (slip + grip);
          if (left > super.startX - 95 && slip > 0 && grip > 0) {
            left = startPoint.stepLeft(lane, (byte) 1);
            if (startPoint.count == 0) {
              startPoint.configure((byte) 0, (byte) 0);
              startPoint.configure((byte) 1, (byte) 0);
            }
          }
          if (steer == 0) {
            changeAnimState((byte) 0);
            return;
          }
        }
        break;
      case 6:
        if (super.maxMode != 21 && super.maxMode != 19 && super.maxMode != 20 && super.maxMode != 17 && super.maxMode != 16) {
          lane = (byte) (slip + grip);
          if (left < super.startX + 95 && slip > 0 && grip > 0) {
            left = startPoint.stepRight(lane, (byte) 1);
            if (startPoint.count == 0) {
              startPoint.configure((byte) 0, (byte) 0);
              startPoint.configure((byte) 1, (byte) 0);
            }
          }
          if (steer == 0) {
            changeAnimState((byte) 0);
            return;
          }
        }
        break;
      // After the right key is released, steps with speed 0 until startPoint reports reached or
      // the bound is hit, then goes idle. Case 8 does the same for the left key.
      case 7:
        if (super.maxMode != 21 && super.maxMode != 19 && super.maxMode != 20) {
          if (left < super.startX + 95) {
            left = startPoint.stepRight(0, (byte) 1);
          } else {
            startPoint.reached = false;
            changeAnimState((byte) 0);
          }
          if (startPoint.reached) {
            startPoint.reached = false;
            changeAnimState((byte) 0);
          }
        }
        break;
      case 8:
        if (super.maxMode != 21 && super.maxMode != 19 && super.maxMode != 20) {
          if (left > super.startX - 95) {
            left = startPoint.stepLeft(0, (byte) 1);
          } else {
            startPoint.reached = false;
            changeAnimState((byte) 0);
          }
          if (startPoint.reached) {
            startPoint.reached = false;
            changeAnimState((byte) 0);
          }
        }
        break;
      // Moving one way while steering: 9 steps right at straight speed and then left by slip +
      // grip, so the two partly cancel. 11 steps right twice, 10 steps left twice, and 12 steps
      // left then right.
      case 9:
        if (state > 0) {
          lane = (byte) (((state * 100) / 300) * speedCap / 100);
          if (left < super.startX + 95) {
            left = startPoint.stepRight(lane, (byte) 1);
          }
          lane = (byte) (slip + grip);
          if (left > super.startX - 95) {
            left = startPoint.stepLeft(lane, (byte) 1);
          }
          if (steer == 0 || !super.active) {
            changeAnimState((byte) 0);
            return;
          }
        }
        break;
      case 10:
        if (state > 0) {
          lane = (byte) (((state * 100) / 300) * speedCap / 100);
          if (left > super.startX - 95) {
            left = startPoint.stepLeft(lane, (byte) 1);
          }
          lane = (byte) (slip + grip);
          if (left > super.startX - 95) {
            left = startPoint.stepLeft(lane, (byte) 1);
          }
          if (steer == 0 || !finished) {
            changeAnimState((byte) 0);
            return;
          }
        }
        break;
      case 11:
        if (state > 0) {
          lane = (byte) (((state * 100) / 300) * speedCap / 100);
          if (left < super.startX + 95) {
            left = startPoint.stepRight(lane, (byte) 1);
          }
          lane = (byte) (slip + grip);
          if (left < super.startX + 95) {
            left = startPoint.stepRight(lane, (byte) 1);
          }
          if (steer == 0 || !super.active) {
            changeAnimState((byte) 0);
            return;
          }
        }
        break;
      case 12:
        if (state > 0) {
          lane = (byte) (((state * 100) / 300) * speedCap / 100);
          if (left > super.startX - 95) {
            left = startPoint.stepLeft(lane, (byte) 1);
          }
          lane = (byte) (slip + grip);
          if (left < super.startX + 95) {
            left = startPoint.stepRight(lane, (byte) 1);
          }
          if (steer == 0 || !finished) {
            changeAnimState((byte) 0);
            return;
          }
        }
        break;
    }
  }

  /**
   * Advances the active skid strip every frameDelay ms and loops back to frameCount - 4 instead of
   * 0. For skidSprite's five-entry sequence the cycle is 0 to 4, then 1 to 4 again.
   */
  private void updateSkid() {
    if ((mainState == 5 || mainState == 6) && System.currentTimeMillis() > nextFrameTime) {
      nextFrameTime = System.currentTimeMillis() + frameDelay;
      if (mainState == 6) {
        if (skidEffect.frame < skidEffect.frameCount - 1) {
          skidEffect.setFrame((byte) (skidEffect.frame + 1));
        } else {
          skidEffect.setFrame((byte) (skidEffect.frameCount - 4));
        }
      } else if (mainState == 5) {
        if (skidSprite.getFrame() < skidSprite.getFrameSequenceLength() - 1) {
          skidSprite.setFrame((byte) (skidSprite.getFrame() + 1));
        } else {
          skidSprite.setFrame((byte) (skidSprite.getFrameSequenceLength() - 4));
        }
      }
    }
  }

  /**
   * progress is the elapsed share of effectDuration times the strip's frame count. Example: with
   * 250 ms left of 1000, 75% of a four-frame strip gives frame 3.
   */
  private void updateEffect() {
    int progress = 0;
    if (effectActive) {
      if (System.currentTimeMillis() < effectEnd) {
        progress = (int) (((100 * (effectDuration - (effectEnd - System.currentTimeMillis()))) / effectDuration) * startEffect.frameCount / 100);
        startEffect.setFrame((byte) progress);
      } else {
        effectActive = false;
      }
    }
  }

  /**
   * mainState 8: moves one frame per update, with no timer, along the straight row toward index 3,
   * then asks for idle. It only acts while on the straight side.
   */
  private void stepForward() {
    if (currentFrame < frameCount) {
      frameIndex++;
      if (frameIndex >= frameCount - 1) {
        frameIndex = (byte) (frameCount - 1);
        nextState = 0;
      }
      sprite.setFrame(frames[0][frameIndex]);
      currentFrame = frames[0][frameIndex];
    }
  }

  /**
   * mainState 7: counts down the mirrored row to index 0, then asks for idle, and draws through
   * sprite2's reversed sequence.
   */
  private void stepBackward() {
    if (currentFrame > frameCount) {
      frameIndex--;
      if (frameIndex <= 0) {
        frameIndex = 0;
        nextState = 0;
      }
      sprite2.setFrame(frameCount - 1 - frameIndex);
      currentFrame = frames[1][frameIndex];
    }
  }

  /**
   * Away from the centre band of frames 3, 4 and 5, steps one frame per update toward centre;
   * otherwise it rests on computeFrame's choice. Example: mirrored frame 8 (index 3) goes 7, 6,
   * and then index 0 snaps straight to centre 4.
   */
  private void stepIdle() {
    byte frame = 0;
    byte seqIndex = 0;
    if (currentFrame < frameCount - 1 || currentFrame > frameCount + 1) {
      boolean flag = false;
      if (currentFrame < frameCount) {
        frameIndex++;
      } else if (currentFrame > frameCount) {
        frameIndex--;
        flag = true;
      }
      if (frameIndex <= 0) {
        frameIndex = 0;
        sprite.setFrame(frameCount);
        frame = frameCount;
        currentFrame = frame;
      } else if (frameIndex >= frameCount) {
        frameIndex = (byte) (frameCount - 1);
        sprite.setFrame(frameCount);
        frame = frameCount;
        currentFrame = frame;
      } else if (flag) {
        sprite2.setFrame(frameCount - 1 - frameIndex);
        frame = frames[1][frameIndex];
        currentFrame = frame;
      } else {
        sprite.setFrame(frames[0][frameIndex]);
        frame = frames[0][frameIndex];
        currentFrame = frame;
      }
    } else {
      frame = computeFrame();
      if (frame <= frameCount) {
        sprite.setFrame(frame);
      } else {
        seqIndex = (byte) ((frameCount - 1) - (currentFrame - (frameCount + 1)));
        sprite2.setFrame(seqIndex);
      }
    }
  }

  /**
   * mainState 1, paced by moveDelay. On the straight side it runs up the row and wraps to centre
   * with frameIndex 0. From centre or the mirrored side it leans until frameIndex reaches weave,
   * and only a full lean (index 3) asks for launch. Example: weave 2 stops at frame 7, and weave 3
   * reaches frame 8 and then requests 5.
   */
  private void animateForward(int weave) {
    if (System.currentTimeMillis() > nextMoveTime) {
      if (currentFrame < frameCount) {
        frameIndex++;
        if (frameIndex >= frameCount) {
          frameIndex = 0;
          sprite.setFrame(frameCount);
          currentFrame = frameCount;
        } else {
          sprite.setFrame(frames[0][frameIndex]);
          currentFrame = frames[0][frameIndex];
        }
      } else {
        if (frameIndex < weave) {
          frameIndex++;
        } else if (frameIndex >= frameCount - 1) {
          nextState = 5;
        }
        sprite2.setFrame(frameCount - 1 - frameIndex);
        currentFrame = frames[1][frameIndex];
      }
      nextMoveTime = System.currentTimeMillis() + moveDelay;
    }
  }

  /**
   * mainState 2 mirrors animateForward: on the mirrored side it counts down and wraps to centre
   * with frameIndex 3. Otherwise it leans down to 3 - weave, and only reaching index 0 asks for
   * brake (6).
   */
  private void animateBackward(int weave) {
    if (System.currentTimeMillis() > nextMoveTime) {
      if (currentFrame > frameCount) {
        frameIndex--;
        if (frameIndex < 0) {
          frameIndex = (byte) (frameCount - 1);
          sprite.setFrame(frameCount);
          currentFrame = frameCount;
        } else {
          sprite2.setFrame(frameCount - 1 - frameIndex);
          currentFrame = frames[1][frameIndex];
        }
      } else {
        if (frameIndex > (frameCount - 1) - weave) {
          frameIndex--;
        } else if (frameIndex <= 0) {
          nextState = 6;
        }
        sprite.setFrame(frames[0][frameIndex]);
        currentFrame = frames[0][frameIndex];
      }
      nextMoveTime = System.currentTimeMillis() + moveDelay;
    }
  }

  /**
   * mainState 4 and 3 return the body to centre at half moveDelay. settleForward draws from row 0
   * on sprite, settleBackward from row 1 on sprite2, and both ask for idle once currentFrame is
   * the centre.
   */
  private void settleForward() {
    if (System.currentTimeMillis() > nextMoveTime) {
      if (currentFrame < frameCount) {
        frameIndex++;
      } else if (currentFrame > frameCount) {
        frameIndex--;
      }
      if (frameIndex <= 0) {
        frameIndex = 0;
        sprite.setFrame(frameCount);
        currentFrame = frameCount;
      } else if (frameIndex >= frameCount) {
        frameIndex = (byte) (frameCount - 1);
        sprite.setFrame(frameCount);
        currentFrame = frameCount;
      } else {
        sprite.setFrame(frames[0][frameIndex]);
        currentFrame = frames[0][frameIndex];
      }
      if (currentFrame == frameCount) {
        nextState = 0;
      }
      nextMoveTime = System.currentTimeMillis() + (moveDelay >> 1);
    }
  }

  private void settleBackward() {
    if (System.currentTimeMillis() > nextMoveTime) {
      if (currentFrame < frameCount) {
        frameIndex++;
      } else if (currentFrame > frameCount) {
        frameIndex--;
      }
      if (frameIndex <= 0) {
        frameIndex = 0;
        sprite.setFrame(frameCount);
        currentFrame = frameCount;
      } else if (frameIndex >= frameCount) {
        frameIndex = (byte) (frameCount - 1);
        sprite.setFrame(frameCount);
        currentFrame = frameCount;
      } else {
        sprite2.setFrame(frameCount - 1 - frameIndex);
        currentFrame = frames[1][frameIndex];
      }
      if (currentFrame == frameCount) {
        nextState = 0;
      }
      nextMoveTime = System.currentTimeMillis() + (moveDelay >> 1);
    }
  }

  private void updateFrames() {
    int vx = 0;
    int tier = 0;
    // vx is steer as a percentage of maxCurve, and tier scales it over 0..frameCount-1. Example:
    // steer at half of maxCurve gives vx 50, and 50 * 3 / 100 gives tier 1.
    vx = steer * 100 / TrackRenderer.maxCurve;
    tier = Math.abs(vx * (frameCount - 1) / 100);
    // A held or active direction with steps still pending asks for rise or fall; if both apply,
    // fall wins because it is written last.
    if ((super.active || forwardHeld) && startPoint.count != 0) {
      nextState = 1;
    }
    if ((finished || backHeld) && startPoint.count != 0) {
      nextState = 2;
    }
    if (mainState == 8) {
      stepForward();
    } else if (mainState == 7) {
      stepBackward();
    } else if (mainState == 0) {
      stepIdle();
    } else if (mainState == 1) {
      animateForward(tier);
    } else if (mainState == 2) {
      animateBackward(tier);
    } else if (mainState == 4) {
      settleForward();
    } else if (mainState == 3) {
      settleBackward();
    }
    // When steer has just returned to 0, a positive previous steer asks for 7 and a negative one
    // for 8. These states take the body back to centre from that lean.
    if (lastSteer != steer && steer == 0) {
      if (steer < lastSteer) {
        nextState = 7;
      } else if (steer > lastSteer) {
        nextState = 8;
      }
    }
    lastSteer = steer;
    // Only a differing request calls changeMainState. If it is refused, nextState keeps the
    // request, so it is tried again next update.
    if (nextState != mainState) {
      changeMainState(nextState);
    }
  }

  /**
   * Facing 14 (far from startX) in the normal state uses countdown or pace. Otherwise idle, hold
   * or spin is picked by visible and paused. During run modes this does nothing, because updateRun
   * sets startTime.
   */
  private void updateEngine() {
    if (left < super.startX - 75 || left > super.startX + 75) {
      changeSide((byte) 14);
    } else {
      changeSide((byte) 13);
    }
    if (facing != 14 || super.maxMode == 21 || super.maxMode == 19 || super.maxMode == 20 || super.maxMode == 17 || super.maxMode == 16) {
      if (super.maxMode != 21 && super.maxMode != 19 && super.maxMode != 20 && super.maxMode != 17 && super.maxMode != 16) {
        // ready is cleared only outside the run modes. The true value set by updateRun when a run
        // times out therefore skips exactly one call and keeps that frame's pace or finish result.
        if (!ready) {
          if (visible) {
            startTime = endPoint.idle();
          } else if (paused) {
            startTime = endPoint.hold();
          } else {
            startTime = endPoint.spin();
          }
        }
        ready = false;
      }
    } else {
      if (!ready) {
        if (visible) {
          startTime = endPoint.idle();
        } else if (steer == 0) {
          if (paused) {
            startTime = endPoint.countdown(100);
          } else {
            startTime = endPoint.pace(50);
          }
        } else {
          startTime = endPoint.countdown(260);
        }
      }
      ready = false;
    }
  }

  /**
   * hits becomes startX - left, so it is negative when the car is right of startX. The update is
   * skipped when left is exactly 0. state follows endPoint.value and never goes below 0.
   */
  private void updatePhysics() {
    if (left != 0) {
      super.hits = -1 * (left - super.startX);
    }
    startTime = startTime / GameScreen.textHeight;
    elapsed = startTime;
    accumulator += elapsed - frameStart;
    if (accumulator >= 100) {
      accumulator = 0;
    }
    state = endPoint.value;
    if (state <= 0) {
      state = 0;
    }
  }

  /**
   * Shows the centred frame (frames[0].length is 4) and takes startTime from endPoint.finish().
   */
  private void updateFinish() {
    sprite.setFrame((byte) frames[0].length);
    currentFrame = (byte) frames[0].length;
    startTime = endPoint.finish();
  }

  /**
   * lastRoad 1 or 0 starts mode 17 or 16, accepted only from 15. In any run mode, mode counts
   * updates; paint uses it for the crash frames and for blinking in mode 21.
   */
  private void updateRun() {
    if (super.lastRoad == 1) {
      changeStatus((byte) 17);
    } else if (super.lastRoad == 0) {
      changeStatus((byte) 16);
    }
    if (super.maxMode != 17 && super.maxMode != 16 && super.maxMode != 19 && super.maxMode != 20 && super.maxMode != 21) {
      return;
    }
    super.mode++;
    if (super.maxMode == 17 || super.maxMode == 19) {
      if (state > 0) {
        // The run slides the car with flag 0 at the lane speed from prepareRun, and reconfigures
        // the direction once startPoint reports reached.
        left = startPoint.stepRight(lane, (byte) 0);
        if (startPoint.reached) {
          startPoint.configure((byte) 1, (byte) 1);
        }
      }
    } else if (super.maxMode == 16 || super.maxMode == 20) {
      if (state > 0) {
        left = startPoint.stepLeft(lane, (byte) 0);
        if (startPoint.reached) {
          startPoint.configure((byte) 0, (byte) 1);
        }
      }
    }
    // Asks the body to step back to centre from whichever side it leans.
    if (currentFrame > frameCount) {
      nextState = 7;
    } else if (currentFrame < frameCount) {
      nextState = 8;
    }
    if (super.maxMode == 17 || super.maxMode == 16) {
      if (crashed) {
        startTime = endPoint.pace(score);
      } else {
        startTime = endPoint.finish(score);
      }
      // When time runs out, the held keys become the new direction flags, the held flags are
      // cleared, and ready skips the next endPoint call in updateEngine.
      if (System.currentTimeMillis() > endTime) {
        finished = backHeld;
        super.active = forwardHeld;
        forwardHeld = false;
        backHeld = false;
        changeStatus((byte) 15);
        ready = true;
      }
    } else if (super.maxMode == 19 || super.maxMode == 20) {
      // The run ends when state falls to 0 or stunDuration passes. The stop is then forced through
      // endPoint.value and the car moves into 21 to glide back to centre.
      if (super.mode % 4 == 0 && strikes < 3 && state > 0) {
        strikes++;
      }
      if (state <= 0 || System.currentTimeMillis() > endTime) {
        state = 0;
        endPoint.value = state;
        changeStatus((byte) 21);
      }
      startTime = endPoint.pace(0);
    } else if (super.maxMode == 21) {
      // Glides toward centerX - frameWidth / 2 and pins left there on arrival, zeroing hits. That
      // same update plays the start effect and returns to 15. state stays 0 throughout.
      if (moveDir == -1) {
        if (left > centerX - (sprite.frameWidth >> 1)) {
          left = startPoint.stepLeft(lane, (byte) 0);
        } else {
          left = centerX - (sprite.frameWidth >> 1);
          super.hits = 0;
        }
      } else if (moveDir == 1) {
        if (left < centerX - (sprite.frameWidth >> 1)) {
          left = startPoint.stepRight(lane, (byte) 0);
        } else {
          left = centerX - (sprite.frameWidth >> 1);
          super.hits = 0;
        }
      }
      state = 0;
      endPoint.value = state;
      startTime = endPoint.pace(0);
      nextState = 0;
      if (super.hits == 0) {
        startPending = true;
        beginEffect();
        changeStatus((byte) 15);
      }
    }
  }

  /**
   * Draws nothing until bindSprite has set sprite. The body is hidden in modes 19 and 20, and
   * blinks on even mode counts in 21.
   */
  public final void paint(Graphics g) {
    if (sprite == null) {
      return;
    }
    if (super.maxMode != 19 && super.maxMode != 20) {
      if (super.maxMode == 21) {
        if (super.mode % 2 == 0) {
          sprite.draw(g, super.startX, super.top);
        }
      } else {
        if (currentFrame <= frameCount) {
          int select = 0;
          byte offset = 0;
          // select is 1 while moving; Constants.pick turns it into the body's vertical offset.
          select = super.state > 0 ? 1 : 0;
          offset = (byte) Constants.pick(0, select);
          sprite.draw(g, super.startX, super.top + offset);
        } else if (currentFrame > frameCount) {
          int select = 0;
          byte offset = 0;
          select = super.state > 0 ? 1 : 0;
          offset = (byte) Constants.pick(0, select);
          // Under TRANS_MIRROR the default reference pixel lands on the right edge of the drawn
          // frame, so placing it at startX + frameWidth puts the mirrored body at the same startX
          // as sprite.
          sprite2.setRefPixelPosition(super.startX + sprite.frameWidth, super.top + offset);
          sprite2.paint(g);
        }
      }
    }
    // Skid marks appear only while moving and in brake or launch. Two copies are drawn 20 px
    // apart, with the first 4 px lower.
    if (super.state > 0) {
      if (mainState == 6) {
        skidEffect.draw(g, super.startX + (sprite.frameWidth >> 1) - (skidEffect.frameWidth >> 1), super.top + sprite.frameHeight - skidEffect.frameHeight + 4);
        skidEffect.draw(g, super.startX + (sprite.frameWidth >> 1) - (skidEffect.frameWidth >> 1) + 20, super.top + sprite.frameHeight - skidEffect.frameHeight);
      } else if (mainState == 5) {
        skidSprite.setRefPixelPosition(super.startX + (sprite.frameWidth >> 1) - (skidEffect.frameWidth >> 1) - 5 + skidEffect.frameWidth, super.top + sprite.frameHeight - skidEffect.frameHeight + 4);
        skidSprite.paint(g);
        skidSprite.setRefPixelPosition(super.startX + (sprite.frameWidth >> 1) - (skidEffect.frameWidth >> 1) - 20 + skidEffect.frameWidth, super.top + sprite.frameHeight - skidEffect.frameHeight);
        skidSprite.paint(g);
      }
    }
    if (effectActive) {
      startEffect.draw(g, super.startX, super.top + (sprite.frameHeight >> 1));
      startEffect.draw(g, super.startX + sprite.frameWidth - startEffect.frameWidth, super.top + (sprite.frameHeight >> 1));
    }
    // Crash frames advance every 4 mode counts: 1 to 4 show frame 0, 5 to 8 frame 1, and 9 to 12
    // frame 2. They are drawn at the left edge in 17 and the right edge in 16, half a body height
    // above top plus half the crash frame's height.
    if (super.mode >= 1 && super.mode < 13) {
      if (super.mode >= 1 && super.mode < 5) {
        crashEffect.setFrame((byte) 0);
      } else if (super.mode >= 5 && super.mode < 9) {
        crashEffect.setFrame((byte) 1);
      } else if (super.mode >= 9 && super.mode < 13) {
        crashEffect.setFrame((byte) 2);
      }
      if (super.maxMode == 17) {
        crashEffect.draw(g, super.startX, super.top - (sprite.frameHeight / 2) + (crashEffect.frameHeight / 2));
      } else if (super.maxMode == 16) {
        crashEffect.draw(g, super.startX + sprite.frameWidth - crashEffect.frameWidth, super.top - (sprite.frameHeight / 2) + (crashEffect.frameHeight / 2));
      }
    }
  }
}
