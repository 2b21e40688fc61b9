/*
 * Simulates and draws a key-controlled race car: key handlers set steering, brake and accelerate
 * flags, and each update() turns them into movement of startX, a sprite frame, an engine value and
 * a collision phase. Four state fields change through guarded switch methods whose helpers return
 * true to commit the new value: m_sideState in setDirState, animState in changeState, racePhase in
 * setPhase and m_steerState in setSteerState. Positions 0–4 are body frames and 5–8 are frames of
 * standSprite, a mirrored copy of the same image. setup and setBody must run before update, and
 * createWreckSprite before a crash roll.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * startX, lastX, lastY, speed, startPos, endPos, owner, mode, phase, racePhase and the steering
 * flags are not declared here, so they are inherited. startX is steered within about 110 of lastX,
 * and the gap between the two picks the frame (30) and the steer state (90).
 */
public final class RaceCar extends Mover {

    /**
     * Values 13–21 stay clear of the side states 0–12.
     */
    private static final byte STEER_STRAIGHT = 13;
    /**
     * updateEngine holds STEER_TURN while startX is more than 90 away from lastX and
     * STEER_STRAIGHT inside that band; in STEER_TURN the engine value is driven by moveToward and
     * decayTo instead of increase and advance.
     */
    private static final byte STEER_TURN = 14;
    /**
     * racePhase: INACTIVE is normal driving; REVERSE and FORWARD are timed knockbacks, SKID and
     * COUNT crash rolls that show the wreck sprite, and CHASE the recovery slide that leads back
     * to INACTIVE. setPhase enters a knockback or crash roll only from INACTIVE.
     */
    private static final byte RACE_PHASE_INACTIVE = 15;
    private static final byte RACE_PHASE_REVERSE = 16;
    private static final byte RACE_PHASE_FORWARD = 17;
    private static final byte RACE_PHASE_BLOCKED = 18;
    private static final byte RACE_PHASE_COUNT = 19;
    private static final byte RACE_PHASE_SKID = 20;
    private static final byte RACE_PHASE_CHASE = 21;
    /**
     * Column dirState of row 0 gives the loopPos, and the body frame, on the unmirrored side; row
     * 1 gives the loopPos on the mirrored side, whose standSprite frame is 3 − dirState. Example:
     * dirState 1 means loopPos 1 with body frame 1, or loopPos 6 with mirrored frame 2. loopPos 4,
     * between the two rows, is the centre frame.
     */
    public static final byte[][] DRIVE_STEP_TABLE = {{0, 1, 2, 3}, {5, 6, 7, 8}};
    /**
     * This is 4, which is both the centre loopPos and the centre body frame, and it bounds
     * dirState to 0–3.
     */
    public final byte DRIVE_FRAME_COUNT = (byte) DRIVE_STEP_TABLE[0].length;
    public static byte STEP_SPEEDS = 15;
    /**
     * Steering state 0–12, set through setDirState: 0 none, 1 and 2 the left and right keys on
     * flat road, 5 and 6 slope drift with no key, 8 and 7 the return after a left or right
     * release, and 9–12 a key combined with a slope.
     */
    public byte m_sideState = 0;
    public byte m_steerState = STEER_STRAIGHT;
    /**
     * Holds −1, 0 or 1, taken from the sign of lastY when CHASE starts; picks whether the recovery
     * slide moves startX through forward or backward. With 0 nothing is moved and recovery ends as
     * soon as lastY is 0.
     */
    private byte recoverySide = 0;
    /**
     * Read from RoadRenderer.getSlopeOffset() at the start of each update unless owner.state is 5;
     * its sign picks the drift direction and its size, divided by RoadRenderer.slopePerStep, the
     * extra drift step.
     */
    private int slopeOffset = 0;
    /**
     * Starts at −30 so the first update on a zero slope counts as a change up to zero and requests
     * animation state 8.
     */
    private int prevSlopeOffset = -30;
    /**
     * Index of the opponent passed to owner.getOpponentSpeed on the next collision; −1 means none,
     * and applyCollision sets it back to −1 after each hit.
     */
    public byte targetCarIndex = -1;
    private String derrapePath = "/humoderrape";
    private String arranquePath = "/humoarranque";
    private String choquePath = "/choque";
    /**
     * The hit-flash, skid-smoke and start-smoke sprites loaded in setup; release unloads their
     * images.
     */
    private Sprite2 m_choqueSprite = null;
    private Sprite2 m_derrapeSprite = null;
    private Sprite2 m_arranqueSprite = null;
    /**
     * wreckSprite is painted in COUNT and standWreckSprite, a mirrored view of the same image, in
     * SKID; both are built by createWreckSprite.
     */
    private Sprite2 wreckSprite = null;
    private Sprite standWreckSprite = null;
    /**
     * Mirrored view of the skid-smoke image, animated and painted in animation state 5.
     */
    private Sprite standBackSprite = null;
    /**
     * Mirrored view of the body image used for loopPos 5–8; it shares body's image, so release
     * only drops the reference.
     */
    public Sprite standSprite = null;
    /**
     * Holds startTime as it was when update began, the previous tick's divided engine value, so
     * updateMotion can add the change to sum.
     */
    private long prevSpeed = 0L;
    private long lastTimeElapsed = 0L;
    private long sum = 0L;
    /**
     * Wreck frame 0–3 during a crash roll; idleMove resets it to 0.
     */
    private byte frameOffset = 0;
    /**
     * Set to −1 or 1 by turnForward according to which side of lastX startX has passed, and back
     * to 0 by cancelTurn.
     */
    public byte verticalOffset = 0;
    /**
     * Whether the left or right key is held; unlike steeringLeft and steeringRight these survive
     * applyCollision, and updatePhase copies them back into the steering flags when a knockback
     * ends.
     */
    public boolean isLeftDown = false;
    public boolean isRightDown = false;
    /**
     * Current frame-walk state 0–8, or −1 before the first accepted changeState. States 3–8 need a
     * specific current state, so from −1 only 0, 1 and 2 can be entered.
     */
    private byte animState = -1;
    /**
     * Animation state requested for the changeState call at the end of updateAnimation; written by
     * key releases, the steering check, the frame walkers, the slope check and updatePhase.
     */
    private byte newLoopPos = 0;
    /**
     * Milliseconds between frame steps in walks 1 and 2; the return walks 3 and 4 and their first
     * delay use half of it, 35 ms.
     */
    private int slowTick = 70;
    /**
     * Milliseconds between skid-smoke frames in animation states 5 and 6.
     */
    private int carSpeed = 80;
    public long nextMoveTime = 0L;
    public long nextFlashTime = 0L;
    /**
     * Column 0–3 into DRIVE_STEP_TABLE for the current side frame; the frame walkers move it one
     * column per step.
     */
    private byte dirState = 0;
    /**
     * Frame position 0–8 as laid out in DRIVE_STEP_TABLE; values above 4 mean render paints
     * standSprite instead of body.
     */
    private byte loopPos = 0;
    /**
     * Set just before each triggerStartSmoke call, which consumes it, restarts the start smoke at
     * frame 0 and keeps startSmokeActive set until startSmokeEndTime.
     */
    private boolean startSmokePending = false;
    private boolean startSmokeActive = false;
    private int startSmokeDuration = 1000;
    public long startSmokeEndTime = 0L;
    /**
     * Milliseconds a crash roll may last before updatePhase switches to CHASE, unless the car
     * stops first.
     */
    private int crashRollDuration = 3000;

    public RaceCar(RaceController worldController) {
        super(worldController);
        // accelerating starts false; a key press or release, a new steering state or cancelBack
        // turns it on.
        accelerating = false;
    }

    /**
     * Places the car through launch, clears the tick counter mode, sets INACTIVE and loads the
     * hit, skid and start sprites. setBody must follow, since update uses body and standSprite.
     */
    public final void setup(int centerX, int bottomY, int timeStamp, int speed, int topSpeed, byte carType, byte startFrame) {
        super.launch(centerX, bottomY, timeStamp, speed, topSpeed, startFrame, false);
        mode = 0;
        // INACTIVE is the phase from which every knockback and crash roll starts.
        racePhase = RACE_PHASE_INACTIVE;

        m_choqueSprite = new Sprite2(choquePath, 3, 3);
        m_derrapeSprite = new Sprite2(derrapePath, 5, 5);
        // A second Sprite over the skid image, so the same frames can be shown mirrored without
        // loading the image again.
        standBackSprite = new Sprite(m_derrapeSprite.image, m_derrapeSprite.frameWidth, m_derrapeSprite.frameHeight);
        int[] ai = {0, 1, 2, 3, 4};
        standBackSprite.setFrameSequence(ai);
        // Transform 2 is Sprite.TRANS_MIRROR, flipping the frames horizontally; the sequence 0–4
        // requires the image to hold at least five frames.
        standBackSprite.setTransform(2);

        m_arranqueSprite = new Sprite2(arranquePath, 7, 7);
    }

