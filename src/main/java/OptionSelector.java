/*
 * A menu widget that lays out labelled MenuCell items vertically or horizontally and handles key
 * navigation, press feedback, a slide-in cursor and a side-scrolling title. The constructor or
 * reset stores the arguments through setup, then start computes positions, builds the cells and
 * selects the first item. After that, each frame calls handleKey for input, then update to advance
 * the timed states, then paint to draw. Presses end after pressDelay and set the public confirmed
 * and choice fields, and back sets backPressed; callers poll these fields. The cursor slides up
 * from the screen bottom until scrollState reaches targetState 2, and only then are arrows drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OptionSelector
{
	/**
	 * One cell per label, built by start. It is null before start and after reset or release, and
	 * update dereferences it, so start must run first.
	 */
	private MenuCell[] items = null;		// cells
	/**
	 * Indexed by item. Navigation skips entries that are false, and horizontal paint draws only a
	 * selected item that is enabled.
	 */
	private boolean[] enabled = null;		// true = enabled, false = disabled;
	
	/**
	 * Holds one sprite per path. When only one path is given, start shares that sprite across
	 * every cell.
	 */
	private Sprite2[] images = null;		// item images

	/**
	 * start sets this to the screen bottom, and updateScroll then raises it to the resting row.
	 */
	private int cursorY = 0;				// current cursor Y

	/**
	 * start zeroes stepX when scrollMode is 0, and zeroes both steps in horizontal layout, so
	 * every cell then shares the origin.
	 */
	private int stepY = 0;					// space between items
	private int stepX = 0;					// space between items

	/**
	 * Each row is {x, y} for one item, filled once by start.
	 */
	private int[][] itemPositions = null;	// positions in each item

	/**
	 * This is cast from items.length, so lists longer than 127 wrap to a wrong count.
	 */
	private byte itemCount = 0;

	public byte selectedIndex;				// selected item index

	public boolean confirmed;				// (item - mid) button activated read
	public boolean backPressed = false;		// back pressed read;
	private byte scrollMode = 0;

	private byte orientation = 0;				// 0 is horizontal, 1 is vertical
	private int originX = 0;
	private int originY = 0;

	private String[] labels = null;			// item titles
	
	/**
	 * Setting this to -1 makes handleKey ignore back; any other value lets back set backPressed.
	 */
	public byte backState = -10;
	
	/**
	 * Index of the last confirmed item; it stays -1 until endPress sets it.
	 */
	public byte choice = -1;

	/**
	 * ItemGroups painted in insertion order, after the background and before the title.
	 */
	private Vector drawables = null;

	public String title = null;
	private int titleX = 0;
	private int titleY = 0;

	public final static byte ORIENTATION_HORIZONTAL = 0;
	public final static byte ORIENTATION_VERTICAL = 1;

	private boolean hasCursor = false;

	private int backgroundColor = 0;
	public boolean alwaysDraw = true;

	private int cursorLeft = 0;
	private int cursorTopY = 0;
	private int cursorRight = 0;
	private int cursorBottomY = 0;

	/**
	 * paintThumb draws an arrow only in state 1. The value stays -1 until initSprites sets 0, and
	 * markArrow sets 2 for the click flash.
	 */
	private byte rightArrowState = -1;	// 0 = no arrow, 1 = static arrow, 2 = arrow pressed
	private byte leftArrowState = -1;	// 0 = no arrow, 1 = static arrow, 2 = arrow pressed
	/**
	 * select stores the arrow states here before changing them, and updateArrows copies them back.
	 */
	private byte savedRightArrowState = -1;
	private byte savedLeftArrowState = -1;

	private int arrowWidth;

	private int itemHeight;

	private boolean[] selectable;

	public boolean drawBackground = false;			// if drawBackground = true >> draw background

	public String disabledButtonPath = "/i_btnMenuDis";
	private Sprite2 disabledButton = null;

	/**
	 * With 0, the cursor follows the selected item's y. With 1 in horizontal layout, the cursor
	 * jumps to cursorTopY or cursorBottomY by side.
	 */
	private byte menuType = -1;
	/**
	 * 0 after a move toward a lower index, 1 toward a higher one. It picks which arrow flashes and
	 * which side paintThumb nudges by one pixel.
	 */
	public byte side = 0;

	private int pressDelay = 200;
	/**
	 * A single deadline shared by the press flash and the scroll flash, so each markArrow call
	 * restarts both.
	 */
	private long pressDeadline       = 0;
	private boolean pressing        = false;
	private boolean scrollingRight  = false;
	private boolean scrollingLeft   = false;

	/**
	 * -1 means not started, 0 means the cursor is sliding in, and 2 means settled. update steps
	 * this toward targetState.
	 */
	private byte scrollState = -1;
	private byte targetState = 0;		// 0 = scrolling, 2 = stopped

	private int scrollDuration = 500;
	private long scrollEnd = 0;
	private int scrollDistance = 0;

	private byte desiredState = ANIMATION_PAUSE;			// 0 = right scrolling, 1 = left scrolling, 2 = pause, 3 = no text scrolling
	private byte motionState = ANIMATION_NONE;
	private byte lastMotion  = ANIMATION_NONE;
	private int pauseDelay = 2000;
	private long pauseUntil = 0;
	private boolean animating = false;

	/**
	 * The end x for the current title slide; baseX is its anchor, set in setPosition.
	 */
	private int animationTarget = 0;
	private byte animationStep = 5;
	private int baseX = 0; 

	/**
	 * The title moves one pixel each time the clock passes nextTick, so at a 100 ms interval it
	 * moves 10 px per second.
	 */
	private long nextTick  = 0;
	private int tickInterval = 100; 

	private Sprite2 leftArrowImage;
	private Sprite2 rightArrowImage;
	private Sprite2 thumb;
	private Sprite2 thumbMarker;

	private int leftArrowX;
	private int leftArrowY ;
	private int rightArrowX ;
	private int rightArrowY ;
	
	/**
	 * When true, paintThumb draws with Graphics primitives; when false, it paints the sprites.
	 */
	private boolean useDrawnGraphics = true;
	
	private final static byte ANIMATION_RIGHT = 0;
	private final static byte ANIMATION_LEFT = 1;
	private final static byte ANIMATION_PAUSE = 2;
	private final static byte ANIMATION_NONE = 3;

	private int margin = (2* GameCanvas.screenWidth / 100);



	// ---------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------
	public OptionSelector(int x, int y, String title, String[] items, byte selected, byte orientation, String[] images, boolean hasCursor, byte menuType, boolean[] selectable, boolean[] enabled)
	{
		animating = false;
		itemCount = 0;
		drawables = new Vector();
		this.labels = null;
		// enabled must be assigned before setup runs, because setup reads enabled[selected].
		this.enabled = enabled;
		

		pressing        = false;
		scrollingRight  = false;
		scrollingLeft   = false;

		scrollState = -1;
		targetState = 0;		// 0 = scrolling, 2 = stopped

		scrollDistance = 0;

		setup(x, y, title, items, selected, orientation, images, hasCursor, menuType, selectable);
	}

	public final void reset(int x, int y, String title, String[] items, byte selected, byte orientation, String[] images, boolean hasCursor, byte menuType, boolean[] selectable, boolean[] enabled)
	{	
		animating = false;
		itemCount = 0;
		// The Vector made by the constructor is cleared and reused, and items and positions are
		// dropped so the next start rebuilds them.
		drawables.removeAllElements();
		this.items = null;
		this.labels = null;
		itemPositions = null;

		// This clears the previous result so callers polling confirmed or backPressed do not see a
		// stale one.
		this.confirmed = false;
		backPressed    = false;
		this.enabled = enabled;
		

		pressing        = false;
		scrollingRight  = false;
		scrollingLeft   = false;

		scrollState = -1;
		targetState = 0;		// 0 = scrolling, 2 = stopped

		scrollDistance = 0;

		setup(x, y, title, items, selected, orientation, images, hasCursor, menuType, selectable);
	}

	private void setup(int x, int y, String title, String[] items, byte selected, byte orientation, 
			String[] images, boolean hasCursor, byte menuType, boolean[] selectable)
	{
		// setting basic parameters
		this.selectedIndex = selected;

		// If the requested item is disabled, this scans forward to the first enabled one. With
		// enabled {true,false,true} and selected 1, the result is 2; if nothing after it is
		// enabled, the disabled index stays.
		if (!enabled[selected])
		{
			for (byte z = this.selectedIndex; z < enabled.length; z++)
			{
				if (enabled[z])
				{
					this.selectedIndex = z;
					break;
				}
			}
		}

		this.orientation = orientation;
		this.title = title;
		this.hasCursor = hasCursor;

		this.selectable = selectable;

		// The shared disabled-button sprite is loaded only when some item is unselectable; once it
		// exists, later iterations do nothing.
		for (byte b = 0; b < this.selectable.length; b++)
		{
			if (!this.selectable[b])
			{
				if (disabledButton == null)
				{
					disabledButton = new Sprite2(disabledButtonPath, 2, 2);
					break;
				}
			}
		}

		this.menuType = menuType;

		// loading labels
		if (items != null)
		{
			itemCount = (byte)items.length; 
			// The labels go into a new array of the same strings, so changes to the caller's array
			// later do not affect the cells.
			this.labels = new String[itemCount];
			for (int i = 0; i < this.itemCount; i++)
			{
				this.labels[i] = items[i];
			}
		}

		// --- loading UI images ---
		if (images != null)
		{
			this.images = new Sprite2[images.length];
			for (byte b = 0; b < images.length; b++)
			{
				this.images[b] = new Sprite2(images[b], 2, 2);
			}
		}

		int halfWidth;
		
		if (this.images != null)
		{
			halfWidth = GameCanvas.centerX;
			// arrowWidth is 30% of centerX, so a centerX of 120 gives 36. itemHeight comes from
			// the first image's frame, or from the line spacing when there are no images.
			arrowWidth = GameCanvas.centerX * 30 / 100;
			itemHeight = this.images[0].frameHeight;
		}
		else
		{
			halfWidth = GameCanvas.fullWidth >> 1;
			arrowWidth = GameCanvas.centerX * 30 / 100;
			itemHeight = GameCanvas.lineSpacing;
		}

		// x == -1 centers the list. With images, halfWidth equals centerX, so originX becomes 0.
		if (x == -1)
		{
			this.originX = (GameCanvas.centerX) - halfWidth;
		}
		else
		{
			this.originX = x;
		}

		if (y == -1)
		{
			// y == -1 centers the list vertically. With centerY 160, itemSpacing 30 and 4 items,
			// originY = 160 - 60 = 100.
			this.originY = GameCanvas.centerY - ((Resources.itemSpacing * this.itemCount) >> 1);
		}
		else
		{
			this.originY = y;
		}

		// The cursor sprites are built once and survive reset. Without a cursor, targetState 2
		// makes update settle the scroll state without a slide.
		if (this.hasCursor)
		{
			if (leftArrowImage == null)
			{
				initSprites();
			}
		}
		else
		{
			this.targetState = 2;
		}

		stepY = Resources.itemSpacing;
		stepX = Resources.itemSpacing;
	}

	/**
	 * Builds placeholder sprites sized in code. The thumb is 82 px wide and centered; the arrow
	 * offsets are 13% and 73% of its width (10 and 59 px), and the marker sits at its middle, at
	 * thumb.x + 41 - 5.
	 */
	private void initSprites()
	{
		// -- creating thumb --
		thumb = new Sprite2("", 1, 1);
		thumb.frameWidth = 82;
		thumb.frameHeight = GameCanvas.lineSpacing;

		leftArrowImage = new Sprite2("", 1, 1);
		rightArrowImage = new Sprite2("", 1, 1);

		thumbMarker = new Sprite2("", 1, 1);
		thumbMarker.frameWidth = 10;
		thumbMarker.frameHeight = 8;

		rightArrowState = 0;
		leftArrowState = 0;
		savedRightArrowState = 0;
		savedLeftArrowState = 0;
		
		thumb.x = GameCanvas.centerX - (thumb.frameWidth >> 1);
		
		leftArrowX  = (thumb.frameWidth * 13 / 100);
		leftArrowY  = (thumb.frameHeight * 42 / 100);

		rightArrowX = (thumb.frameWidth * 73 / 100);
		rightArrowY = (thumb.frameHeight * 42 / 100);

		thumbMarker.x = thumb.x + (thumb.frameWidth >> 1) - (thumbMarker.frameWidth >> 1);
	}

	/**
	 * Returns the height of the first image, or the line spacing; the byte cast wraps any height
	 * over 127.
	 */
	public final byte getHeaderHeight()
	{
		byte result = 0;

		if (this.images != null)
		{
			if (this.images[0] != null)
			{
				result = (byte)this.images[0].frameHeight;
			}
			else
			{
				result = (byte)GameCanvas.lineSpacing;
			}
		}
		else
		{
			result = (byte)GameCanvas.lineSpacing;
		}

		return result;
	}

	/**
	 * Places the title. If the title is wider than the screen, this turns on the back-and-forth
	 * animation and anchors baseX at offsetX + animationStep, which beginForward and beginBackward
	 * measure from.
	 */
	public final void setPosition(int x, int y)
	{
		this.titleX = x;

		baseX = this.titleX;

		if (GameCanvas.measureText(this.title) > GameCanvas.screenWidth)
		{
			animating = true;
			baseX = GameCanvas.offsetX + animationStep;
		}

		this.titleY = y;
	}

	public final void addSprite(ItemGroup drawable)
	{
		drawables.addElement(drawable);
	}

	// ---------------------------------------------------------------------------
	// start()
	// ---------------------------------------------------------------------------
	public final void start()
	{
		// Positions are computed only while itemPositions is null, so start can run again without
		// moving cells; reset nulls the array to force a recompute.
		switch(scrollMode)
		{
		case 0:
			stepX = 0;
			break;
		case 1:
			stepY = 0;
			break;
		}

		if (orientation == ORIENTATION_HORIZONTAL)
		{
			stepX = 0;
			stepY = 0;
		}

		// setup items
		if (this.itemPositions == null)
		{
			// With originY 100 and stepY 30, item 2 sits at y 160. In horizontal layout both steps
			// are 0, so every item is at the origin.
			itemPositions = new int[itemCount][2];
			for (int i = 0; i < itemCount; i++)
			{
				itemPositions[i][0] = (originX + (this.stepX * i));
				itemPositions[i][1] = (originY + (this.stepY * i));
			}
		}

		// create cells
		if ((this.items == null) && (this.labels != null))
		{
			// An item that is not selectable gets the shared disabled sprite. Several images give
			// each item its own sprite with mode 0, and one image is shared with mode 1.
			items = new MenuCell[itemCount];
			for (int i = 0; i < itemCount; i++)
			{
				if (this.images != null)
				{
					if (this.images.length > 1)
					{
						if (this.selectable[i])
						{
							items[i] = new MenuCell(this.images[i], labels[i], (byte) 0, this.selectable[i], this.enabled[i], this.orientation);
						}
						else
						{
							items[i] = new MenuCell(this.disabledButton, labels[i], (byte) 0, this.selectable[i], this.enabled[i], this.orientation);
						}
					}
					else
					{
						if (this.selectable[i])
						{
							items[i] = new MenuCell(this.images[0], labels[i], (byte) 1, this.selectable[i], this.enabled[i], this.orientation);
						}
						else
						{
							items[i] = new MenuCell(this.disabledButton, labels[i], (byte) 1, this.selectable[i], this.enabled[i], this.orientation);
						}
					}
				}
				else
				{
					if (this.selectable[i])
					{
						items[i] = new MenuCell(null, labels[i], (byte) 1, this.selectable[i], this.enabled[i], this.orientation);
					}
					else
					{
						items[i] = new MenuCell(null, labels[i], (byte) 1, this.selectable[i], this.enabled[i], this.orientation);
					}
				}
				items[i].setPosition(itemPositions[i]);
			}
		}

		// define cursor limits
		if ((this.itemCount != 0) && (this.hasCursor))
		{		
			// Vertical limits bracket the first cell, with arrowWidth + 4 px to the left and 4 px
			// past its width; moveCursor then moves the y limits to the chosen row.
			if (this.orientation == ORIENTATION_VERTICAL)
			{
				cursorLeft = (this.itemPositions[0][0] - this.arrowWidth - 4);
				cursorRight = (this.itemPositions[0][0] + this.items[0].getItemWidth() + 4);
				cursorTopY = this.itemPositions[0][1];
				cursorBottomY = this.itemPositions[0][1];
			}
			else if (this.orientation == ORIENTATION_HORIZONTAL)
			{
				int cellWidth = GameCanvas.fullWidth;

				if ((this.images != null) && (this.images[0] != null))
				{
					cellWidth = this.items[0].getItemWidth();
				}

				// The cursor spans the middle of the first cell, 27% in from each side: with cellWidth
				// 200, inset is 54 and the right limit is also pulled in by arrowWidth.
				int inset = (cellWidth * 27 / 100);

				this.cursorLeft   = (this.itemPositions[0][0] + inset);
				this.cursorRight  = (this.itemPositions[0][0] + cellWidth - inset - this.arrowWidth);
				// Both y limits sit half a line below the first cell, so top and bottom coincide.
				this.cursorTopY   = (this.itemPositions[0][1] + (GameCanvas.lineSpacing >> 1));
				this.cursorBottomY   = (this.itemPositions[0][1] + (GameCanvas.lineSpacing >> 1));
			}
		}

		// moveCursor may set cursorY, but the next line overrides it so the cursor always starts
		// at the screen bottom and slides up.
		moveCursor(this.selectedIndex, (byte)1);

		cursorY = GameCanvas.screenHeight;
		if (this.hasCursor)
		{
			thumb.y = GameCanvas.screenHeight;
		} 

		// select also sets the horizontal arrow states; selecting the current index deselects it
		// and then reselects it.
		select(this.selectedIndex);

		// This starts the tick clock, so the title does not jump on the first update.
		nextTick = System.currentTimeMillis() + tickInterval;
	}

	/**
	 * Sets the cursor's resting row. With apply set, it also moves the cursor there now; otherwise
	 * the new row is used by the next slide or press.
	 */
	public final void setListY(int y, boolean apply)
	{
		this.cursorTopY = y;
		this.cursorBottomY = y;

		if (apply)
		{
			this.cursorY = y;
			if (this.hasCursor)  this.thumb.y = y;
		}
	}

	/**
	 * Unloads every sprite and drops the arrays. Because labels become null, start will not
	 * rebuild cells, so reset must run before the selector is used again.
	 */
	public final void release()
	{
		if (this.images != null)
		{
			for (byte b = 0; b < this.images.length; b++)
			{
				if (this.images[b] != null)
				{
					this.images[b].unloadImage();
					this.images[b] = null;
				}
			}
		}

		this.images = null;

		this.items = null;

		this.itemPositions = null;
		this.labels = null;

		if (leftArrowImage != null) 
		{
			leftArrowImage.unloadImage();
			leftArrowImage = null;
		}

		if (rightArrowImage != null) 
		{
			rightArrowImage.unloadImage();
			rightArrowImage = null;
		}

		if (thumb != null)
		{
			thumb.unloadImage();
			thumb = null;
		}

		if (thumbMarker != null)
		{
			thumbMarker.unloadImage();
			thumbMarker = null;
		}

		if (this.disabledButton != null)
		{
			this.disabledButton.unloadImage();
			this.disabledButton = null;
		}

		System.gc();
	}

	// --------------------------------------------------------------------------
	// moveCursor()
	// --------------------------------------------------------------------------
	private void moveCursor(byte newItem, byte side)
	{
		// Stores the move direction for markArrow and the pressed-look offset in paintThumb.
		this.side = side;

		if (this.hasCursor)
		{
			if (orientation == ORIENTATION_VERTICAL)
			{
				cursorTopY = this.itemPositions[newItem][1];
				cursorBottomY = this.itemPositions[newItem][1];
			}
			else
			{
				if (this.menuType == 1)
				{
					if (side == 0)
					{
						this.cursorY = this.cursorTopY;
						this.thumb.y = this.cursorTopY;
					}
					else 
					{
						this.cursorY = this.cursorBottomY;	
						this.thumb.y = this.cursorBottomY;			
					}
				}
			}
		}

		// With menuType 0, the cursor follows the new item's y in either orientation.
		if (this.menuType == 0)
		{
			this.cursorY = this.itemPositions[newItem][1];

			if (this.hasCursor)
			{
				this.thumb.y = this.itemPositions[newItem][1];
			}
		}
	}

	// --------------------------------------------------------------------------
	// handleKey()
	// -------------------------------------------------------------------------- 
	public final void handleKey(int gameAction, int keyCode)
	{
		// HANDLE KEYS
		byte button = GameCanvas.getKeyDirection(gameAction, keyCode);

		// The direction helper's -1 is treated as back, and 1 is treated as a press in the same
		// way as fire.
		if (button == -1)
		{
			// backState defaults to -10, so back sets backPressed unless backState was set to -1.
			if (this.backState != -1)
			{
				backPressed = true;
			}
			return;
		}
		else if (button == 1)
		{
			if (this.selectable[selectedIndex])
			{
				beginPress();
			}

			// Confirming during the slide-in snaps the cursor to its resting row and sets
			// targetState 2, so the slide ends on the next update.
			if (this.scrollState == 0)
			{
				int targetY = itemPositions[selectedIndex][1];

				if (orientation == ORIENTATION_HORIZONTAL)
				{
					targetY = cursorBottomY;
				}

				targetState = 2;
				cursorY = targetY;
				if (this.hasCursor)  this.thumb.y = targetY;
			}
		}

		// keys 2 / 4 or up / left
		if ((keyCode == 50) || (keyCode == 52) || (gameAction == 1) || (gameAction == 2))
		{
			// Navigation is ignored while the cursor is still sliding in.
			if (this.scrollState == 0)
			{
				return;
			}

			// Walks back to the nearest enabled item. If the selection is 3 and enabled[2] is
			// false but enabled[1] is true, item 1 is chosen; if none is found, nothing changes.
			if ((this.selectedIndex - 1) >= 0)
			{
				for (byte g = ((byte)(this.selectedIndex - 1)); g >= 0; g--)
				{
					if (this.enabled[g])
					{
						if (orientation == ORIENTATION_HORIZONTAL)
						{
							beginLeftScroll();
						}
						moveCursor(g, (byte)0);
						select(g);
						break;
					}
				}
			}
		}
		// keys 8 / 6 or down / right
		else if ((keyCode == 56) || (keyCode == 54) || (gameAction == 6) || (gameAction == 5))
		{
			if (this.scrollState == 0)
			{
				return;
			}

			// Walks forward to the nearest enabled item; with no enabled item ahead, the selection
			// stays.
			if ((this.selectedIndex + 1) < this.itemCount)
			{
				for (byte b = ((byte)(this.selectedIndex + 1)); b < this.itemCount; b++)
				{
					if (this.enabled[b])
					{
						if (orientation == ORIENTATION_HORIZONTAL)
						{
							beginRightScroll();
						}
						moveCursor(b, (byte)1);
						select(b);
						break;
					}
				}
			}
		}
		// key 5 or fire
		else if ((keyCode == 53) || (gameAction == 8))
		{
			if (this.selectable[this.selectedIndex])
			{
				beginPress();
			}

			if (this.scrollState == 0)
			{
				int targetY = itemPositions[selectedIndex][1];

				if (orientation == ORIENTATION_HORIZONTAL)
				{
					targetY = cursorBottomY;
				}

				targetState = 2;
				cursorY = targetY;
				if (this.hasCursor)  this.thumb.y = targetY;
			}
		}
	}

	/**
	 * Flags the right-scroll flash; update clears it once pressDeadline passes.
	 */
	private void beginRightScroll()
	{
		this.scrollingRight = true;
		markArrow();
	}

	private void beginLeftScroll()
	{
		this.scrollingLeft = true;
		markArrow();
	}

	/**
	 * Starts the press flash. The cell shows its pressed look, and update calls endPress about 200
	 * ms later, which sets confirmed.
	 */
	private void beginPress()
	{
		this.pressing = true;

		if (this.menuType == 1)
		{
			this.cursorY = this.cursorTopY;
			if (this.hasCursor)  this.thumb.y = this.cursorTopY;
		}

		this.items[selectedIndex].press();
		markArrow();
	}

	/**
	 * Sets the arrow on the side of the last move to the click state 2 and restarts the shared
	 * deadline.
	 */
	private void markArrow()
	{
		if (this.side == 0)
		{
			leftArrowState = 2;		// 2 = clicking
		}
		else if (this.side == 1)
		{
			rightArrowState = 2;	// 2 = clicking
		}

		pressDeadline = System.currentTimeMillis() + pressDelay;
	}

	/**
	 * Clears the flag so paintThumb stops nudging the arrow and update stops checking the
	 * deadline.
	 */
	private void endRightScroll()
	{
		this.scrollingRight = false;
		updateArrows();
	}

	private void endLeftScroll()
	{
		this.scrollingLeft = false;
		updateArrows();
	}

	private void endPress()
	{
		if (this.selectable[selectedIndex])
		{
			// Only selectable items report activation; callers read confirmed and choice.
			this.confirmed = true;
			this.choice = selectedIndex;
		}

		// Drops the cell's pressed look, and clearing pressing lets paintThumb draw arrows again
		// and lets the slide-in resume.
		this.items[selectedIndex].unpress();
		updateArrows();
		this.pressing = false;
	}

	/**
	 * Restores the saved state of an arrow whose scroll flag is still set; left is checked first.
	 */
	private void updateArrows()
	{
		if (this.scrollingLeft)
		{
			leftArrowState = savedLeftArrowState;
		}
		else if (this.scrollingRight)
		{
			rightArrowState = savedRightArrowState;
		}
	}
	/**
	 * Moves the highlight and, in horizontal layout, picks which arrows show. The first item shows
	 * only the right arrow and the last only the left. A middle item hides an arrow whose end
	 * neighbor is disabled: with 4 items, enabled[3] false and selection 2, the right arrow is
	 * hidden.
	 */
	private void select(byte newItem)
	{
		if ((newItem >= 0) && (this.items != null))
		{
			this.items[selectedIndex].deselect();
		}

		selectedIndex = newItem;

		if (this.items != null)
		{
			this.items[selectedIndex].select();
		}

		if (this.orientation == ORIENTATION_HORIZONTAL)
		{
			if ((this.selectedIndex == 0) || (this.selectedIndex == itemCount - 1))
			{
				if (this.selectedIndex == 0)
				{
					this.savedRightArrowState = this.rightArrowState;
					this.savedLeftArrowState  = this.leftArrowState;

					this.rightArrowState = 1;
					this.leftArrowState = 0;
				}
				else if (this.selectedIndex == itemCount - 1)
				{
					this.savedRightArrowState = this.rightArrowState;
					this.savedLeftArrowState  = this.leftArrowState;

					this.rightArrowState = 0;
					this.leftArrowState = 1;
				}
			}
			else 
			{
				this.savedRightArrowState = this.rightArrowState;
				this.savedLeftArrowState  = this.leftArrowState;

				if (!this.enabled[0] && (this.selectedIndex == 1))
				{
					this.leftArrowState = 0;
				}
				else
				{
					this.leftArrowState = 1;
				}

				if (!this.enabled[itemCount - 1] && (this.selectedIndex == ((itemCount - 1) - 1)))
				{
					this.rightArrowState = 0;
				}
				else
				{
					this.rightArrowState = 1;
				}
			}
		}
	}

	/**
	 * Accepts only pause to right or left, and right, left or none to pause. Any other request
	 * leaves motionState as it is, so updateMotion asks again each frame. lastMotion keeps the
	 * last direction so the pause knows which way to go next.
	 */
	private void setMotion(byte state)
	{
		boolean proceed = false;

		switch(state)
		{
		case ANIMATION_RIGHT:
			if (motionState == ANIMATION_PAUSE)
			{
				proceed = beginForward();
			}
			break;
		case ANIMATION_LEFT:
			if (motionState == ANIMATION_PAUSE)
			{
				proceed = beginBackward();
			}
			break;
		case ANIMATION_PAUSE:
			if ((motionState == ANIMATION_RIGHT) || (motionState == ANIMATION_LEFT) || (motionState == ANIMATION_NONE))
			{
				proceed = beginPause();
			}
			break;
		}

		if (proceed)
		{
			motionState = state;

			if ((motionState == ANIMATION_LEFT) || (motionState == ANIMATION_RIGHT) || (motionState == ANIMATION_NONE))
			{
				lastMotion = motionState;
			}
		}
	}

	private boolean beginForward()
	{
		// The target is baseX plus half the title width plus one step; baseX 5, width 300 and step
		// 5 give 160.
		int midWidth = ((GameCanvas.measureText(this.title)) >> 1);
		animationTarget = baseX + midWidth + animationStep;
		nextTick = System.currentTimeMillis() + tickInterval;
		return true;
	}

	private boolean beginBackward()
	{
		int textDifference = GameCanvas.measureText(title) - GameCanvas.screenWidth;

		// With a width of 300 on a 240 screen and baseX 5, the target is 5 - 60 + 150 - 15 = 80.
		animationTarget = (baseX - (textDifference)) + (GameCanvas.measureText(this.title) >> 1) - (animationStep * 3);
		nextTick = System.currentTimeMillis() + tickInterval;
		return true;
	}

	private boolean beginPause()
	{
		pauseUntil = System.currentTimeMillis() + pauseDelay;
		return true;
	}

	/**
	 * Sliding starts only from -1, which measures the distance first. Settling is accepted from 0
	 * or -1.
	 */
	private void setScrollState(byte state)
	{
		boolean proceed = false;

		switch(state)
		{
		case 0:	// start scrolling
			if (scrollState == -1)
			{
				proceed = beginScroll();
			}
			break;
		case 2:	// end scrolling
			if ((scrollState == 0) || (scrollState == -1))  proceed = true;
			break;
		}

		if (proceed)
		{
			scrollState = state;
		}
	}

	/**
	 * The distance is from the screen bottom to the resting row; with a height of 320 and a row at
	 * 200, it is 120.
	 */
	private boolean beginScroll()
	{
		scrollEnd = System.currentTimeMillis() + scrollDuration;

		if (this.orientation == ORIENTATION_VERTICAL)
		{
			scrollDistance = GameCanvas.screenHeight - this.itemPositions[this.selectedIndex][1];
		}
		else if (this.orientation == ORIENTATION_HORIZONTAL)
		{
			scrollDistance = GameCanvas.screenHeight - this.cursorBottomY;
		}

		return true;
	}

	/**
	 * scrollEnd holds the end time of the slide-in (start plus scrollDuration), so elapsed is
	 * time spent so far: with 500 ms and 200 ms gone, percent is 40 and the cursor sits 40% of
	 * scrollDistance above the screen bottom.
	 */
	private void updateScroll()
	{
		long elapsed = scrollDuration - (scrollEnd - System.currentTimeMillis());

		long percent = (elapsed * 100) / scrollDuration;
		long shift = ((percent * scrollDistance) / 100);

		// A clock reading before the start gives a negative shift, so the result is clamped at the
		// screen bottom.
		int scrollY = ((int)(GameCanvas.screenHeight - shift));

		if (scrollY >= GameCanvas.screenHeight)
		{
			scrollY = GameCanvas.screenHeight;
		}

		cursorY = scrollY;
		if (this.hasCursor)  thumb.y = scrollY;

		int restY = this.itemPositions[this.selectedIndex][1];

		if (this.orientation == ORIENTATION_HORIZONTAL)
		{
			// This expression reduces to cursorBottomY.
			restY = (GameCanvas.screenHeight - (GameCanvas.screenHeight - this.cursorBottomY));
		}

		// Reaching the row, or elapsed not being positive, ends the slide; update then moves
		// scrollState to 2, which lets arrows be drawn.
		if ((cursorY <= restY) || (elapsed <= 0))
		{
			targetState = 2;
			cursorY = restY;
			if (this.hasCursor)  this.thumb.y = restY;
		}
	}

	/**
	 * While animating, the title creeps one pixel per tick toward the target, pauses for 2 s when
	 * it gets there, then heads the other way; after none, it goes right first.
	 */
	private void updateMotion()
	{
		if (animating)
		{
			if (motionState == ANIMATION_RIGHT)
			{
				if (titleX < animationTarget)
				{
					if (System.currentTimeMillis() > nextTick)
					{
						titleX++;
						nextTick = System.currentTimeMillis() + tickInterval;
					}
				}
				else
				{
					desiredState = ANIMATION_PAUSE;
				}
			}
			else if (motionState == ANIMATION_LEFT)
			{
				if (titleX > animationTarget)
				{
					if (System.currentTimeMillis() > nextTick)
					{
						titleX--;
						nextTick = System.currentTimeMillis() + tickInterval;
					}
				}
				else
				{
					desiredState = ANIMATION_PAUSE;
				}
			}
			else if (motionState == ANIMATION_PAUSE)					// pause
			{
				if (System.currentTimeMillis() > pauseUntil)
				{
					if ((lastMotion == ANIMATION_LEFT) || (lastMotion == ANIMATION_NONE))
					{
						desiredState = ANIMATION_RIGHT;
					}
					else if (lastMotion == ANIMATION_RIGHT)
					{
						desiredState = ANIMATION_LEFT;
					}
				}
			}
		}

		// desiredState starts at pause and motionState at none, so the first call enters pause
		// even when the title is not animating.
		if (desiredState != motionState)
		{
			setMotion(desiredState);
		}
	}

	// --------------------------------------------------------------------------
	// updates
	// --------------------------------------------------------------------------
	public final void update()
	{
		updateMotion();

		for (byte j = 0; j < this.items.length; j++)
		{
			items[j].update();
		}

		// The slide holds still while a press is in progress.
		if (this.scrollState == 0)
		{
			if (!this.pressing)
			{
				updateScroll();
			}
		}

		if (pressing && (System.currentTimeMillis() > pressDeadline))
		{
			endPress();
		}

		// The scroll flash ends on the same deadline as the press flash.
		if (this.orientation == ORIENTATION_HORIZONTAL)
		{
			if (this.scrollingRight)
			{
				if (System.currentTimeMillis() > pressDeadline)
				{
					endRightScroll();
				}
			}
			else if (this.scrollingLeft)
			{
				if (System.currentTimeMillis() > pressDeadline)
				{
					endLeftScroll();
				}
			}
		}

		// This runs last, so a slide that finished this frame is recorded as settled in the same
		// update.
		if (this.scrollState != targetState)
		{
			setScrollState(targetState);
		}
	}

	// --------------------------------------------------------------------------
	// paint()
	// --------------------------------------------------------------------------
	public final void paint(Graphics g)
	{
		// background
		if (((this.orientation == ORIENTATION_HORIZONTAL) || !this.alwaysDraw) && this.drawBackground)
		{
			// The fill and the shared background are drawn only in horizontal layout or when
			// alwaysDraw is false, and only if drawBackground is set.
			g.setColor(this.backgroundColor);
			g.fillRect(GameCanvas.offsetX ,GameCanvas.offsetY, GameCanvas.screenWidth ,GameCanvas.screenHeight);
			ItemGroup.drawBackground(g);
		}

		// drawables
		if (!drawables.isEmpty())
		{
			for (int i = 0; i < drawables.size(); i++)
			{
				ItemGroup gr = (ItemGroup)drawables.elementAt(i);
				gr.paint(g);
			}
		}

		// items
		// draw title
		if (title.compareTo("") != 0)
		{
			GameCanvas.fontRenderer.drawBoldString(g, this.title, this.titleX, this.titleY, 0xffffffff);
		}

		// draw item
		if (this.items != null)
		{
			// Horizontal layout draws just the first cell that is both selected and enabled,
			// because all cells share one spot.
			if (this.orientation == ORIENTATION_HORIZONTAL)
			{
				for (int i = 0; i < itemCount; i++)
				{
					if (items[i].selected && this.enabled[i])
					{
						items[i].draw(g);
						break;
					}
				}
			}
			else
			{
				for (int i = 0; i < itemCount; i++)
				{
					items[i].draw(g);
				}
			}
		}

		if (this.items != null)
		{
			if (this.hasCursor) 
			{
				paintThumb(g);
			}
		}
	}

	private void paintThumb(Graphics g)
	{
		int showingArrow = 0;

		int addFwd = 0 ;
		int addBack = 0 ;

		// During a scroll flash, the arrow on the side of the move is offset by one pixel to look
		// pressed.
		showingArrow = ((scrollingRight) || (scrollingLeft)) ? 1 : 0 ;
		if (showingArrow != 0)
		{
			if (this.side == 0)
			{
				addBack = 1;
			}
			else if (this.side == 1)
			{
				addFwd = 1 ;
			}
		}

		if (!this.useDrawnGraphics)
		{
			// thumb
			thumb.paint(g, thumb.x, thumb.y);
		}
		else
		{
			// thumb circle
			g.setColor(0x3C454E);
			g.fillArc(thumb.x ,thumb.y, thumb.frameWidth, thumb.frameHeight, 0, 360);

			g.setColor(0x000000);
			g.drawArc(thumb.x ,thumb.y, thumb.frameWidth, thumb.frameHeight, 0, 360);

			// keyhole
			g.setColor(0x000000);

			int hX = 0;
			int hY = 0;

			// A dark 22 by 17 keyhole is drawn centered on the thumb, with the green marker over
			// it.
			g.fillArc(thumb.x + (thumb.frameWidth >> 1) - 11 + hX,thumb.y + (thumb.frameHeight >> 1) - 8 + hY, 22, 17, 0, 360);

			g.setColor(0x00ff00);
			g.fillArc(this.thumbMarker.x,thumb.y + (thumb.frameHeight >> 1) - (thumbMarker.frameHeight >> 1), this.thumbMarker.frameWidth, thumbMarker.frameHeight, 0, 360);
		}

		// With itemHeight 40 and arrowWidth 36, lH is 12, aY is thumb.y + 2, aH is 14, aF is 19, x
		// is 7 and hDiff is 16. Each arrow is 16 lines fanning to a point, drawn twice aF apart as
		// a double chevron.
		int lH = 30 * this.itemHeight / 100;	// line height

		int yy =  ((this.itemHeight >> 1) - lH) >> 1;

		int aY = thumb.y + (lH >> 1) - yy;		// arrow Y position

		int aH = 40 * 2 * this.arrowWidth / 100 / 2;
		int aF = 55 * 2 * this.arrowWidth / 100 / 2;
		int x = 20 * 2 * this.arrowWidth / 100 / 2;	// arrow x pos

		int lBY = this.cursorTopY + lH;

		int hDiff = (this.cursorTopY + this.itemHeight - lH) -  lBY;

		// Arrows appear only after the slide settles, and not while pressing or once confirmed.
		if (this.scrollState == 2)
		{
			if ((this.leftArrowState == 1) && !this.pressing && !this.confirmed)	// left
			{
				if (!this.useDrawnGraphics)
				{
					leftArrowImage.paint(g, thumb.x + addBack + leftArrowX, thumb.y + addBack + leftArrowY);
				}
				else
				{
					g.setColor(0x00ff00);

					for (int i = 0; i < hDiff; i++)
					{
						g.drawLine(this.cursorLeft + arrowWidth - x + addBack, aY + lH + i + addBack, this.cursorLeft + arrowWidth - aH - x + addBack, aY + (itemHeight >> 1) + addBack);

					}

					for (int i = 0; i < hDiff; i++)
					{
						g.drawLine(this.cursorLeft + arrowWidth - aF + addBack, aY + lH + i + addBack, this.cursorLeft + arrowWidth - aH - aF + addBack, aY + (itemHeight >> 1) + addBack);

					}
				}
			}

			if ((this.rightArrowState == 1) && !this.pressing && !this.confirmed)	// right
			{
				if (!this.useDrawnGraphics)
				{
					rightArrowImage.paint(g, thumb.x + addFwd + rightArrowX, thumb.y + addFwd + rightArrowY);
				}
				else
				{
					g.setColor(0x00ff00);

					for (int i = 0; i < hDiff; i++)
					{
						g.drawLine(this.cursorRight + x + addFwd, aY + lH + i + addFwd, this.cursorRight + aH + x + addFwd, aY + (itemHeight >> 1) + addFwd);
					}

					for (int i = 0; i < hDiff; i++)
					{
						g.drawLine(this.cursorRight + aF + addFwd, aY + lH + i + addFwd, this.cursorRight + aH + aF + addFwd, aY + (itemHeight >> 1) + addFwd);
					}
				}
			}
		}

		// An item that is not selectable gets a red marker over the green one.
		if (!this.selectable[selectedIndex])
		{
			if (!this.useDrawnGraphics)
			{
				thumbMarker.paint(g, thumbMarker.x,thumb.y + (thumb.frameHeight >> 1) - (thumbMarker.frameHeight >> 1));
			}
			else
			{
				g.setColor(0x00ff0000);
				g.fillArc(thumbMarker.x,thumb.y + (thumb.frameHeight >> 1) - (thumbMarker.frameHeight >> 1), thumbMarker.frameWidth, thumbMarker.frameHeight, 0, 360);
			}
		}
	}
}
