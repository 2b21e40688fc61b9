/*
 * Builds a row of Sprite2 items from a list of strings and optional per-item frame pairs, and
 * paints them at a group offset plus optional per-item offsets. The constructor or load builds the
 * sprites, setPositions or setPosition places them, setDigit switches frames and paint or
 * drawDigit draws them, while dispose unloads their images. Static helpers draw gradient bars,
 * labels, sliders, small triangles, stripes and cleared backgrounds sized from GameCanvas fields.
 */
import javax.microedition.lcdui.Graphics;

public class ItemGroup
{
	public Sprite2[] items;
	private int offsetX, offsetY;
	/**
	 * Per-item x and y added to offsetX and offsetY in paint; while it is null, every item is
	 * painted at the group offset alone.
	 */
	private int[][] offsets;
	public byte[][] frames = null;
	private String[]labels = null;
	
	public ItemGroup(String[] t_items, byte[][] t_frames, byte anchor1, byte anchor2) 
    {    
		// A null item list leaves items and labels null, and paint and drawDigit then draw nothing.
		if (t_items == null)
			return;


		labels = new String[t_items.length];
		buildItems( t_items, t_frames);
	}
	

	public final void load(String[] t_items, byte[][] t_frames, byte anchor1, byte anchor2)
	{
		// Sprites are rebuilt only when the label count or any label text differs; equal labels
		// keep the existing sprites, their frames and the frame table.
		boolean identical = true;

		if (labels != null && t_items != null && labels.length == t_items.length)
		{
			for (int i  = 0; i < t_items.length; i ++)
			{
				if (labels[i].compareTo(t_items[i]) != 0)
				{
					identical = false;
					break;
				}
			}
		}
		else
			identical = false;

		if (identical)
			return;

		if (t_items == null)
			return;

		labels = new String[t_items.length];
		
		buildItems(t_items, t_frames);
	}

	private void buildItems(String[] t_items, byte[][] t_frames)
	{
		items = null;
		items = new Sprite2[t_items.length];
		// With no frame table, frames keeps any earlier copy and each sprite is built with 1,1.
		if (t_frames != null)
			frames = new byte[t_items.length][2];

		for (int i=0; i<t_items.length; i++)
		{

			if (t_frames != null)
			{
				// t_frames needs a row for each item, and each row must hold at least two bytes.
				frames[i][0] = t_frames[i][0];
				frames[i][1] = t_frames[i][1];
			}
			if (t_frames == null)
				items[i] = new Sprite2(t_items[i], 1,1);
			else
				items[i] = new Sprite2(t_items[i], frames[i][0],frames[i][1]);
			items[i].setFrame ((byte)0);
			labels[i] = t_items[i];
		}
	}
	

	public final void dispose() 
	{
		if( items != null) {
		    for(byte i=0; i < items.length; i++) {
				if(items[i] != null) {
				    items[i].unloadImage();
				    // Overwriting the labels makes a later load with the same strings rebuild
				    // instead of returning early.
				    labels[i] = "--";
				}
		    }
		}
		// With items null, paint and drawDigit return early, but setDigit, getX, getY and
		// setPosition need a fresh load first.
		items = null;
	}

	/**
	 * With offs, each item stores its row as an offset and as its sprite x and y; without offs
	 * only the first sprite takes the group offset, and any earlier offsets table stays in use by
	 * paint.
	 */
	public final void setPositions(int offs_x, int offs_y, int[][] offs) 
	{
		offsetX = offs_x;
		offsetY = offs_y;

		if (offs != null)
		{
			if (items != null)
			{
				offsets = new int[items.length][2];
				for (int i=0; i<items.length; i++)
				{
					offsets[i][0] = offs[i][0];
					offsets[i][1] = offs[i][1];
					items[i].x =  offsets[i][0];
					items[i].y =  offsets[i][1];
				}
			}
		}
		else
		{
			if (items != null)
			{
				items[0].x =  offsetX;
				items[0].y =  offsetY;
			}
		}
	}