    /**
     * Installs the body at the centre frame 4 and builds standSprite, a mirrored view of the same
     * image used for positions 5–8.
     */
    public final void setBody(Sprite2 sprite) {
        body = sprite;
        byte esPos = DRIVE_FRAME_COUNT;
        body.setFrame(esPos);
        loopPos = esPos;
        standSprite = new Sprite(body.image, body.frameWidth, body.frameHeight);
        int[] ai = {0, 1, 2, 3, 4};

        standSprite.setFrameSequence(ai);

        standSprite.setTransform(2);
    }

    /**
     * Unloads the images held by the Sprite2 objects; the plain Sprites share those images, so
     * they are only dropped. Afterwards render draws nothing because body is null, while update
     * and the key handlers still expect the sprites.
     */
    public final void release() {
        if (standSprite != null) {
            standSprite = null;
        }
        if (body != null) {
            body.unloadImage();
            body = null;
        }
        if (m_derrapeSprite != null) {
            m_derrapeSprite.unloadImage();
            m_derrapeSprite = null;
        }
        standBackSprite = null;

        if (m_arranqueSprite != null) {
            m_arranqueSprite.unloadImage();
            m_arranqueSprite = null;
        }
        if (m_choqueSprite != null) {
            m_choqueSprite.unloadImage();
            m_choqueSprite = null;
        }
        if (wreckSprite != null) {
            wreckSprite.unloadImage();
            wreckSprite = null;
        }
        if (standWreckSprite != null) {
            standWreckSprite = null;
        }
    }

    /**
     * Loads the wreck image for crash rolls and a mirrored view of its first four frames for the
     * SKID variant; frameOffset never goes past 3, matching those four entries.
     */
    public final void createWreckSprite(String file) {
        wreckSprite = new Sprite2(file, 4, 4);
        standWreckSprite = new Sprite(wreckSprite.image, wreckSprite.frameWidth, wreckSprite.frameHeight);
        int[] ai = {0, 1, 2, 3};
        standWreckSprite.setFrameSequence(ai);
        standWreckSprite.setTransform(2);
    }

    /**
     * Moves animState to state only when the current state allows it and the helper returns true.
     * Example: state 3 is accepted only from 1 or 5, and state 1 is refused at speed 0 because
     * setFrameBack returns false. A refused request leaves animState unchanged, and
     * updateAnimation repeats it every tick while newLoopPos still differs.
     */
    private void changeState(byte state) {
        boolean changed = false;

        switch (state) {
            case 0:
                changed = finishStep();
                break;
            case 1:
                if (animState != 6 && animState != 1 && animState != 7 && animState != 5) {
                    changed = setFrameBack();
                }
                break;
            case 2:
                if (animState != 5 && animState != 2 && animState != 8 && animState != 6) {
                    changed = finishForward();
                }
                break;
            case 3:
                if (animState == 1 || animState == 5) {
                    changed = playSkidStart();
                }
                break;
            case 4:
                if (animState == 2 || animState == 6) {
                    changed = playBackStart();
                }
                break;
            case 5:
                if (animState == 1) {
                    changed = startMirroredSkidSmoke();
                }
                break;
            case 6:
                if (animState == 2) {
                    changed = startSkidSmoke();
                }
                break;
            case 7:
                if (animState == 1 || animState == 5) {
                    changed = finishDecel();
                }
                break;
            case 8:
                if (animState == 2 || animState == 6) {
                    changed = finishAccel();
                }
                break;
            default:
                break;
        }
        if (changed) {
            animState = state;
        }
    }

    /**
     * Acts only when startSmokePending is set, so each press or release that sets it restarts the
     * start smoke at frame 0 with a fresh 1000 ms window.
     */
    private void triggerStartSmoke() {
        if (startSmokePending == true) {
            m_arranqueSprite.setFrame((byte) 0);
            startSmokeEndTime = System.currentTimeMillis() + (long) startSmokeDuration;
            startSmokePending = false;
            startSmokeActive = true;
        }
    }

    public final int getTopSpeed() {
        return endPos.maxValue;
    }

    /**
     * Chooses the frame from where startX lies relative to lastX: within 30 either side gives the
     * centre 4, more than 30 below gives 5 (the mirrored frame next to centre) and more than 30
     * above gives 3. Example: startX = lastX − 45 gives loopPos 5, painted as standSprite frame 3.
     * loopPos is set as a side effect.
     */
    private byte wrapStep() {
        byte target = DRIVE_FRAME_COUNT;
        if (startX > lastX + 30 || startX < lastX - 30) {
            if (startX < lastX - 30) {
                target = DRIVE_STEP_TABLE[1][0];
            } else if (startX > lastX + 30) {
                target = DRIVE_STEP_TABLE[0][DRIVE_STEP_TABLE[0].length - 1];
            }
        }
        loopPos = target;
        return loopPos;
    }

    /**
     * Entering state 0 snaps the frame at once to the wrapStep choice; it is always accepted.
     */
    private boolean finishStep() {
        byte frame = wrapStep();

        if (frame <= DRIVE_FRAME_COUNT) {
            body.setFrame(frame);
        } else if (loopPos > DRIVE_FRAME_COUNT) {
            // mirrored sprite counts its frames from the other end
            frame = (byte) (DRIVE_FRAME_COUNT - 1 - (loopPos - (DRIVE_FRAME_COUNT + 1)));
            standSprite.setFrame(frame);
        }

        return true;
    }

    private static boolean finishDecel() {
        return true;
    }

    private static boolean finishAccel() {
        return true;
    }

    /**
     * Entering state 1 seeds dirState with the column of the current frame (0 when centred) and
     * starts the slowTick timer, so advanceForward walks on from the frame already shown. Refused
     * at speed 0.
     */
    private boolean setFrameBack() {
        byte result;
        if (speed > 0) {
            if (loopPos == DRIVE_FRAME_COUNT) {
                dirState = 0;
            } else if (loopPos < DRIVE_FRAME_COUNT) {
                dirState = loopPos;
            } else {
                dirState = (byte) (loopPos - (DRIVE_FRAME_COUNT + 1));
            }
            nextMoveTime = System.currentTimeMillis() + (long) slowTick;
            result = 1;
        } else {
            result = 0;
        }

        return result > 0;
    }

    /**
     * Entering state 2 works like setFrameBack, but a centred car starts at column 3, the body
     * frame next to centre, for advanceBackward to walk down from.
     */
    private boolean finishForward() {
        byte result;
        if (speed > 0) {
            if (loopPos == DRIVE_FRAME_COUNT) {
                dirState = (byte) (DRIVE_FRAME_COUNT - 1);
            } else if (loopPos < DRIVE_FRAME_COUNT) {
                dirState = loopPos;
            } else {
                dirState = (byte) (loopPos - (DRIVE_FRAME_COUNT + 1));
            }
            nextMoveTime = System.currentTimeMillis() + (long) slowTick;
            result = 1;
        } else {
            result = 0;
        }

        return result > 0;
    }

    /**
     * States 3 and 4 only delay the first return step by half a slowTick; returnBackward and
     * returnForward do the walking.
     */
    private boolean playSkidStart() {
        nextMoveTime = System.currentTimeMillis() + (long) (slowTick >> 1);
        return true;
    }

    private boolean playBackStart() {
        nextMoveTime = System.currentTimeMillis() + (long) (slowTick >> 1);
        return true;
    }

    /**
     * States 6 and 5 restart their smoke sprite at frame 0 and schedule the next frame carSpeed
     * (80 ms) later for animateSmoke.
     */
    private boolean startSkidSmoke() {
        nextFlashTime = System.currentTimeMillis() + (long) carSpeed;
        m_derrapeSprite.setFrame((byte) 0);
        return true;
    }

    private boolean startMirroredSkidSmoke() {
        nextFlashTime = System.currentTimeMillis() + (long) carSpeed;
        standBackSprite.setFrame(0);
        return true;
    }

