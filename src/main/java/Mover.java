public class Mover {
	public byte kind;
	public int startX = 0;
	public int offsetY = 0;
	public Sprite2 body = null;
	public Gauge startPos = null;
	public Gauge endPos = null;
	public long startTime = 0;
	public boolean steeringLeft = false;
	public boolean steeringRight = false;
	public boolean accelerating = false;
	public boolean braking = false;
	public int posX = 0;
	public int posY = 0;
	public int speed = 0;

	public int savedSpeed = 0;
	public byte speedPos = 0;

	public byte phase = 0;
	public int lastX = 0;
	public int lastY = 0;

	public RaceController owner = null;

	public byte savedBodyFrame = 1;
	public byte lastRoad = -1;

	public byte mode = 0;
	public byte racePhase = 15;
	public int score = 0;
	public int targetY = 0;
	public boolean slowingDown = false;
	public long endTime = 0;
	public int maxSpeed = 400;
	public boolean skipEngineUpdate = false;

	public Mover(RaceController p_controller) {
		this.owner = p_controller;
	}

	/**
	 * body must be set before this call, and p_frame becomes both the shown frame and savedBodyFrame.
	 */
	public final void launch(int p_centerX, int p_bottomY, int p_timeStamp, int p_speed, int p_topSpeed,
			byte p_frame, boolean p_canCall) {

		this.posY = p_bottomY;
		this.posX = p_centerX;

		this.offsetY = p_bottomY - this.body.frameHeight;
		// The given point is the body's bottom centre. With frameWidth 24 and posX 100 the left
		// edge is 88, and the top is posY minus frameHeight.
		this.startX = p_centerX - this.body.frameWidth / 2;
		this.startTime = p_timeStamp;

		this.lastX = this.startX;
		this.startPos = new Gauge(this.startX);
		// endPos is built from the top edge, then its first and second fields are replaced by the
		// speed and the top speed.
		this.endPos = new Gauge(this.offsetY);
		this.endPos.value = p_speed;
		this.endPos.maxValue = p_topSpeed;

		this.body.setFrame(p_frame);
		this.body.x = this.startX;
		this.body.y = this.offsetY;

		this.savedBodyFrame = p_frame;
	}

	public final void pause() {
		this.savedSpeed = this.speed;
		this.savedBodyFrame = body.frame;

	}

	public final void resume() {
		this.speed = this.savedSpeed;
		// Reapplies the body frame that pause recorded.
		this.body.setFrame(savedBodyFrame);

	}

	public final byte rankAgainst(Mover p_other) {
		return this.body.collideWith(p_other.body);
	}

}