	public final void setPosition(byte idx, int x, int y)
	{
		// Creating the table here leaves the other items at offset 0,0 and switches paint from
		// group-offset mode to offset mode.
		if (offsets == null)
			offsets = new int[items.length][2];
		offsets[idx][0] = x;
		offsets[idx][1] = y;
		items[idx].x =  x;
		items[idx].y =  y;
	}

	public final int getDigitWidth(byte idx)
	{
		if (idx >= 0 && idx<items.length)
			return items[idx].frameWidth;

    	return -1;
	}
	
	public final int getHeight(byte idx)
	{
		if (idx >= 0 && idx<items.length)
			return items[idx].frameHeight;

    	return -1;
	}


	public final Sprite2 getImage(byte idx) 
	{
		if (items == null)
		    return null;
	
		return items[idx];
    }

	public final void setDigit(byte idx, byte frame) 
	{
		items[idx].setFrame (frame);
	}

	
	public final int getX(byte idx)  
	{
		return items[idx].x;
    }

	public final int getY(byte idx)  
	{
		return items[idx].y;
    }

	public final void paint(Graphics g) 
	{
		if (items == null)
			return;

		if (offsets == null)
		{
			for (int i=0; i<items.length; i++)
				items[i].paint(g, offsetX, offsetY);
		}
		else
		{
			for (int i=0; i<items.length; i++)
				items[i].paint(g, offsetX + offsets[i][0], offsetY + offsets[i][1]);
		}
    }
    
    /**
     * t_x and t_y are screen positions while no offsets table exists; once one exists they are
     * taken relative to offsetX and offsetY.
     */
    public final void drawDigit(Graphics g, int t_x, int t_y, byte idx) 
    {
		if (items == null)
			return;


		// idx selects which sprite is drawn.
		if (offsets == null)
	    	items[idx].paint(g, t_x, t_y);    
		else
			items[idx].paint(g, offsetX + t_x, offsetY + t_y);
	}

	/**
	 * Fills the whole screen with a vertical gradient from topColor at the top to black at the
	 * bottom, with no channel held solid.
	 */
	public static void drawBackground(Graphics g)  
	{
		int[] topColor    = {238, 45, 15};	
		int[] bottomColor  = {0, 0, 0};


		byte solid[] = {0,0,0};

		drawGradientBar( g, 0, 0, GameCanvas.screenWidth,GameCanvas.screenHeight, (byte)0, (byte)0, true,false, topColor, bottomColor, solid);
    }

	/**
	 * Draws height+1 lines from topColor on the first to bottomColor on the last, each widened by
	 * extraWidth per side and raised by extraHeight; a solid entry of 1 holds that channel at
	 * topColor. t_height -1 means status-bar height plus extraHeight, and height must not be 0
	 * while useGradient is set.
	 */
	public static void drawGradientBar(Graphics g, int t_x, int t_y, int t_width, int t_height, byte extraWidth, byte extraHeight, boolean useGradient, boolean border, 
		int[] topColor, int[] bottomColor, byte[] solid)
	{
		int step, slope, red, green, blue;
		int line=0;
		int height = t_height;


		if (t_height == -1)
			height = GameCanvas.statusBarHeight+extraHeight; 
		
		if (useGradient)
		{
			for( step=height; step>=0; step--, line++)
			{
				slope = step * 100 / height;
				if ( bottomColor[0] - topColor[0] > 0)
					red = bottomColor[0] - slope * ( bottomColor[0] - topColor[0])/ 100;
				else
					red = bottomColor[0] + slope * ( topColor[0] - bottomColor[0])/ 100;
				
				if (solid[0] == 1)
					red = topColor[0];
				
				slope = step * 100 / height;
				if ( bottomColor[1] - topColor[1] > 0)
					green = bottomColor[1] - slope * ( bottomColor[1] - topColor[1])/ 100;
				else
					green =  bottomColor[1] + slope * ( topColor[1] - bottomColor[1])/ 100;
				
				
				if (solid[1] == 1)
					green = topColor[1];
				
				slope = step * 100 / height;
				if ( bottomColor[2] - topColor[2]  > 0)
					blue = bottomColor[2] - slope * ( bottomColor[2] - topColor[2] )/ 100;
				else
					blue = bottomColor[2]  + slope * ( topColor[2] - bottomColor[2] )/ 100;
				
				if (solid[2] == 1)
					blue = topColor[2];
				
				
				
				g.setColor (red, green, blue);
				g.drawLine (t_x - extraWidth, t_y + line - extraHeight, t_x +t_width + extraWidth, t_y + line - extraHeight);
			}
		}
		
		g.setColor (100, 20, 0);
		
		if ( border)
			g.drawRect( t_x - extraWidth, t_y - extraHeight, t_width + extraWidth *2, height);

	}