    /**
     * Maps MIDP game actions and number keys: UP or 2 accelerates, DOWN or 8 brakes, LEFT or 4 and
     * RIGHT or 6 steer. Steering and braking are ignored during SKID, COUNT and CHASE;
     * accelerating is accepted in every phase, and from standstill it also starts the start smoke.
     */
    public final void onKeyPressed(int gameAction, int keyCode) {
        if (gameAction != 1 && keyCode != 50) {
            if (gameAction != 6 && keyCode != 56) {
                if (gameAction != 2 && keyCode != 52) {
                    if (gameAction == 5 || keyCode == 54) {
                        // Left and right exclude each other. A right press is dropped while left
                        // is held (isLeftDown), and a left press is dropped while right is held
                        // (isRightDown).
                        if (isLeftDown) {
                            return;
                        }
                        if (racePhase != RACE_PHASE_SKID && racePhase != RACE_PHASE_COUNT && racePhase != RACE_PHASE_CHASE) {
                            steeringLeft = false;
                            steeringRight = true;
                            isRightDown = true;
                            startPos.setState((byte) 1, (byte) 0);
                            startPos.finished = false;
                        }
                    }
                } else {
                    if (isRightDown) {
                        return;
                    }
                    if (racePhase != RACE_PHASE_SKID && racePhase != RACE_PHASE_COUNT && racePhase != RACE_PHASE_CHASE) {
                        steeringLeft = true;
                        steeringRight = false;
                        isLeftDown = true;
                        startPos.setState((byte) 0, (byte) 0);
                        startPos.finished = false;
                        return;
                    }
                }
            } else if (racePhase != RACE_PHASE_SKID && racePhase != RACE_PHASE_COUNT && racePhase != RACE_PHASE_CHASE) {
                // Braking clears accelerating, so updateEngine calls decayTiered instead of
                // increase or moveToward.
                braking = true;
                accelerating = false;
                return;
            }
        } else {
            accelerating = true;
            if (speed == 0) {
                startSmokePending = true;
                triggerStartSmoke();
                return;
            }
        }
    }

    /**
     * Only releases of DOWN, LEFT and RIGHT are handled; releasing UP changes nothing, so
     * accelerating stays set. A steering release moves m_sideState to 8 (left) or 7 (right) for
     * the return in applySteering and requests return animation 4 or 3.
     */
    public final void onKeyReleased(int gameAction, int keyCode) {
        if (gameAction != 6 && keyCode != 56) {
            if (gameAction == 2 || keyCode == 52) {
                if (racePhase != RACE_PHASE_SKID && racePhase != RACE_PHASE_COUNT && racePhase != RACE_PHASE_CHASE) {
                    startPos.setState((byte) 0, (byte) 1);
                    steeringLeft = false;
                    // Not overwritten while walk 1 runs, so a left release during the right-key
                    // walk leaves that walk's request in place.
                    if (animState != 1) {
                        newLoopPos = 4;
                    }
                    setDirState((byte) 8);
                }
                // The held flag is cleared even during SKID, COUNT and CHASE, where the rest of
                // the release is skipped.
                isLeftDown = false;
                return;
            }
            if (gameAction == 5 || keyCode == 54) {
                if (racePhase != RACE_PHASE_SKID && racePhase != RACE_PHASE_COUNT && racePhase != RACE_PHASE_CHASE) {
                    startPos.setState((byte) 1, (byte) 1);
                    steeringRight = false;
                    if (animState != 2) {
                        newLoopPos = 3;
                    }
                    setDirState((byte) 7);
                }
                isRightDown = false;
            }
        } else {
            // Releasing the brake turns accelerating back on, and from standstill it also plays
            // the start smoke.
            braking = false;
            accelerating = true;
            if (speed == 0) {
                startSmokePending = true;
                triggerStartSmoke();
                return;
            }
        }
    }

    /**
     * Entering side state 0 resets both startPos states and its value and turns accelerating on,
     * so every return to state 0 also resumes acceleration.
     */
    private boolean cancelBack() {
        startPos.setState((byte) 1, (byte) 0);
        startPos.setState((byte) 0, (byte) 0);
        startPos.finished = false;
        startPos.value = 0;
        accelerating = true;
        return true;
    }

    /**
     * Entering state 1 or 2 restarts startPos.value from 0 and turns accelerating on.
     */
    private boolean startSteerLeft() {
        startPos.value = 0;
        accelerating = true;
        return true;
    }

    private boolean startSteerRight() {
        startPos.value = 0;
        accelerating = true;
        return true;
    }

    private static boolean startDriftLeft() {
        return true;
    }

    private static boolean startDriftRight() {
        return true;
    }

    private static boolean startSteerRightAgainstDrift() {
        return true;
    }

    /**
     * Entering 10 or 11 resets both startPos states like cancelBack, but keeps startPos.value and
     * the accelerating flag.
     */
    private boolean startSteerLeftWithDrift() {
        startPos.setState((byte) 1, (byte) 0);
        startPos.setState((byte) 0, (byte) 0);
        startPos.finished = false;
        return true;
    }

    private boolean startSteerRightWithDrift() {
        startPos.setState((byte) 1, (byte) 0);
        startPos.setState((byte) 0, (byte) 0);
        startPos.finished = false;
        return true;
    }

    private static boolean startSteerLeftAgainstDrift() {
        return true;
    }

    /**
     * Entering 8 or 7 only clears startPos.finished, so applySteering can treat finished being set
     * again as the end of the return.
     */
    private boolean finishLeft() {
        startPos.finished = false;
        return true;
    }

    private boolean finishRight() {
        startPos.finished = false;
        return true;
    }

    /**
     * Moves m_sideState to dir when the current state allows it. Key steering 1 and 2 may start
     * from 0, from each other or from a return; drift 5 and 6 from 0, each other or one return;
     * returns 7 and 8 only from 2 and 1; slope steering 9–12 from 0, the drift of the same slope
     * sign or the flat state of the same key. Any nonzero state may go back to 0.
     */
    private void setDirState(byte dir) {
        boolean changed = false;
        switch (dir) {
            case 0:
                if (m_sideState != 0) {
                    changed = cancelBack();
                }
                break;
            case 1:
                if (m_sideState == 2 || m_sideState == 0 || m_sideState == 8 || m_sideState == 7) {
                    changed = startSteerLeft();
                }
                break;
            case 2:
                if (m_sideState == 1 || m_sideState == 0 || m_sideState == 8 || m_sideState == 7) {
                    changed = startSteerRight();
                }
                break;
            case 5:
                if (m_sideState == 0 || m_sideState == 6 || m_sideState == 7) {
                    changed = startDriftLeft();
                }
                break;
            case 6:
                if (m_sideState == 0 || m_sideState == 5 || m_sideState == 8) {
                    changed = startDriftRight();
                }
                break;
            case 7:
                if (m_sideState == 2) {
                    changed = finishRight();
                }
                break;
            case 8:
                if (m_sideState == 1) {
                    changed = finishLeft();
                }
                break;
            case 9:
                if (m_sideState == 0 || m_sideState == 5 || m_sideState == 2) {
                    changed = startSteerRightAgainstDrift();
                }
                break;
            case 10:
                if (m_sideState == 0 || m_sideState == 5 || m_sideState == 1) {
                    changed = startSteerLeftWithDrift();
                }
                break;
            case 11:
                if (m_sideState == 0 || m_sideState == 6 || m_sideState == 2) {
                    changed = startSteerRightWithDrift();
                }
                break;
            case 12:
                if (m_sideState == 0 || m_sideState == 6 || m_sideState == 1) {
                    changed = startSteerLeftAgainstDrift();
                }
                break;
            default:
                break;
        }
        if (changed) {
            m_sideState = dir;
        }
    }

    public final byte getStatus() {
        return racePhase;
    }

    /**
     * Moves racePhase when allowed: knockbacks and crash rolls start from INACTIVE, CHASE follows
     * a crash roll, and INACTIVE is reached from a knockback, BLOCKED or CHASE. The helper runs
     * while racePhase still holds the old value, which idleMove relies on.
     */
    private void setPhase(byte newPhase) {
        boolean changed = false;

        switch (newPhase) {
            case RACE_PHASE_INACTIVE:
                if (racePhase == RACE_PHASE_FORWARD || racePhase == RACE_PHASE_REVERSE || racePhase == RACE_PHASE_BLOCKED || racePhase == RACE_PHASE_CHASE) {
                    changed = idleMove();
                }
                break;
            case RACE_PHASE_REVERSE:
                if (racePhase == RACE_PHASE_INACTIVE) {
                    changed = startReverseKnockback();
                }
                break;
            case RACE_PHASE_FORWARD:
                if (racePhase == RACE_PHASE_INACTIVE) {
                    changed = startForwardKnockback();
                }
                break;
            case RACE_PHASE_BLOCKED:
                if (m_steerState == STEER_TURN && racePhase == RACE_PHASE_INACTIVE) {
                    changed = playTurn();
                }
                break;
            case RACE_PHASE_COUNT:
                if (racePhase == RACE_PHASE_INACTIVE) {
                    changed = startCrashRoll();
                }
                break;
            case RACE_PHASE_SKID:
                if (racePhase == RACE_PHASE_INACTIVE) {
                    changed = startMirroredCrashRoll();
                }
                break;
            case RACE_PHASE_CHASE:
                if (racePhase == RACE_PHASE_SKID || racePhase == RACE_PHASE_COUNT) {
                    changed = turnIntro();
                }
                break;
            default:
                break;
        }

        if (changed) {
            racePhase = newPhase;
        }
    }

