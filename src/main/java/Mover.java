public class Mover {
	public byte direction;
	public int startX = 0;
	public int offsetY = 0;
	public Sprite2 body = null;
	public Pos startPos = null;
	public Pos endPos = null;
	public long timeStamp = 0;
	public boolean active = false;
	public boolean p_tick = false;
	public boolean blocked = false;
	public boolean done = false;
	public int posX = 0;
	public int posY = 0;
	public int savedFrame = 0;

	public int frame = 0;
	public byte speedIndex = 0;

	public byte phase = 0;
	public int lastX = 0;
	public int lastY = 0;

	public RaceController world = null;

	public byte currentState = 1;
	public byte lastStep = -1;

	public byte mode = 0;
	public byte maxLevel = 15;
	public int targetX = 0;
	public int targetY = 0;
	public boolean loop = false;
	public long startTime = 0;
	public int maxSpeed = 400;
	public boolean paused = false;

	public Mover(RaceController p_controller) {
		this.world = p_controller;
	}

	/**
	 * body must be set before this call, and p_cmd becomes both the shown frame and currentState.
	 */
	public final void launch(int p_negOffset, int p_offsetY, int p_timeStamp, int p_targetX, int p_targetY,
			byte p_cmd, boolean p_canCall) {

		this.posY = p_offsetY;
		this.posX = p_negOffset;

		this.offsetY = p_offsetY - this.body.frameHeight;
		// The given point is the body's bottom centre. With frameWidth 24 and posX 100 the left
		// edge is 88, and the top is posY minus frameHeight.
		this.startX = p_negOffset - this.body.frameWidth / 2;
		this.timeStamp = p_timeStamp;

		this.lastX = this.startX;
		this.startPos = new Pos(this.startX);
		// endPos is built from the top edge, then its first and second fields are replaced by the
		// target.
		this.endPos = new Pos(this.offsetY);
		this.endPos.first = p_targetX;
		this.endPos.second = p_targetY;

		this.body.setFrame(p_cmd);
		this.body.x = this.startX;
		this.body.y = this.offsetY;

		this.currentState = p_cmd;
	}

	public final void save() {
		this.frame = this.savedFrame;
		this.currentState = body.frame;

	}

	public final void restore() {
		this.savedFrame = this.frame;
		// Reapplies the body frame that save recorded.
		this.body.setFrame(currentState);

	}

	public final byte rankAgainst(Mover p_other) {
		return this.body.collideWith(p_other.body);
	}

}
