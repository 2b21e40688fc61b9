/*
 * Draws one menu row: an icon sprite when one is given, otherwise a striped bar and box for style
 * 1, with the label text clipped to a view area right of a button-width column. Labels wider than
 * that view scroll to and fro: each update call moves textX one pixel per stepMs toward
 * scrollTarget in state 0 or 1, and state 2 pauses delayMs before the direction flips. setPosition
 * must be called before update and draw, since it sets the text start and the first step time;
 * select and press change how draw renders the row.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuCell
{

	private String text = "";
	public  boolean selected;
	private Sprite2 item;
	private int  itemX, itemY;
	private int textX, textY;
	private boolean visible  = true;
	private byte style;

	
	/**
	 * update sets the wanted state here and changeState moves state to it only on an allowed
	 * transition, so a refused change is retried on each later update.
	 */
	private byte targetState = 2;

		
	private byte state = 3;
	/**
	 * The last non-delay state, read after each delay to choose the next scroll direction.
	 */
	private byte lastState = 3;
	
	private int delayMs = 200;
	private long stateDeadline = 0L;
	private long nextTick = 0;
	
	
	private int stepMs = 50;
	

	private boolean scrollable = false;
	private int scrollTarget = 0;
		
	/**
	 * These sizes are read from GameCanvas when the cell is built, so the screen size must be
	 * known first.
	 */
	private final byte padding  = (byte)(GameCanvas.screenWidth *2/100);

	private boolean enabled = true;
	private boolean pressed = false;
	


	//for dealing with touched cells
	private byte pressKind = -1;
	
	private int buttonWidth = GameCanvas.screenWidth *20/100;
	private int margin = GameCanvas.screenWidth*4/100;
	private int textOffset;
	private int viewWidth = 0;
	/**
	 * Pixels by which the label is wider than viewWidth; 0 for labels that fit.
	 */
	private int overflow = 0;

	public MenuCell ( Sprite2 icon, String label, byte style, boolean enabled, boolean visible, byte pressKind)
	{
		// For a 240-pixel screen, buttonWidth is 48 and margin 9, so viewWidth is 183 and
		// textOffset 48 + 91 = 139.
		viewWidth = GameCanvas.screenWidth - margin - buttonWidth;
		textOffset = buttonWidth + (viewWidth >> 1);
	
		
		item = icon;
		this.enabled = enabled;
		this.visible = visible;
		this.pressKind = pressKind;
		this.style = style;
		this.text = label;
		selected = false;
		// Only labels wider than the view scroll; a 200-pixel label here gives overflow 17.
		if ( GameCanvas.measureText( this.text) > viewWidth)
		{
			scrollable = true;
			overflow =  GameCanvas.measureText( this.text) - viewWidth;
		}
	}
		
	public final void setPosition( int pos[])
	{
		itemX = pos[0];
		itemY = pos[1];
		
		if ( item != null)
		{
			item.x = itemX;
			item.y = itemY;
			
			textX = itemX + textOffset;
			textY = itemY + (item.frameHeight>>1);
		}
		else
		{
			// Without an icon the text x is pulled left by half the gap between screenWidth and
			// fullWidth.
			textX = itemX - ((GameCanvas.screenWidth-GameCanvas.fullWidth)>>1) + textOffset;
			textY = itemY + (GameCanvas.lineSpacing>>1);	


		}
		// Starts the step timer, so setPosition must come before update scrolls the text.
		nextTick = System.currentTimeMillis() + stepMs;
	}
	
	public final void press()
	{
		pressed = true;
	}
	
	public final void unpress()
	{
		pressed = false;
	}
	
	public final int getItemWidth()
	{
		int size = 0;
		
		if ( item != null)
			size = item.frameWidth;
		else
			size = GameCanvas.fullWidth;
	
		return size;
	}
		
	
	/**
	 * Allowed moves are 2 to 0, 2 to 1, and 0, 1 or 3 to 2; others are ignored. lastState never
	 * records 2, so after a delay update knows which way the text moved last.
	 */
	private void changeState( byte t_state)
	{
		boolean okStateChange = false;		
			
		switch (t_state) 
		{
			case 0:
				if ( state == 2)
					okStateChange =  startSlideIn ();
				break;
			
			case 1:
				if (state == 2)
					okStateChange = startSlideOut();
				break;
			
			case 2:
				if ( state == 0 || state == 1 || state == 3)
					okStateChange = startDelay();
				break;
		}
		
		if ( okStateChange)
		{
			state = t_state;
		
			if ( state == 1 || state == 0 || state == 3)
				lastState = state;
			
		}
	}


	private boolean startSlideIn()
	{	
		int halfWidth = GameCanvas.measureText( text)>>1;
		// For a 240-pixel screen, a 200-pixel label and padding 4, the target is 240 - 9 - 100 +
		// 17 + 8 = 156, so textX rises from 139 for an icon at itemX 0.
		scrollTarget = GameCanvas.screenWidth - margin - halfWidth + overflow + (padding<<1);
		nextTick = System.currentTimeMillis() + stepMs;
		
		return true;
	}
	private boolean startSlideOut()
	{
		int halfWidth = GameCanvas.measureText( text)>>1;
		// With the same numbers the return target is 48 + 100 - 17 - 4 = 127.
		scrollTarget = (buttonWidth + halfWidth) - overflow - padding;
		nextTick = System.currentTimeMillis() + stepMs;
			
		return true;
	}

	private boolean startDelay()
	{
		stateDeadline = System.currentTimeMillis() + delayMs;
		
		return true;
	}



	/**
	 * Reaching the target in state 0 or 1 asks for state 2; after delayMs state 2 picks 0
	 * following 1 or 3, and 1 following 0. A label that fits only moves from 3 to 2 and then stays
	 * put.
	 */
	public final void update()
	{
		if ( scrollable)
		{
			if ( state == 0)
			{
				if ( textX < scrollTarget	)
				{	
					if ( System.currentTimeMillis() > nextTick)
					{
						textX++;

						nextTick = System.currentTimeMillis() + stepMs;
					}
				}
				else
					targetState = 2;
				}
			else if ( state == 1)
			{
				if ( textX > scrollTarget)
				{
					if ( System.currentTimeMillis() > nextTick)
					{
						textX--;
						nextTick = System.currentTimeMillis() + stepMs;
					}
				}
				else
					targetState = 2;
			}
			else if ( state == 2 && System.currentTimeMillis() > stateDeadline)
			{
				if ( lastState == 1 || lastState == 3)
					targetState = 0;
				else if( lastState ==0)
					targetState = 1;
			}
		}
	
		if ( targetState != state)
			changeState( targetState);
		
	}
	
	public final void select()
	{
		selected = true;		
	}
	
	public final void deselect()
	{
		selected = false;
	}


	public final void draw(Graphics g)
	{	
		// Only cells with pressKind 1 shift by one pixel while pressed, and only when an icon is
		// drawn; the bar branch resets the shift.
		int pressDisplace = 0;
		
		if ( pressed && pressKind == 1)
			pressDisplace = 1;
		
		if ( item != null)
		{
			if (visible)
			{
				// With style 0 the icon shows only when selected and on frame 0. With style 1 the
				// frame follows the selection.
				if ( (style == 0) && ( item.frame == 0))
				{
					if ( selected)
					{					
						item.paint(g, itemX, itemY);
					}
				}
				else if ( style == 1) 
				{
					if ( selected)
					{					
						item.setFrame( (byte)0);
						item.paint(g, itemX + pressDisplace, itemY + pressDisplace);
					}	
					else
					{
						item.setFrame( (byte)1);
						item.paint(g, itemX + pressDisplace, itemY + pressDisplace);
					}

				}
			}
		}
		else
		{
			pressDisplace = 0;
			
			if (visible)
			{
				
				int topColor[]   = new int[3];
	
				int bottomColor[] = new int[3];
				
				byte qr[] = new byte[3];
				
				int red = 0;
				int green = 0;
				byte rightMargin = (byte)((4*GameCanvas.fullWidth)/100);
				byte boxX = (byte)((5*GameCanvas.fullWidth)/100);
				byte boxRight = (byte)((15*GameCanvas.fullWidth)/100);
				int barX = buttonWidth;
				byte padding_y = (byte)((10*GameCanvas.lineSpacing)/100);

				int boxWidth = boxRight - boxX;
				int barWidth = GameCanvas.fullWidth - rightMargin - barX;

				// Without an icon, only style 1 paints the striped row, bar and box; other styles
				// draw just the text.
				if ( style == 1)
				{
					if ( !enabled)
					{
					    if ( selected && visible)
					    {
					    	topColor[0] = 50; topColor[1] = 0; topColor[2] = 0;
					    	bottomColor[0] = 100; bottomColor[1] = 100; bottomColor[2] = 100;


					    	qr[0] = 0; qr[1] = 0 ; qr[2] = 1;
					    }
					    else
					    {
					    	topColor[0] = 70; topColor[1] = 0; topColor[2] = 0;
					    	bottomColor[0] = 100; bottomColor[1] = 100; bottomColor[2] = 100;


					    	qr[0] = 0; qr[1] = 0 ; qr[2] = 0;
					    }				    

					    g.setColor( 0xbbbb00);
						
						// Stripes every second line across the row height behind the bar.
						for ( int i=0; i < GameCanvas.lineSpacing; i+=2)
							g.drawLine( 0, itemY+i, GameCanvas.fullWidth, itemY+i);

						g.setColor( topColor[0], topColor[1], topColor[2]);							
						g.fillRect( barX, itemY + padding_y,barWidth, GameCanvas.lineSpacing - (padding_y<<1));
								
						g.setColor( 0x555555);
						g.fillRect( boxX, itemY+padding_y, boxWidth, GameCanvas.lineSpacing - (padding_y<<1));
					}
					else
					{
					   	if ( selected)
						{
					   		if ( pressed && pressKind == 1)
					   		{
					   			topColor[0] = 100; topColor[1] = 0; topColor[2] = 0;
					   			bottomColor[0] = 255; bottomColor[1] = 255; bottomColor[2] = 255;
									

					   			qr[0] = 0; qr[1] = 0 ; qr[2] = 1;
					   			
					   		}
					   		else
					   		{
					   			topColor[0] = 120; topColor[1] = 20; topColor[2] = 20;
					   			bottomColor[0] = 255; bottomColor[1] = 255; bottomColor[2] = 255;
									

					   			qr[0] = 0; qr[1] = 0 ; qr[2] = 0;
					   			
					   		}
							
					   		g.setColor( 0xffff00);
							
							for ( int i=0; i < GameCanvas.lineSpacing; i+=2)
								g.drawLine( 0 + 0, itemY+i+0, GameCanvas.fullWidth + 0, itemY+i+0);
							
							g.setColor( topColor[0], topColor[1], topColor[2]);
							g.fillRect( barX + 0, itemY + padding_y + 0, barWidth + 0, GameCanvas.lineSpacing - (padding_y<<1) + 0);


							g.setColor( 0xffffff);
							g.fillRect( boxX + 0, itemY + padding_y + 0,boxWidth + 0,  GameCanvas.lineSpacing - (padding_y<<1) + 0);
						}
						else
						{
							g.setColor( 240, 240, 60);
							g.drawRect( barX , itemY+padding_y+0-1, barWidth , GameCanvas.lineSpacing - (padding_y<<1) + 0);

							g.setColor( 0xbbbbbb);							
							g.fillRect( boxX, itemY+padding_y, boxWidth, GameCanvas.lineSpacing - (padding_y<<1));
						}
					}
				}
			}
		}
		
		if ( visible)
		{
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			
			// The clip limits the text to the view area right of the button column, a status-bar
			// height tall around textY, so scrolled text is cut at its edges; the saved clip is
			// restored afterwards.
			g.setClip( buttonWidth, textY - (GameCanvas.statusBarHeight>>1) - 1 + pressDisplace, viewWidth, GameCanvas.statusBarHeight+2+pressDisplace);

			
			if ( !enabled)
			{
				int color = 0x777777;
			   	if ( selected)
			   		color = 0xaaaaaa;
			   	
				GameCanvas.fontRenderer.drawPlainString( g, text, textX, textY, color);

			}
			else if ( selected && visible )
				GameCanvas.fontRenderer.drawPlainString( g, text, textX + 0, textY + 0, 0xffed00);
			else if ( !selected && visible)
				GameCanvas.fontRenderer.drawPlainString( g, text, textX, textY, 0x6a8e6);

			g.setClip(cx, cy, cw, ch);
		}
	}
}