    /**
     * Leaving a hit clears the tick counter mode and the wreck frame, sets owner.laps to −1,
     * clears both startPos states and zeroes startPos.value.
     */
    private boolean idleMove() {
        mode = 0;
        owner.laps = -1;
        startPos.finished = false;
        startPos.setState((byte) 0, (byte) 0);
        startPos.setState((byte) 1, (byte) 0);
        startPos.value = 0;
        // racePhase is still CHASE here because setPhase assigns the new phase afterwards, so
        // startPos.reset() runs only after a recovery, not after a knockback.
        if (racePhase == RACE_PHASE_CHASE) {
            startPos.reset();
        }
        frameOffset = 0;
        return true;
    }

    /**
     * Starts a knockback: applyCollision sets the push step and engine target, then endTime is
     * set. On a slope the maxSpeed duration gains 400 ms at speed up to 100 and loses 100 ms above
     * it. Example: maxSpeed 600 and speed 80 give 1000 ms on a slope and 600 ms on flat road.
     */
    private boolean startForwardKnockback() {
        applyCollision();
        startPos.setState((byte) 0, (byte) 0);

        int extraTime = -100;
        if (speed <= 100) {
            extraTime = 400;
        }

        int duration;
        if (slopeOffset != 0) {
            duration = maxSpeed + extraTime;
        } else {
            duration = maxSpeed;
        }
        endTime = System.currentTimeMillis() + (long) duration;
        return true;
    }

    /**
     * Same as startForwardKnockback, except that startPos state 1 is reset instead of state 0.
     */
    private boolean startReverseKnockback() {
        applyCollision();
        startPos.setState((byte) 1, (byte) 0);

        int extraTime = -100;
        if (speed <= 100) {
            extraTime = 400;
        }

        int duration;
        if (slopeOffset != 0) {
            duration = maxSpeed + extraTime;
        } else {
            duration = maxSpeed;
        }
        endTime = System.currentTimeMillis() + (long) duration;
        return true;
    }

    /**
     * A crash roll lasts up to crashRollDuration (3000 ms) and paints the wreck instead of the
     * body; startMirroredCrashRoll differs only in the startPos state it resets.
     */
    private boolean startCrashRoll() {
        startPos.setState((byte) 0, (byte) 0);
        applyCollision();
        endTime = System.currentTimeMillis() + (long) crashRollDuration;
        return true;
    }

    private boolean startMirroredCrashRoll() {
        startPos.setState((byte) 1, (byte) 0);
        applyCollision();
        endTime = System.currentTimeMillis() + (long) crashRollDuration;
        return true;
    }

    /**
     * Entering CHASE makes phase the slide step: 2 when startX is within about 20 of posX −
     * frameWidth/2, 12 otherwise. Example: startX 100, posX 80 and frameWidth 40 give |100 − 60| /
     * 2 = 20, above 10, so phase 12.
     */
    private boolean turnIntro() {
        speedPos = 1;

        byte distance = (byte) Math.abs((startX - (posX - body.frameWidth / 2)) / 2);
        if (distance <= 10) {
            phase = 2;
        } else {
            phase = 12;
        }
        startPos.finished = false;
        startPos.setState((byte) 0, (byte) 0);
        startPos.setState((byte) 1, (byte) 0);
        // lastY is lastX − startX from the previous updateMotion, so recoverySide records which side
        // of lastX the car is on.
        if (lastY < 0) {
            recoverySide = -1;
        } else if (lastY > 0) {
            recoverySide = 1;
        } else {
            recoverySide = 0;
        }
        return true;
    }

    /**
     * Works out a hit for all four knockback and roll phases: clears steering and the side state,
     * sets the push step phase from speed, difficulty and the target car, and sets endPos.value,
     * startPos.value and the engine target stored in score.
     */
    private void applyCollision() {
        setDirState((byte) 0);
        Hyundai.vibra(500);

        steeringLeft = false;
        steeringRight = false;
        startPos.finished = false;
        // Speeds are read as percentages of 300, and the difficulty penalty (5, 7, 8, 10) is taken
        // off the 15 steps. Example with speed 150, difficulty 1 and no target car: 50 × 8 /
        // 100 = 4, plus bonus 10 gives phase 14. The speed is then set to 130, with a new target
        // of 100.
        int targetPercent;
        if (targetCarIndex != -1) {
            targetPercent = (owner.getOpponentSpeed(targetCarIndex) * 100) / 300;
        } else {
            targetPercent = 0;
        }

        int speedPercent = (speed * 100) / 300;

        speedPos = 1;
        int penalty = 0;
        if (owner.getDifficulty() == 0) {
            penalty = 5;
        } else if (owner.getDifficulty() == 1) {
            penalty = 7;
        } else if (owner.getDifficulty() == 2) {
            penalty = 8;
        } else if (owner.getDifficulty() == 3) {
            penalty = 10;
        }

        byte baseStep = (byte) (speedPercent * (STEP_SPEEDS - penalty) / 100);
        byte bonusStep;
        if (targetCarIndex != -1) {
            // Example with a target car: speed 150 at difficulty 1 gives base 4; an opponent at
            // 240 is 80 %, so the bonus is 80 × 3 / 100 = 2 and phase is 6. As 150 is not above
            // 240, the car keeps 150 and aims for 170.
            bonusStep = (byte) (targetPercent * 3 / 100);
        } else {
            bonusStep = 10;
        }

        phase = (byte) (baseStep + bonusStep);

        int newTarget;
        if (targetCarIndex != -1) {
            int targetSpeed = owner.getOpponentSpeed(targetCarIndex);
            // Hitting a slower car drops to its speed with a target 20 below it. Otherwise the own
            // speed is kept with a target 20 above. slowingDown picks the engine method updatePhase
            // uses.
            if (speed > targetSpeed) {
                slowingDown = true;
                endPos.value = targetSpeed;
                startPos.value = phase - 1;
                newTarget = targetSpeed - 20;
            } else {
                slowingDown = false;
                endPos.value = speed;
                startPos.value = phase - 1;
                newTarget = speed + 20;
            }
        } else {
            slowingDown = true;
            int reducedSpeed = speed - 20;
            endPos.value = reducedSpeed;
            startPos.value = phase - 1;
            newTarget = speed - 50;
        }

        // The target is kept within 20–300 and stored in score, which updatePhase feeds to
        // the engine while the knockback lasts.
        if (newTarget >= 300) {
            newTarget = 300;
        } else if (newTarget <= 20) {
            newTarget = 20;
        }

        score = newTarget;
        // The target car counts for this one hit only.
        targetCarIndex = -1;
    }

    private static boolean playTurn() {
        return true;
    }

    /**
     * Switches between STEER_STRAIGHT and STEER_TURN through a helper for each direction; a
     * request for the state already held is ignored.
     */
    private void setSteerState(byte steer) {
        boolean changed = false;

        switch (steer) {
            case STEER_STRAIGHT:
                if (m_steerState == STEER_TURN) {
                    changed = cancelTurn();
                }
                break;
            case STEER_TURN:
                if (m_steerState == STEER_STRAIGHT) {
                    changed = turnForward();
                }
                break;
            default:
                break;
        }

        if (changed) {
            m_steerState = steer;
        }
    }

    private boolean cancelTurn() {
        startPos.finished = false;
        verticalOffset = 0;
        return true;
    }

    /**
     * Entering STEER_TURN stops accelerating and records which side startX passed: −1 below lastX
     * − 90, 1 above lastX + 90.
     */
    private boolean turnForward() {
        accelerating = false;
        if (startX < lastX - 90) {
            verticalOffset = -1;
        } else if (startX > lastX + 90) {
            verticalOffset = 1;
        }
        return true;
    }

    /**
     * One tick, in a needed order: slopeOffset is read first for every later step; updateAnimation
     * runs before updatePhase, so a frame request from updatePhase is acted on next tick;
     * updatePhase runs before updateEngine, so skipEngineUpdate set there takes effect in the same
     * tick; updateMotion runs last, even when owner.state is 5, to copy endPos.value into speed.
     */
    public final void update() {
        prevSpeed = startTime;

        if (owner.state != 5) {
            slopeOffset = RoadRenderer.getSlopeOffset();
            updateDirState();
            applySteering();
            animateStart();
            animateSmoke();
            updateAnimation();
            updatePhase();
            updateEngine();
        } else {
            updateIdle();
        }
        updateMotion();
    }

