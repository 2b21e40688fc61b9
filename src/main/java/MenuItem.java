/*
 * Draws one menu row, either a sprite frame or a set of filled bars, plus a label clipped to a
 * text band between leftOffset and screenWidth - rightOffset. The constructor measures the label
 * and enables scrolling when it is wider than that band. update, called each frame, then drives a
 * small state machine that pauses, slides the label one pixel per stepDelay milliseconds toward
 * one end, pauses and slides back. setPosition places the item and resets the label to the band
 * centre. focus, highlight and their inverses only set flags read by paint.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem
{
    public String label = "";
    /**
     * When null the row is drawn as bars sized from GameCanvas.fullWidth instead of a sprite
     * frame.
     */
    private Sprite2 sprite;
    private int x;
    private int y;
    /**
     * Point the label is centred on; drawX is what scrolling moves.
     */
    private int drawX;
    private int drawY;
    private boolean visible = true;
    public boolean focused;
    /**
     * Sprite rows: 0 draws frame 0 only while focused, 1 shows frame 0 when focused and frame 1
     * otherwise. Spriteless rows draw bars only for 1.
     */
    private byte style;
    /**
     * State requested by update; changeState applies it only for allowed transitions.
     */
    private byte targetState = 2;
    /**
     * 0 slides the label right, 1 slides it left, 2 pauses, 3 is the starting state before the
     * first pause.
     */
    private byte state = 3;
    /**
     * Most recent non-pause state; after a pause it decides which way the label slides next.
     */
    private byte lastState = 3;
    /**
     * Pause length in milliseconds at each end of the scroll.
     */
    private int animationDelay = 200;
    private long stateTimeout = 0;
    private long nextStepTime = 0;
    /**
     * Milliseconds between one-pixel scroll steps.
     */
    private int stepDelay = 50;
    private boolean scrolling = false;
    private int targetX = 0;
    /**
     * Two percent of screen width; a 240-pixel screen gives 4.
     */
    private final byte padding = (byte) (2 * GameCanvas.screenWidth/100);
    private boolean enabled = true;
    private boolean pressed = false;
    /**
     * Value 1 makes a pressed sprite row and its label shift down-right by one pixel.
     */
    private byte highlightType = -1;
    /**
     * With a 240-pixel screen leftOffset is 86 and rightOffset 40.
     */
    private int leftOffset  = (GameCanvas.screenWidth *  36)/100;
    private int rightOffset = (GameCanvas.screenWidth *17)/100;
    private int labelOffset;
    private int textAreaWidth = 0;
    /**
     * Pixels by which the label exceeds the text band; 0 when it fits.
     */
    private int overflow = 0;

    /**
     * After this the row paints and positions itself as a spriteless bar row.
     */
    public final void releaseSprite() {
        if (this.sprite != null) {
            this.sprite.unloadImage();
            this.sprite = null;
        }
    }

    /**
     * With a 240-pixel screen the band is 240 - 40 - 86 = 114 wide and its centre lies 86 + 57 =
     * 143 from the row's left edge.
     */
    public MenuItem(Sprite2 sprite, String label, byte style, boolean enabled, boolean visible, byte highlightType) {
        this.textAreaWidth = GameCanvas.screenWidth - this.rightOffset - this.leftOffset;
        this.labelOffset = this.leftOffset + (this.textAreaWidth >> 1);
        this.sprite = sprite;
        this.enabled = enabled;
        this.visible = visible;
        this.highlightType = highlightType;
        this.style = style;
        this.label = label;
        this.focused = false;

        // A 150-pixel label in a 114-pixel band gives overflow 36 and turns scrolling on; labels
        // that fit never move.
        if (GameCanvas.measureText(this.label) > this.textAreaWidth) {
            this.scrolling = true;
            this.overflow = GameCanvas.measureText(this.label) - this.textAreaWidth;
        }
    }

    /**
     * pos holds x then y. With a sprite, the sprite is moved there and the label is centred
     * vertically in the frame, one pixel high. Without one, x is shifted left by half the
     * difference between screenWidth and fullWidth.
     */
    public final void setPosition(int[] pos){
        this.x = pos[0];
        this.y = pos[1];
        if(this.sprite!=null){
            this.sprite.x = this.x;
            this.sprite.y = this.y;
            this.drawX = this.x + this.labelOffset;
            this.drawY = this.y - 1 + (this.sprite.frameHeight>>1);
        }else{
            this.drawX = (this.x - (GameCanvas.screenWidth - GameCanvas.fullWidth >> 1)) + this.labelOffset;
            this.drawY = this.y + (GameCanvas.lineSpacing >> 1);
        }
        // Restarts the step timer so the first scroll step waits a full stepDelay.
        this.nextStepTime = System.currentTimeMillis() + stepDelay;
    }

    /**
     * Only sets the pressed flag; paint acts on it just for highlightType 1.
     */
    public final void highlight() {
        this.pressed = true;
    }

    public final void unhighlight() {
        this.pressed = false;
    }

    /**
     * Frame width for sprite rows, otherwise the full menu width.
     */
    public final int getItemWidth(){
        int result;
        if (this.sprite != null) {
            result = this.sprite.frameWidth;
        }else{
            result = GameCanvas.fullWidth;
        }
        return result;
    }

    /**
     * Allowed transitions are 2 to 0, 2 to 1 and 0, 1 or 3 to 2; any other request leaves state
     * unchanged, and update repeats it on the next call. Only moving states are copied to
     * lastState, so a pause remembers the direction it followed.
     */
    private void changeState(byte nextState) {
        boolean stateChanged = false;
        switch (nextState) {
            case 0:
                if (this.state == 2) {
                    stateChanged = prepareLeftScroll();
                }
                break;
            case 1:
                if (this.state == 2) {
                    stateChanged = prepareRightScroll();
                }
                break;
            case 2:
                if (this.state == 0 || this.state == 1 || this.state == 3) {
                    stateChanged = startPause();
                }
            default:
                break;
        }
        if (stateChanged) {
            this.state = nextState;
            if (this.state == 1 || this.state == 0 || this.state == 3) {
                this.lastState = this.state;
            }
        }
    }

    /**
     * Sets the centre drawX must reach in state 0, where drawX grows. Example: screen 240, label
     * 150 wide: 240 - 40 - 75 + 36 + 8 = 169.
     */
    private boolean prepareLeftScroll() {
        int halfWidth = GameCanvas.measureText(this.label) >> 1;
        this.targetX = GameCanvas.screenWidth - this.rightOffset - halfWidth + this.overflow + (this.padding << 1);
        this.nextStepTime = System.currentTimeMillis() + stepDelay;
        return true;
    }

    /**
     * Sets the centre drawX must fall to in state 1. With the same numbers: 86 + 75 - 36 - 4 =
     * 121.
     */
    private boolean prepareRightScroll() {
        int halfWidth = GameCanvas.measureText(this.label) >> 1;
        this.targetX = this.leftOffset + halfWidth - this.overflow - this.padding;
        this.nextStepTime = System.currentTimeMillis() + stepDelay;
        return true;
    }

    /**
     * Starts a pause of animationDelay milliseconds measured from now.
     */
    private boolean startPause() {
        this.stateTimeout = System.currentTimeMillis() + animationDelay;
        return true;
    }

    /**
     * Moves at most one pixel per call, so scroll speed is limited by both stepDelay and how often
     * update is called.
     */
    public final void update() {
        if (this.scrolling) {
            if (this.state == 0) {
                if (this.drawX < this.targetX) {
                    if (System.currentTimeMillis() > this.nextStepTime) {
                        this.drawX++;
                        this.nextStepTime = System.currentTimeMillis() + stepDelay;
                    }
                } else {
                    // Target reached, so a pause is requested.
                    this.targetState = 2;
                }
            } else if (this.state == 1) {
                if (this.drawX > this.targetX) {
                    if (System.currentTimeMillis() > this.nextStepTime) {
                        this.drawX--;
                        this.nextStepTime = System.currentTimeMillis() + stepDelay;
                    }
                } else {
                    this.targetState = 2;
                }
            } else if (this.state == 2 && System.currentTimeMillis() > this.stateTimeout) {
                // After the first pause (lastState 3) or a slide in state 1 the label slides in
                // state 0; after state 0 it slides in state 1.
                if (this.lastState == 1 || this.lastState == 3) {
                    this.targetState = 0;
                } else if (this.lastState == 0) {
                    this.targetState = 1;
                }
            }
        }
        // Non-scrolling rows pass here once, from 3 to 2, and then stay in 2.
        if (this.targetState != this.state) {
            changeState(this.targetState);
        }
    }

    public final void focus() {
        this.focused = true;
    }

    public final void unfocus() {
        this.focused = false;
    }

    /**
     * Draws the sprite or the bars, then the label inside a clip limited to the text band.
     */
    public final void paint(Graphics g) {
        int pressDisplace = 0;
        
        if (this.pressed && this.highlightType == 1) {
            pressDisplace = 1;
        }

        if (this.sprite != null) {
            if (this.visible) {
                // A style-0 row whose sprite shows any frame other than 0 draws no sprite at all.
                if (this.style == 0 && this.sprite.frame == 0) {
                    if (this.focused) {
                        this.sprite.paint(g, this.x, this.y);
                    }
                } else if (this.style == 1) {
                    if (this.focused) {
                        this.sprite.setFrame((byte) 0);
                        this.sprite.paint(g, this.x + pressDisplace, this.y + pressDisplace);
                    } else {
                        this.sprite.setFrame((byte) 1);
                        this.sprite.paint(g, this.x + pressDisplace, this.y + pressDisplace);
                    }
                }
            }

        }else {
            // Bar rows never shift the label when pressed.
            pressDisplace = 0;
            if (this.visible) {
                int[] color_back         = new int[3];
                int[] color_back_label   = new int[3];
                byte[] int_color        = new byte[3];
                int color_div           = 0;
                int color_div_label     = 0;

                // Percentages of fullWidth, stored as bytes; fullWidth 240 gives rightMargin 9,
                // boxX 12, boxRight 36 and so a 24-pixel box.
                byte rightMargin = (byte) (4 * GameCanvas.fullWidth / 100);
                byte boxX = (byte) (5 * GameCanvas.fullWidth / 100);
                byte boxRight = (byte) (15 * GameCanvas.fullWidth / 100);
                int barX = this.leftOffset;
                // Bars are inset top and bottom by 10 percent of the row height; a 20-pixel row
                // gives 2 and bars 16 high.
                byte padding_y = (byte) (10 * GameCanvas.lineSpacing / 100);
                int boxWidth = boxRight - boxX;
                int barWidth = GameCanvas.fullWidth - rightMargin - barX;
                
                if (this.style == 1) {
                    // Disabled rows: striped background, dark red bar and grey box, with the bar
                    // darker when focused.
                    if (!this.enabled) {
                        if (this.focused) {
                            color_back[0]         = 50;
                            color_back[1]         = 0;
                            color_back[2]         = 0;
                            color_back_label[0]   = 100;
                            color_back_label[1]   = 100;
                            color_back_label[2]   = 100;
                            int_color[0]        = 0;
                            int_color[1]        = 0;
                            int_color[2]        = 1;
                        } else {
                            color_back[0]         = 70;
                            color_back[1]         = 0;
                            color_back[2]         = 0;
                            color_back_label[0]   = 100;
                            color_back_label[1]   = 100;
                            color_back_label[2]   = 100;
                            int_color[0]        = 0;
                            int_color[1]        = 0;
                            int_color[2]        = 0;
                        }
                        g.setColor(0xBBBB00);
                        // Draws every second scanline across the row for the striped look.
                        for (int l = 0; l < GameCanvas.lineSpacing; l += 2) {
                            g.drawLine(0, this.y + l, GameCanvas.fullWidth, this.y + l);
                        }
                        g.setColor(color_back[0], color_back[1], color_back[2]);
                        g.fillRect(barX, this.y + padding_y, barWidth,
                                        GameCanvas.lineSpacing - (padding_y << 1));
                        g.setColor(0x555555);
                        g.fillRect(boxX, this.y + padding_y, boxWidth,
                                        GameCanvas.lineSpacing - (padding_y << 1));
                    } else {
                        // Focused enabled rows: yellow stripes, a red bar that turns darker while
                        // pressed with highlightType 1, and a white box.
                        if (this.focused) {
                            if (this.pressed && this.highlightType == 1) {
                                color_back[0]         = 100;
                                color_back[1]         = 0;
                                color_back[2]         = 0;
                                color_back_label[0]   = 0xFF;
                                color_back_label[1]   = 0xFF;
                                color_back_label[2]   = 0xFF;
                                int_color[0]        = 0;
                                int_color[1]        = 0;
                                int_color[2]        = 1;
                            } else {
                                color_back[0]         = 120;
                                color_back[1]         = 20;
                                color_back[2]         = 20;
                                color_back_label[0]   = 0xFF;
                                color_back_label[1]   = 0xFF;
                                color_back_label[2]   = 0xFF;
                                int_color[0]        = 0;
                                int_color[1]        = 0;
                                int_color[2]        = 0;
                            }
                            g.setColor(0xFF, 0xFF, 0x00);
                            for (int l = 0; l < GameCanvas.lineSpacing; l += 2) {
                                g.drawLine(0, this.y + l + color_div, GameCanvas.fullWidth + color_div,
                                        this.y + l + color_div);
                            }
                            g.setColor(color_back[0], color_back[1], color_back[2]);
                            g.fillRect(barX + color_div_label, this.y + padding_y + color_div_label, barWidth + color_div_label,
                                            GameCanvas.lineSpacing - (padding_y << 1) + color_div_label);
                            g.setColor(color_back_label[0], color_back_label[1], color_back_label[2]);
                            g.fillRect(boxX + color_div_label, this.y + padding_y + color_div_label, boxWidth + color_div_label,
                                            GameCanvas.lineSpacing - (padding_y << 1) + color_div_label);

                        } else {
                            // Unfocused enabled rows draw only an outlined bar and a light grey
                            // box.
                            g.setColor(0xF0, 0xF0, 0x3C);
                            g.drawRect(barX, this.y + padding_y + color_div - 1, barWidth,
                                            GameCanvas.lineSpacing - (padding_y << 1) + color_div);
                            g.setColor(0x00BB, 0xBB, 0xBB);
                            g.fillRect(boxX, this.y + padding_y, boxWidth,
                                            GameCanvas.lineSpacing - (padding_y << 1));
                        }

                    }
                }
            }
        }
        if (this.visible) {
            int prevClipX = g.getClipX();
            int prevClipY = g.getClipY();
            int prevClipW = g.getClipWidth();
            int prevClipH = g.getClipHeight();

            // Limits the label to the text band, statusBarHeight plus 2 pixels high around drawY,
            // so a scrolling label is cut off at the band edges.
            g.setClip(this.leftOffset, (this.drawY - (GameCanvas.statusBarHeight >> 1)) - 1 + pressDisplace,
                                        this.textAreaWidth,
                        GameCanvas.statusBarHeight + 2 + pressDisplace);

            if (!this.enabled) {
                int color = 0x777777;
                if (this.focused) {
                    color = 0xAAAAAA;
                }
                // Uses boldFontRenderer when it exists, else the device font through fontRenderer;
                // grey marks disabled rows, lighter when focused.
                if (GameCanvas.boldFontRenderer == null) {
                    GameCanvas.fontRenderer.drawPlainString(g, this.label, this.drawX, this.drawY, color);
                } else {
                    GameCanvas.boldFontRenderer.drawString(g, this.label, this.drawX, this.drawY, color);
                }
            }else if (this.focused && this.visible) {
                // Focused rows use yellow and follow the press displacement.
                int color = 0xFFED00;
                if (GameCanvas.boldFontRenderer == null) {
                    GameCanvas.fontRenderer.drawPlainString(g, this.label, this.drawX + pressDisplace, this.drawY + pressDisplace, color);
                } else {
                    GameCanvas.boldFontRenderer.drawString(g, this.label, this.drawX + pressDisplace, this.drawY + pressDisplace, color);
                }
            }else if (!this.focused && this.visible) {
                // Unfocused rows use blue.
                int color = 0x06A8E6;
                if (GameCanvas.boldFontRenderer == null) {
                    GameCanvas.fontRenderer.drawPlainString(g, this.label, this.drawX, this.drawY, color);
                } else {
                    GameCanvas.boldFontRenderer.drawString(g, this.label, this.drawX, this.drawY, color);
                }
            }
            // Restores the caller's clip.
            g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
        }
    }
}