	/**
	 * The label width is the text width, or the icon frame width when an icon is given; margins
	 * come from Resources percentages of the screen size.
	 */
	public static void drawLabel( Graphics g, String t_string, byte align, int t_offset, Sprite2 t_icon)
	{
		int topColor[]   = {240,240,240};
		int bottomColor[] = {255, 255, 255};
		byte solid[] = {0,0,0};
		int unit_width = GameCanvas.measureText(t_string);
		if( t_icon != null)
			unit_width= t_icon.frameWidth;
		
		int xc = 0;
		int yc = 0;
		int textY = 0;
		byte labelMarginX = (byte)( Resources.labelMarginPercent * GameCanvas.screenWidth / 100);
		byte labelMarginY = (byte)( Resources.menuTopPercent  * GameCanvas.screenHeight/100);
		int h;

		h = GameCanvas.statusBarHeight;

		if ( t_icon != null)
			h = t_icon.frameHeight;

		

		// -1 anchors the label to the bottom edge minus the margin. textY is the y passed to
		// the text renderer, and yc is the top of the bar or icon.
		if ( t_offset == -1)
		{
			if( t_icon == null)
			{
				textY = (GameCanvas.screenHeight - (h>>1) - labelMarginY);
				yc = textY - (h>>1);
			}
			else
				yc = textY = (GameCanvas.screenHeight  - labelMarginY);
		}
		else
		{
			textY = t_offset;

			if( t_icon == null)
				yc = t_offset - (h>>1);
			else
				yc = t_offset - h;
		}



		// xc is the label centre: align -1 sits a margin in from the left, 0 at screen centre, any
		// other value a margin in from the right. For width 40, margin 6 and offsetX 0, align -1
		// gives xc 26.
		if ( align == -1 )
			xc = (GameCanvas.offsetX + (unit_width>>1)) + labelMarginX;
		else if ( align == 0 )
			xc = GameCanvas.centerX;
		else
			xc = GameCanvas.screenWidth - (unit_width>>1) - labelMarginX;
		



		//grad
		if ( t_icon == null)
		{
			// Height -1 makes the bar the status-bar height, and extraWidth 1 widens it a pixel
			// each side before the text is drawn over it at xc, textY.
			drawGradientBar( g, xc - (unit_width>>1) - 1, yc, 
			unit_width, -1, (byte)1, (byte)0, true, false, topColor, bottomColor, solid);
			
			//text
			GameCanvas.fontRenderer.drawPlainString( g, t_string.toString(), xc, textY, 0);
		}
		else
			t_icon.paint( g, xc - (unit_width>>1) - 1, yc);
	}

	public static void clearScreen( Graphics g)
	{
		g.setColor( 0x323232);
		g.fillRect( GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight);


	}