    /**
     * Chooses the side state from the keys and the slope each tick; on flat road with no key it
     * requests nothing and leaves the current state to applySteering.
     */
    private void updateDirState() {
        // On flat road, steeringRight selects state 2 before steeringLeft selects 1. On a slope the
        // no-key drift states 5 and 6 are tried first, and any steer flag then replaces them with 9–12.
        if (slopeOffset == 0) {
            if (steeringRight) {
                setDirState((byte) 2);
                return;
            }
            if (steeringLeft) {
                setDirState((byte) 1);
                return;
            }
        } else {
            if (slopeOffset > 0 && !steeringRight && !isRightDown && !steeringLeft && !isLeftDown) {
                setDirState((byte) 5);
            }
            if (slopeOffset < 0 && !steeringLeft && !isLeftDown && !steeringRight && !isRightDown) {
                setDirState((byte) 6);
            }
            if (slopeOffset > 0 && (steeringLeft || isLeftDown)) {
                setDirState((byte) 10);
                return;
            }
            if (slopeOffset > 0 && (steeringRight || isRightDown)) {
                setDirState((byte) 9);
                return;
            }
            if (slopeOffset < 0 && (steeringRight || isRightDown)) {
                setDirState((byte) 11);
                return;
            }
            if (slopeOffset < 0 && (steeringLeft || isLeftDown)) {
                setDirState((byte) 12);
            }
        }
    }