	/**
	 * Fills inc bands of h/inc rows, each a step up from the lower value of every channel, then
	 * the h%inc leftover rows in the last colour. For h 50 and inc 4: four 12-row bands at 0, 25,
	 * 50 and 75 percent of each delta, then 2 rows; inc must be above 0.
	 */
	public static void fillGradient( Graphics g, int x, int y, int w, int h, int c1[], int c2[], byte inc)
	{
		int r_delta = Math.abs( c1[0] - c2[0]);
		int g_delta = Math.abs( c1[1] - c2[1]);
		int b_delta = Math.abs( c1[2] - c2[2]);

		int r_start = Math.min( c1[0], c2[0]);
		int g_start = Math.min( c1[1], c2[1]);
		int b_start = Math.min( c1[2], c2[2]);

		int band = h / inc;
		int partial = h % inc;

		int r, gg, b;
		r = gg = b = 0; 

		byte i=0;

		while ( i < inc)
		{
			r = r_start + (( i * 100 / inc) *  r_delta / 100);
			gg = g_start + (( i * 100 / inc) *  g_delta / 100);
			b = b_start + (( i * 100 / inc) *  b_delta / 100);

			g.setColor( r, gg, b);
			g.fillRect( x, y, w, band);

			y += band;
			i++;
		}

		g.setColor( r, gg, b);
		g.fillRect( x, y, w, partial);


	}
	public static void drawSlider( Graphics g, int sx, int endX, int sy, int ticks[], int base, long marker)
	{
		// Ticks are placed along RaceController.sliderX to sliderEnd, while the track rectangle
		// uses sx and endX.
		int mid_width = RaceController.sliderEnd - RaceController.sliderX;
		int start = 0;

		//line
		g.setColor( 255);
		g.drawRect( sx-2, sy-1, endX-sx+4, 3);

		g.setColor( 65535);
		g.fillRect( sx, sy, endX-sx, 2);

		//marker
		g.setColor( 0);
		g.drawRect( sx-1, sy-2, 3, 6);

		g.setColor( 16777215);
		g.fillRect( sx-2, sy-3, 4, 7);

		for( byte i = (byte)( ticks.length-1); i>=0; i--)
		{
			// For a tick of 30 and a base of 120, percent is 25, so the tick sits a quarter of the
			// way from sliderX to sliderEnd.
			byte percent = (byte)( ticks[i] * 100 / base);

			int tick = RaceController.sliderX + mid_width * percent / 100;
	
		//marker
			g.setColor( 0);
			g.drawRect( tick+1, sy-2, 3, 6);

			if( marker > ticks[i])
				g.setColor( 52224);
			else
				g.setColor( 13369344);

			g.fillRect( tick, sy-3, 4, 7);
		}
	}

	/**
	 * Five lines narrowing from nine pixels wide at yc-4 to one pixel at yc form a small filled
	 * triangle with its point at xc, yc.
	 */
	public static void drawHighlight( Graphics g, int xc, int yc, int col)
	{
		g.setColor( col);

		for( byte i=4; i>=0; i--)
			g.drawLine( xc-i, yc-i, xc+i, yc-i);
	}

	/**
	 * Mirror of drawHighlight: the point is at xc, yc and the lines widen downwards to nine pixels
	 * at yc+4.
	 */
	public static void drawUpArrow( Graphics g, int xc, int yc)
	{
		g.setColor( 3385907);

		for( byte i=4; i>=0; i--)
			g.drawLine( xc-i, yc+i, xc+i, yc+i);
	}

	/**
	 * Draws every second row from offsetY down to screenHeight, leaving the rows between
	 * untouched.
	 */
	public static void fillStripes( Graphics g, int r, int gg, int b)
	{
		g.setColor( r, gg, b);

		int y = GameCanvas.offsetY;

		while( y < GameCanvas.screenHeight)
		{
			g.drawLine( GameCanvas.offsetX, y, GameCanvas.screenWidth, y);
			y+= 2;
		}
	}
}