    /**
     * Moves startX for the current side state. Key steering uses a step of speedPercent × 15 / 100
     * and slope drift baseStep + slopeStep; left steering and a positive slope call
     * startPos.forward, right steering and a negative slope startPos.backward. Moves stop once
     * startX is 110 or more past lastX.
     */
    private void applySteering() {
        int speedPercent = (speed * 100) / 300;
        int penalty = 0;
        if (owner.getDifficulty() == 0) {
            penalty = 5;
        } else if (owner.getDifficulty() == 1) {
            penalty = 7;
        } else if (owner.getDifficulty() == 2) {
            penalty = 8;
        } else if (owner.getDifficulty() == 3) {
            penalty = 10;
        }

        // Example: speed 150 at difficulty 3 gives 50 × (15 − 10) / 100 = 2.
        byte baseStep = (byte) (speedPercent * (STEP_SPEEDS - penalty) / 100);
        // Extra drift of one step per RoadRenderer.slopePerStep of slope.
        byte slopeStep = (byte) Math.abs(slopeOffset / RoadRenderer.slopePerStep);
        speedPos = 1;
        switch (m_sideState) {
            case 1:
                if (steeringLeft && startX > lastX - 110) {
                    // Example: speed 200 gives speedPercent 66 and a step of 66 × 15 / 100 = 9.
                    phase = (byte) (speedPercent * STEP_SPEEDS / 100);
                    startX = startPos.forward(phase, (byte) 1);
                    if (startPos.value == 0) {
                        startPos.setState((byte) 0, (byte) 0);
                        startPos.setState((byte) 1, (byte) 0);
                        return;
                    }
                    break;
                }
                // Reached when the key flag is off or startX is at the 110 limit: back to state 0.
                setDirState((byte) 0);
                return;
            case 2:
                if (steeringRight && startX < lastX + 110) {
                    phase = (byte) (speedPercent * STEP_SPEEDS / 100);
                    startX = startPos.backward(phase, (byte) 1);
                    if (startPos.value == 0) {
                        startPos.setState((byte) 0, (byte) 0);
                        startPos.setState((byte) 1, (byte) 0);
                        return;
                    }
                    break;
                }
                setDirState((byte) 0);
                return;
            case 5:
                // No drift in any knockback, crash roll or recovery; startX is then moved by
                // updatePhase instead.
                if (racePhase != RACE_PHASE_CHASE && racePhase != RACE_PHASE_COUNT && racePhase != RACE_PHASE_SKID && racePhase != RACE_PHASE_FORWARD && racePhase != RACE_PHASE_REVERSE) {
                    phase = (byte) (baseStep + slopeStep);
                    // Both steps must be positive: at difficulty 3 baseStep is speedPercent × 5 /
                    // 100, so below speed 60 the car does not drift however steep the slope.
                    if (startX > lastX - 110 && baseStep > 0 && slopeStep > 0) {
                        startX = startPos.forward(phase, (byte) 1);
                        if (startPos.value == 0) {
                            startPos.setState((byte) 0, (byte) 0);
                            startPos.setState((byte) 1, (byte) 0);
                        }
                    }
                    // On flat road with no key nothing else leaves the drift state, so the drift
                    // ends here once the slope is back to zero.
                    if (slopeOffset == 0) {
                        setDirState((byte) 0);
                        return;
                    }
                }
                break;
            case 6:
                if (racePhase != RACE_PHASE_CHASE && racePhase != RACE_PHASE_COUNT && racePhase != RACE_PHASE_SKID && racePhase != RACE_PHASE_FORWARD && racePhase != RACE_PHASE_REVERSE) {
                    phase = (byte) (baseStep + slopeStep);
                    if (startX < lastX + 110 && baseStep > 0 && slopeStep > 0) {
                        startX = startPos.backward(phase, (byte) 1);
                        if (startPos.value == 0) {
                            startPos.setState((byte) 0, (byte) 0);
                            startPos.setState((byte) 1, (byte) 0);
                        }
                    }
                    if (slopeOffset == 0) {
                        setDirState((byte) 0);
                        return;
                    }
                }
                break;
            // Return after a right release: startPos.backward with step 0 until startPos.finished
            // is set, then state 0; reaching lastX + 110 also ends it.
            case 7:
                if (racePhase != RACE_PHASE_CHASE && racePhase != RACE_PHASE_COUNT && racePhase != RACE_PHASE_SKID) {
                    if (startX < lastX + 110) {
                        startX = startPos.backward(0, (byte) 1);
                    } else {
                        startPos.finished = false;
                        setDirState((byte) 0);
                    }
                    if (startPos.finished) {
                        startPos.finished = false;
                        setDirState((byte) 0);
                        return;
                    }
                }
                break;
            // Return after a left release, the same with startPos.forward and the lastX − 110
            // limit.
            case 8:
                if (racePhase != RACE_PHASE_CHASE && racePhase != RACE_PHASE_COUNT && racePhase != RACE_PHASE_SKID) {
                    if (startX > lastX - 110) {
                        startX = startPos.forward(0, (byte) 1);
                    } else {
                        startPos.finished = false;
                        setDirState((byte) 0);
                    }
                    if (startPos.finished) {
                        startPos.finished = false;
                        setDirState((byte) 0);
                    }
                }
                break;
            // Right key on a positive slope: a backward steering step, then a forward drift step.
            // It lasts while the slope is nonzero and steeringRight is set; at speed 0 the state
            // is kept but nothing moves.
            case 9:
                if (speed > 0) {
                    phase = (byte) (speedPercent * STEP_SPEEDS / 100);
                    if (startX < lastX + 110) {
                        startX = startPos.backward(phase, (byte) 1);
                    }
                    phase = (byte) (baseStep + slopeStep);
                    if (startX > lastX - 110) {
                        startX = startPos.forward(phase, (byte) 1);
                    }
                    if (slopeOffset != 0 && steeringRight) {
                        break;
                    }
                    setDirState((byte) 0);
                    return;
                }
                break;
            // Left key on a positive slope: steering and drift both call forward, two steps per
            // tick.
            case 10:
                if (speed > 0) {
                    phase = (byte) (speedPercent * STEP_SPEEDS / 100);
                    if (startX > lastX - 110) {
                        startX = startPos.forward(phase, (byte) 1);
                    }
                    phase = (byte) (baseStep + slopeStep);
                    if (startX > lastX - 110) {
                        startX = startPos.forward(phase, (byte) 1);
                    }
                    if (slopeOffset != 0 && steeringLeft) {
                        break;
                    }
                    setDirState((byte) 0);
                    return;
                }
                break;
            // Right key on a negative slope: steering and drift both call backward.
            case 11:
                if (speed > 0) {
                    phase = (byte) (speedPercent * STEP_SPEEDS / 100);
                    if (startX < lastX + 110) {
                        startX = startPos.backward(phase, (byte) 1);
                    }
                    phase = (byte) (baseStep + slopeStep);
                    if (startX < lastX + 110) {
                        startX = startPos.backward(phase, (byte) 1);
                    }
                    if (slopeOffset != 0 && steeringRight) {
                        break;
                    }
                    setDirState((byte) 0);
                    return;
                }
                break;
            // Left key on a negative slope: a forward steering step, then a backward drift step.
            case 12:
                if (speed > 0) {
                    phase = (byte) (speedPercent * STEP_SPEEDS / 100);
                    if (startX > lastX - 110) {
                        startX = startPos.forward(phase, (byte) 1);
                    }
                    phase = (byte) (baseStep + slopeStep);
                    if (startX < lastX + 110) {
                        startX = startPos.backward(phase, (byte) 1);
                    }
                    if (slopeOffset != 0 && steeringLeft) {
                        break;
                    }
                    setDirState((byte) 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    // skid smoke animation
    private void animateSmoke() {
        // Advances the smoke of states 6 and 5 one frame every carSpeed ms; after the last frame
        // it jumps back to the count minus 4 (index 1 of standBackSprite's five-entry sequence),
        // so the frames before that show only when the smoke starts.
        if ((animState == 5 || animState == 6) && System.currentTimeMillis() > nextFlashTime) {
            nextFlashTime = System.currentTimeMillis() + (long) carSpeed;
            if (animState == 6) {
                if (m_derrapeSprite.frame < m_derrapeSprite.frameCount - 1) {
                    m_derrapeSprite.setFrame((byte) (m_derrapeSprite.frame + 1));
                    return;
                }
                m_derrapeSprite.setFrame((byte) (m_derrapeSprite.frameCount - 4));
                return;
            }
            if (animState == 5) {
                if (standBackSprite.getFrame() < standBackSprite.getFrameSequenceLength() - 1) {
                    standBackSprite.setFrame((byte) (standBackSprite.getFrame() + 1));
                    return;
                }
                standBackSprite.setFrame((byte) (standBackSprite.getFrameSequenceLength() - 4));
            }
        }
    }

    // start smoke: frame follows the elapsed part of the duration
    private void animateStart() {
        if (startSmokeActive) {
            if (System.currentTimeMillis() < startSmokeEndTime) {
                // Example: with 400 ms of the 1000 left, percent is 100 × 600 / 1000 = 60, and
                // with frameCount 7 the frame is 60 × 7 / 100 = 4.
                long percent = 100L * (startSmokeDuration - (startSmokeEndTime - System.currentTimeMillis())) / startSmokeDuration;
                byte frame = (byte) (int) (percent * m_arranqueSprite.frameCount / 100L);
                m_arranqueSprite.setFrame(frame);
                return;
            }
            // Once the window has passed, the start smoke is no longer painted.
            startSmokeActive = false;
        }
    }

    /**
     * State 8: one step per tick toward column 3, the body frame next to centre; on reaching it
     * newLoopPos 0 hands over to centerFrames. Does nothing while the centre or a mirrored frame
     * is shown.
     */
    private void stepFrameUp() {
        if (loopPos < DRIVE_FRAME_COUNT) {
            dirState++;
            if (dirState >= DRIVE_FRAME_COUNT - 1) {
                dirState = (byte) (DRIVE_FRAME_COUNT - 1);
                newLoopPos = 0;
            }
            body.setFrame(DRIVE_STEP_TABLE[0][dirState]);
            loopPos = DRIVE_STEP_TABLE[0][dirState];
        }
    }

    /**
     * State 7: one step per tick down to column 0, the mirrored frame next to centre, then
     * requests state 0; does nothing unless a mirrored frame is shown.
     */
    private void stepFrameDown() {
        if (loopPos > DRIVE_FRAME_COUNT) {
            dirState--;
            if (dirState <= 0) {
                dirState = 0;
                newLoopPos = 0;
            }
            standSprite.setFrame(DRIVE_FRAME_COUNT - 1 - dirState);
            loopPos = DRIVE_STEP_TABLE[1][dirState];
        }
    }

    /**
     * State 0: near centre (loopPos 3–5) the frame follows wrapStep directly; farther out it steps
     * one column per tick toward centre and snaps to position 4 at either end. Example: loopPos 7
     * (column 2) goes to 6, then to the centre frame.
     */
    private void centerFrames() {
        if (loopPos >= DRIVE_FRAME_COUNT - 1 && loopPos <= DRIVE_FRAME_COUNT + 1) {
            byte frame = wrapStep();
            if (frame <= DRIVE_FRAME_COUNT) {
                body.setFrame(frame);
                return;
            }
            int mirroredFrame = DRIVE_FRAME_COUNT - 1 - (loopPos - (DRIVE_FRAME_COUNT + 1));
            standSprite.setFrame(mirroredFrame);
        } else {
            boolean mirrored = false;
            if (loopPos < DRIVE_FRAME_COUNT) {
                dirState++;
            } else if (loopPos > DRIVE_FRAME_COUNT) {
                dirState--;
                mirrored = true;
            }
            if (dirState <= 0) {
                dirState = 0;
                body.setFrame(DRIVE_FRAME_COUNT);
                loopPos = DRIVE_FRAME_COUNT;
            } else if (dirState >= DRIVE_FRAME_COUNT) {
                dirState = (byte) (DRIVE_FRAME_COUNT - 1);
                body.setFrame(DRIVE_FRAME_COUNT);
                loopPos = DRIVE_FRAME_COUNT;
            } else {
                if (mirrored) {
                    standSprite.setFrame(DRIVE_FRAME_COUNT - 1 - dirState);
                    loopPos = DRIVE_STEP_TABLE[1][dirState];
                    return;
                }
                body.setFrame(DRIVE_STEP_TABLE[0][dirState]);
                loopPos = DRIVE_STEP_TABLE[0][dirState];
            }
        }
    }

    /**
     * State 1, one step per slowTick: from the body side it walks up to the centre, then into the
     * mirrored side as deep as limit columns. At full slope (limit 3) the columns go 1, 2, 3
     * (mirrored frames 2, 1, 0), and the next step requests state 5. On flat road limit is 0 and
     * the car holds mirrored frame 3.
     */
    private void advanceForward(int limit) {
        if (System.currentTimeMillis() > nextMoveTime) {
            if (loopPos < DRIVE_FRAME_COUNT) {
                dirState++;
                if (dirState >= DRIVE_FRAME_COUNT) {
                    dirState = 0;
                    body.setFrame(DRIVE_FRAME_COUNT);
                    loopPos = DRIVE_FRAME_COUNT;
                } else {
                    body.setFrame(DRIVE_STEP_TABLE[0][dirState]);
                    loopPos = DRIVE_STEP_TABLE[0][dirState];
                }
            } else {
                if (dirState < limit) {
                    dirState++;
                } else if (dirState >= DRIVE_FRAME_COUNT - 1) {
                    newLoopPos = 5;
                }
                standSprite.setFrame(DRIVE_FRAME_COUNT - 1 - dirState);
                loopPos = DRIVE_STEP_TABLE[1][dirState];
            }
            nextMoveTime = System.currentTimeMillis() + (long) slowTick;
        }
    }

    /**
     * State 2, the mirror of advanceForward: from the mirrored side it walks down to the centre,
     * then along the body side down to column 3 − limit. At full slope the body frames go 2, 1, 0
     * and state 6 is requested; on flat road the car stays on body frame 3.
     */
    private void advanceBackward(int limit) {
        if (System.currentTimeMillis() > nextMoveTime) {
            if (loopPos > DRIVE_FRAME_COUNT) {
                dirState--;
                if (dirState < 0) {
                    dirState = (byte) (DRIVE_FRAME_COUNT - 1);
                    body.setFrame(DRIVE_FRAME_COUNT);
                    loopPos = DRIVE_FRAME_COUNT;
                } else {
                    standSprite.setFrame(DRIVE_FRAME_COUNT - 1 - dirState);
                    loopPos = DRIVE_STEP_TABLE[1][dirState];
                }
            } else {
                if (dirState > DRIVE_FRAME_COUNT - 1 - limit) {
                    dirState--;
                } else if (dirState <= 0) {
                    newLoopPos = 6;
                }
                body.setFrame(DRIVE_STEP_TABLE[0][dirState]);
                loopPos = DRIVE_STEP_TABLE[0][dirState];
            }
            nextMoveTime = System.currentTimeMillis() + (long) slowTick;
        }
    }

    /**
     * State 4: every 35 ms one column toward centre, painting body frames, and once the centre
     * frame is reached it requests state 0. Example from loopPos 1: frames 2 and 3, then the
     * centre.
     */
    private void returnForward() {
        if (System.currentTimeMillis() > nextMoveTime) {
            if (loopPos < DRIVE_FRAME_COUNT) {
                dirState++;
            } else if (loopPos > DRIVE_FRAME_COUNT) {
                dirState--;
            }
            if (dirState <= 0) {
                dirState = 0;
                body.setFrame(DRIVE_FRAME_COUNT);
                loopPos = DRIVE_FRAME_COUNT;
            } else if (dirState >= DRIVE_FRAME_COUNT) {
                dirState = (byte) (DRIVE_FRAME_COUNT - 1);
                body.setFrame(DRIVE_FRAME_COUNT);
                loopPos = DRIVE_FRAME_COUNT;
            } else {
                body.setFrame(DRIVE_STEP_TABLE[0][dirState]);
                loopPos = DRIVE_STEP_TABLE[0][dirState];
            }
            if (loopPos == DRIVE_FRAME_COUNT) {
                newLoopPos = 0;
            }
            nextMoveTime = System.currentTimeMillis() + (long) (slowTick >> 1);
        }
    }

    /**
     * State 3: the same walk painting standSprite frames. Example from loopPos 8 (column 3):
     * mirrored frames 1 and 2, then the centre, which requests state 0.
     */
    private void returnBackward() {
        if (System.currentTimeMillis() > nextMoveTime) {
            if (loopPos < DRIVE_FRAME_COUNT) {
                dirState++;
            } else if (loopPos > DRIVE_FRAME_COUNT) {
                dirState--;
            }
            if (dirState <= 0) {
                dirState = 0;
                body.setFrame(DRIVE_FRAME_COUNT);
                loopPos = DRIVE_FRAME_COUNT;
            } else if (dirState >= DRIVE_FRAME_COUNT) {
                dirState = (byte) (DRIVE_FRAME_COUNT - 1);
                body.setFrame(DRIVE_FRAME_COUNT);
                loopPos = DRIVE_FRAME_COUNT;
            } else {
                standSprite.setFrame(DRIVE_FRAME_COUNT - 1 - dirState);
                loopPos = DRIVE_STEP_TABLE[1][dirState];
            }
            if (loopPos == DRIVE_FRAME_COUNT) {
                newLoopPos = 0;
            }
            nextMoveTime = System.currentTimeMillis() + (long) (slowTick >> 1);
        }
    }

    /**
     * Runs the frame walk for the current animState and then asks changeState for newLoopPos; the
     * steering check, the walker and the slope check may each change newLoopPos before that
     * request.
     */
    private void updateAnimation() {
        // limit is how many columns the slope turn may reach. A slope at half of
        // RoadRenderer.maxSlope gives 50 × 3 / 100 = 1, and a full slope gives 3.
        int slopePercent = slopeOffset * 100 / RoadRenderer.maxSlope;
        int limit = Math.abs(slopePercent * (DRIVE_FRAME_COUNT - 1) / 100);
        // A held or active steering key requests walk 1 (right) or 2 (left) while startPos.value
        // is nonzero; when both apply, left wins because it is written last.
        if ((steeringRight || isRightDown) && startPos.value != 0) {
            newLoopPos = 1;
        }
        if ((steeringLeft || isLeftDown) && startPos.value != 0) {
            newLoopPos = 2;
        }
        // States 5 and 6 have no walk here; their frame stays put while animateSmoke runs the
        // smoke.
        if (animState == 8) {
            stepFrameUp();
        } else if (animState == 7) {
            stepFrameDown();
        } else if (animState == 0) {
            centerFrames();
        } else if (animState == 1) {
            advanceForward(limit);
        } else if (animState == 2) {
            advanceBackward(limit);
        } else if (animState == 4) {
            returnForward();
        } else if (animState == 3) {
            returnBackward();
        }
        // When the slope has just become zero the frame walks back: 7 after a positive slope, 8
        // after a negative one.
        if (prevSlopeOffset != slopeOffset && slopeOffset == 0) {
            if (slopeOffset < prevSlopeOffset) {
                newLoopPos = 7;
            } else if (slopeOffset > prevSlopeOffset) {
                newLoopPos = 8;
            }
        }
        prevSlopeOffset = slopeOffset;
        if (newLoopPos != animState) {
            changeState(newLoopPos);
        }
    }

    /**
     * Sets the steer state, then moves the engine value kept in startTime. Neither branch runs
     * during knockbacks, crash rolls or recovery, where updatePhase drives the engine. In
     * STEER_TURN on flat road it calls moveToward(100) while accelerating and decayTo(50)
     * otherwise, and on a slope moveToward(260).
     */
    private void updateEngine() {
        if (startX >= lastX - 90 && startX <= lastX + 90) {
            setSteerState(STEER_STRAIGHT);
        } else {
            setSteerState(STEER_TURN);
        }
        if (m_steerState == STEER_TURN && racePhase != RACE_PHASE_CHASE && racePhase != RACE_PHASE_COUNT && racePhase != RACE_PHASE_SKID && racePhase != RACE_PHASE_FORWARD && racePhase != RACE_PHASE_REVERSE) {
            if (!skipEngineUpdate) {
                if (braking) {
                    startTime = endPos.decayTiered();
                } else if (slopeOffset == 0) {
                    if (accelerating) {
                        startTime = endPos.moveToward(100);
                    } else {
                        startTime = endPos.decayTo(50);
                    }
                } else {
                    startTime = endPos.moveToward(260);
                }
            }
            // skipEngineUpdate, set by updatePhase in this same tick when a knockback ends,
            // suppresses one engine update so the last knockback value stands; it is then cleared.
            skipEngineUpdate = false;
            return;
        }
        // Normal driving: braking calls decayTiered, accelerating calls increase, and neither
        // calls advance.
        if (racePhase != RACE_PHASE_CHASE && racePhase != RACE_PHASE_COUNT && racePhase != RACE_PHASE_SKID && racePhase != RACE_PHASE_FORWARD && racePhase != RACE_PHASE_REVERSE) {
            if (!skipEngineUpdate) {
                if (braking) {
                    startTime = endPos.decayTiered();
                } else if (accelerating) {
                    startTime = endPos.increase();
                } else {
                    startTime = endPos.advance();
                }
            }
            skipEngineUpdate = false;
        }
    }

    /**
     * Finishes the tick: updates lastY, scales the engine value and copies endPos.value into speed
     * for the next tick's steps.
     */
    private void updateMotion() {
        if (startX != 0) {
            lastY = -1 * (startX - lastX);
        }
        // Example for sum: if the previous tick left startTime at 20 and this tick's divided value
        // is 35, sum grows by 15; at 100 or more it starts again from 0.
        startTime /= (long) GameCanvas.iconSpacing;
        lastTimeElapsed = startTime;
        sum += lastTimeElapsed - prevSpeed;
        if (sum >= 100L) {
            sum = 0L;
        }
        speed = endPos.value;
        // Every other step reads speed, with negative values clamped to 0.
        if (speed <= 0) {
            speed = 0;
        }
    }

    /**
     * While owner.state is 5 the car only shows the centre body frame and lets the engine fall
     * through endPos.decrease; key flags still change, but no steering is applied.
     */
    private void updateIdle() {
        body.setFrame((byte) DRIVE_STEP_TABLE[0].length);
        loopPos = (byte) DRIVE_STEP_TABLE[0].length;
        startTime = endPos.decrease();
    }

    /**
     * Starts, runs and ends hit phases. lastRoad 1 starts a FORWARD knockback or a COUNT roll,
     * lastRoad 0 a REVERSE knockback or a SKID roll. A roll needs speed within 2 of
     * endPos.maxValue and a Resources.nextInt(0, 100) draw above chanceLimit, which runs from 80
     * at difficulty 0 down to 50 at difficulty 3.
     */
    private void updatePhase() {
        int chanceLimit = 0;
        if (owner.getDifficulty() == 0) {
            chanceLimit = 80;
        } else if (owner.getDifficulty() == 1) {
            chanceLimit = 70;
        } else if (owner.getDifficulty() == 2) {
            chanceLimit = 60;
        } else if (owner.getDifficulty() == 3) {
            chanceLimit = 50;
        }

        if (lastRoad == 1) {
            // Example: with endPos.maxValue 300 a roll needs speed 298 or more; below that the
            // knockback is chosen whatever the draw.
            if (speed >= endPos.maxValue - 2 && Resources.nextInt(0, 100) > chanceLimit) {
                setPhase(RACE_PHASE_COUNT);
            } else {
                setPhase(RACE_PHASE_FORWARD);
            }
        } else if (lastRoad == 0) {
            if (speed >= endPos.maxValue - 2 && Resources.nextInt(0, 100) > chanceLimit) {
                setPhase(RACE_PHASE_SKID);
            } else {
                setPhase(RACE_PHASE_REVERSE);
            }
        }

        // In every hit phase mode counts ticks for the flash, the wreck frames and the recovery
        // blink. While moving, the car is pushed by the step applyCollision left in phase:
        // backward in FORWARD and COUNT, forward in REVERSE and SKID.
        if (racePhase == RACE_PHASE_FORWARD || racePhase == RACE_PHASE_REVERSE || racePhase == RACE_PHASE_COUNT || racePhase == RACE_PHASE_SKID || racePhase == RACE_PHASE_CHASE) {
            this.mode++;
            if (racePhase != RACE_PHASE_FORWARD && racePhase != RACE_PHASE_COUNT) {
                if ((racePhase == RACE_PHASE_REVERSE || racePhase == RACE_PHASE_SKID) && speed > 0) {
                    startX = startPos.forward(phase, (byte) 0);
                    if (startPos.finished) {
                        startPos.setState((byte) 0, (byte) 1);
                    }
                }
            } else if (speed > 0) {
                startX = startPos.backward(phase, (byte) 0);
                if (startPos.finished) {
                    startPos.setState((byte) 1, (byte) 1);
                }
            }
            // Requests a frame walk back toward centre, 7 from the mirrored side and 8 from the
            // body side; updateAnimation acts on it next tick.
            if (loopPos > DRIVE_FRAME_COUNT) {
                newLoopPos = 7;
            } else if (loopPos < DRIVE_FRAME_COUNT) {
                newLoopPos = 8;
            }

            if (racePhase != RACE_PHASE_FORWARD && racePhase != RACE_PHASE_REVERSE) {
                if (racePhase == RACE_PHASE_COUNT || racePhase == RACE_PHASE_SKID) {
                    // The wreck frame advances at mode 4, 8 and 12 while the car still moves, and
                    // stops at 3.
                    if (this.mode % 4 == 0 && frameOffset < 3 && speed > 0) {
                        frameOffset++;
                    }

                    if (racePhase == RACE_PHASE_COUNT) {
                        wreckSprite.setFrame(frameOffset);
                    } else {
                        standWreckSprite.setFrame(frameOffset);
                    }

                    // The roll ends when the car stops or the 3000 ms set by startCrashRoll or
                    // startMirroredCrashRoll pass. Speed is then zeroed and recovery (CHASE) begins.
                    if (speed <= 0 || System.currentTimeMillis() > endTime) {
                        speed = 0;
                        endPos.value = 0;
                        setPhase(RACE_PHASE_CHASE);
                    }
                    // The engine value decays toward 0 on every roll tick.
                    startTime = endPos.decayTo(0);
                    return;
                }
                if (racePhase == RACE_PHASE_CHASE) {
                    // Recovery slides the car toward posX − frameWidth/2 from the side recoverySide
                    // recorded. Setting lastY = 0 marks arrival, which plays the start smoke and
                    // returns to INACTIVE.
                    if (recoverySide == -1) {
                        if (startX > posX - (body.frameWidth >> 1)) {
                            startX = startPos.forward(phase, (byte) 0);
                        } else {
                            startX = posX - (body.frameWidth >> 1);
                            lastY = 0;
                        }
                    } else if (recoverySide == 1) {
                        if (startX < posX - (body.frameWidth >> 1)) {
                            startX = startPos.backward(phase, (byte) 0);
                        } else {
                            startX = posX - (body.frameWidth >> 1);
                            lastY = 0;
                        }
                    }

                    // Speed stays 0 throughout recovery and the frame request returns to state 0.
                    speed = 0;
                    endPos.value = 0;
                    startTime = endPos.decayTo(0);
                    newLoopPos = 0;
                    if (lastY == 0) {
                        startSmokePending = true;
                        triggerStartSmoke();
                        setPhase(RACE_PHASE_INACTIVE);
                    }
                }
            } else {
                // During a knockback the engine heads for the target that applyCollision stored in
                // score.
                if (slowingDown) {
                    startTime = endPos.decayTo(score);
                } else {
                    startTime = endPos.increaseTo(score);
                }

                // At endTime the knockback ends: steering resumes for keys still held, the held
                // flags are cleared, and INACTIVE is restored.
                if (System.currentTimeMillis() > endTime) {
                    steeringLeft = isLeftDown;
                    steeringRight = isRightDown;
                    isRightDown = false;
                    isLeftDown = false;
                    setPhase(RACE_PHASE_INACTIVE);
                    skipEngineUpdate = true;
                    return;
                }
            }
        }
    }

    /**
     * Paints body, standSprite or the wreck according to phase and loopPos, then the smoke effects
     * and the hit flash, all placed from lastX and offsetY; nothing is drawn before setBody.
     */
    public final void render(Graphics g) {
        if (body == null) {
            return;
        }
        if (racePhase != RACE_PHASE_COUNT && racePhase != RACE_PHASE_SKID) {
            if (racePhase == RACE_PHASE_CHASE) {
                // blink while recovering
                if (this.mode % 2 == 0) {
                    body.paint(g, lastX, this.offsetY);
                }
            } else if (loopPos <= DRIVE_FRAME_COUNT) {
                // shakeRange is 1 only while moving, so a moving car jitters vertically by the
                // Resources.nextInt(0, 1) draw and a stopped car is drawn steady.
                int shakeRange = 0;
                if (speed > 0) {
                    shakeRange = 1;
                }
                byte vibe = (byte) Resources.nextInt(0, shakeRange);
                body.paint(g, lastX, this.offsetY + vibe);
            } else if (loopPos > DRIVE_FRAME_COUNT) {
                int shakeRange = 0;
                if (speed > 0) {
                    shakeRange = 1;
                }
                byte vibe = (byte) Resources.nextInt(0, shakeRange);
                // With TRANS_MIRROR the reference pixel (0, 0) sits at the flipped image's
                // top-right corner, so placing it at lastX + frameWidth puts the mirrored frame
                // where body would be.
                standSprite.setRefPixelPosition(lastX + body.frameWidth, this.offsetY + vibe);
                standSprite.paint(g);
            }
        } else {
            // Aligns the bottom of the wreck with the bottom of the body: body height 30 and wreck
            // height 40 draw the wreck 10 pixels higher.
            int wreckY = this.offsetY - (wreckSprite.frameHeight - body.frameHeight);
            if (racePhase == RACE_PHASE_COUNT) {
                wreckSprite.paint(g, lastX, wreckY);
            } else {
                standWreckSprite.setRefPixelPosition(lastX + body.frameWidth, wreckY);
                standWreckSprite.paint(g);
            }
        }

        if (speed > 0) {
            if (animState == 6) {
                // State 6 paints the smoke twice: centred under the car 6 pixels lower, and 30
                // pixels to the right level with the car's bottom.
                m_derrapeSprite.paint(g, lastX + (body.frameWidth >> 1) - (m_derrapeSprite.frameWidth >> 1), this.offsetY + body.frameHeight - m_derrapeSprite.frameHeight + 6);
                m_derrapeSprite.paint(g, lastX + (body.frameWidth >> 1) - (m_derrapeSprite.frameWidth >> 1) + 30, this.offsetY + body.frameHeight - m_derrapeSprite.frameHeight);
            } else if (animState == 5) {
                // State 5 paints the mirrored smoke 10 and 30 pixels left of the unmirrored
                // position, again with the first copy 6 pixels lower.
                standBackSprite.setRefPixelPosition(lastX + (body.frameWidth >> 1) - (m_derrapeSprite.frameWidth >> 1) - 10 + m_derrapeSprite.frameWidth, this.offsetY + body.frameHeight - m_derrapeSprite.frameHeight + 6);
                standBackSprite.paint(g);
                standBackSprite.setRefPixelPosition(lastX + (body.frameWidth >> 1) - (m_derrapeSprite.frameWidth >> 1) - 30 + m_derrapeSprite.frameWidth, this.offsetY + body.frameHeight - m_derrapeSprite.frameHeight);
                standBackSprite.paint(g);
            }
        }

        if (startSmokeActive) {
            // Two start-smoke copies at half body height, one flush with each side of the body.
            m_arranqueSprite.paint(g, lastX, this.offsetY + (body.frameHeight >> 1));
            m_arranqueSprite.paint(g, lastX + body.frameWidth - m_arranqueSprite.frameWidth, this.offsetY + (body.frameHeight >> 1));
        }

        // crash flash during the first ticks of a hit
        if (this.mode >= 1 && this.mode < 13) {
            // The flash frame changes every 4 ticks: mode 1–4 frame 0, 5–8 frame 1, 9–12 frame 2.
            // It is painted only in FORWARD at the car's left edge and REVERSE at its right edge,
            // although mode also counts during rolls and recovery.
            if (this.mode >= 1 && this.mode < 5) {
                m_choqueSprite.setFrame((byte) 0);
            } else if (this.mode >= 5 && this.mode < 9) {
                m_choqueSprite.setFrame((byte) 1);
            } else if (this.mode >= 9 && this.mode < 13) {
                m_choqueSprite.setFrame((byte) 2);
            }

            if (racePhase == RACE_PHASE_FORWARD) {
                m_choqueSprite.paint(g, lastX, this.offsetY - body.frameHeight / 2 + m_choqueSprite.frameHeight / 2);
                return;
            }
            if (racePhase == RACE_PHASE_REVERSE) {
                m_choqueSprite.paint(g, lastX + body.frameWidth - m_choqueSprite.frameWidth, this.offsetY - body.frameHeight / 2 + m_choqueSprite.frameHeight / 2);
            }
        }
    }
}
