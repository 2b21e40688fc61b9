/*
 * Draws text either from a glyph sheet image or, when no sheet is loaded, with the small
 * proportional device fonts. The sheet constructor scans the glyph list once. It records each
 * glyph's sheet position and width and fills a 256-entry lookup from character code to glyph
 * number. drawString then measures the text, centres it on x and blits each glyph through a
 * narrowed clip. The static plainFont and boldFont are assigned only by the color constructor, so
 * the device-font methods, getFontHeight and the static width helpers rely on that constructor
 * having run on some instance first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Pixel width of each glyph, indexed by glyph number in sheet order with newlines skipped;
     * held as a byte, so a width must fit in 0..127.
     */
    public byte[] charWidth;
    /**
     * Top-left corner of each glyph inside the sheet image, indexed like charWidth together with
     * charY.
     */
    public int[] charX;
    public int[] charY;
    /**
     * Height of one sheet row in pixels; it is both the clip height of every glyph and the line
     * advance before lineSpacing is added.
     */
    public byte lineHeight;
    public byte lineSpacing;
    /**
     * Character code modulo 256 to glyph number, or -1 when the character has no glyph; codes that
     * differ by a multiple of 256 share one slot.
     */
    public int[] charIndex;
    /**
     * Gap in pixels added after every character drawn or measured on the sheet path.
     */
    public int charSpacing;
    public Image fontImage;
    /**
     * Shared by all instances and reassigned each time the color constructor runs; every
     * device-font method reads it.
     */
    public static Font plainFont;
    public static Font boldFont;
    /**
     * Default colour used by the device-font methods when the caller passes -1.
     */
    public int color;

    /**
     * Loads only the device fonts; fontImage stays null, so drawString on this instance always
     * takes the device-font path.
     */
    public BitmapFont(int color) {
        this.color = color;
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * glyphChars lists glyphs in sheet order, with '\n' starting the next sheet row. frameWidths
     * needs one width per non-newline character. Glyph height is the sheet height over rows, e.g.
     * 60 / 5 = 12.
     */
    public BitmapFont(String fontName, String glyphChars, int[] frameWidths,
            int rows, int hSpacing, int vSpacing) {
        try {
            // Image.createImage resolves the name as a resource path, so fontName plus ".png" must
            // name a resource packaged with the application.
            this.fontImage = Image.createImage(fontName + ".png");
            System.out.println("FUENTE " + fontName + " CARGADA");
        } catch (Exception ex) {
            System.out.println("ERROR AL CARGAR FUENTE");
            ex.printStackTrace();
            // Without the sheet, drawString falls back to the plain font.
            return;
        }

        int curX = 0;
        int curY = 0;

        this.charIndex = new int[256];
        this.charX = new int[frameWidths.length];
        this.charY = new int[frameWidths.length];
        this.charWidth = new byte[frameWidths.length];

        // Integer division: a 62-pixel-high sheet with 5 rows gives 12, leaving the last 2 pixel
        // lines unused.
        this.lineHeight = (byte) (this.fontImage.getHeight() / rows);
        this.lineSpacing = (byte) vSpacing;

        // Every code starts unmapped so characters absent from glyphChars draw nothing.
        for (int i = 0; i < 256; i++) {
            this.charIndex[i] = -1;
        }

        int frameIndex = 0;
        for (int i = 0; i < glyphChars.length(); i++) {
            char c;
            // A newline moves the cursor to the start of the next sheet row without consuming an
            // entry of frameWidths.
            if ((c = glyphChars.charAt(i)) == 10) {
                curX = 0;
                curY += this.lineHeight;
            } else {
                // Example: glyphChars "AB\nC" with widths {5, 6, 7} puts A at (0,0), B at (5,0)
                // and C at (0, lineHeight).
                this.charX[frameIndex] = curX;
                this.charY[frameIndex] = curY;
                this.charWidth[frameIndex] = (byte) frameWidths[frameIndex];
                // A later glyph whose code falls in the same slot overwrites the earlier mapping.
                this.charIndex[c % 256] = frameIndex;
                curX += frameWidths[frameIndex];
                frameIndex++;
            }
        }
        this.charSpacing = hSpacing;
    }

    /**
     * Narrows the clip to the glyph cell and draws the whole sheet offset so the glyph's sheet
     * corner lands on (x, y). Returns the glyph width, or 0 for an unmapped character, so the
     * caller's cursor then advances only by charSpacing.
     */
    private int drawChar(Graphics g, char c, int x, int y) {
        byte width = 0;
        int idx;

        if ((idx = this.charIndex[c % 256]) != -1) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();

            // clipRect intersects with the current clip, so a glyph never draws outside the area
            // the caller allowed.
            g.clipRect(x, y, this.charWidth[idx], this.lineHeight);
            g.drawImage(this.fontImage, x - this.charX[idx], y - this.charY[idx], Graphics.TOP | Graphics.LEFT);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

            width = this.charWidth[idx];
        }
        return width;
    }

    /**
     * On the sheet path x is the horizontal centre and y the top of the first line, and the color
     * argument is not used there; without a sheet it delegates to drawPlainString.
     */
    public final void drawString(Graphics g, String text, int x, int y,
            int color) {

        if (this.fontImage != null) {
            // For text 40 pixels wide drawing starts at x - 20; every line starts at this same
            // left edge, so shorter lines of multi-line text sit flush with the widest one.
            int startX = x - (measureWidth(text) >> 1);

            drawMultiline(g, text, startX, y);
        } else {
            drawPlainString(g, text, x, y, color);
        }
    }

    /**
     * Draws line by line and returns the widest line width less one trailing charSpacing, the same
     * figure measureWidth computes; drawString ignores the result.
     */
    private int drawMultiline(Graphics g, String text, int x, int y) {
        int maxW = 0;
        int lineWidth = 0;

        for (int i = 0; i < text.length(); i++) {
            char c;
            if ((c = text.charAt(i)) == 10) {
                if (lineWidth > maxW) {
                    maxW = lineWidth;
                }
                lineWidth = 0;
                // Each newline drops the pen by a full row plus the extra spacing.
                y += this.lineHeight + this.lineSpacing;
            } else {
                lineWidth += drawChar(g, c, x + lineWidth, y);
                lineWidth += this.charSpacing;
            }
        }
        if (lineWidth > maxW) {
            maxW = lineWidth;
        }
        // Removes the spacing added after the last character; empty text yields -charSpacing.
        return maxW - this.charSpacing;
    }

    /**
     * Example with widths A=5, B=6 and charSpacing 1: "AB" sums 5+1+6+1 = 13 and returns 12.
     * Characters with no glyph add nothing.
     */
    private int measureWidth(String text) {
        int maxW = 0;
        int lineWidth = 0;

        for (int i = 0; i < text.length(); i++) {
            char c;
            if ((c = text.charAt(i)) == 10) {
                if (lineWidth > maxW) {
                    maxW = lineWidth;
                }
                lineWidth = 0;
            } else {
                int idx;
                if ((idx = this.charIndex[c % 256]) != -1) {
                    lineWidth += this.charWidth[idx] + this.charSpacing;
                }
            }
        }
        if (lineWidth > maxW) {
            maxW = lineWidth;
        }
        return maxW - this.charSpacing;
    }

    public static int getFontHeight() {
        return plainFont.getHeight();
    }

    /**
     * Treats x as the horizontal centre and y as the vertical middle: anchoring BOTTOM at y plus
     * half the font height puts the text's middle on y. A color of -1 selects the instance colour.
     */
    public final void drawPlainString(Graphics g, String text, int x, int y,
            int color) {
        g.setFont(plainFont);
        if (color != -1) {
            g.setColor(color);
        } else {
            g.setColor(this.color);
        }

        g.drawString(text, x, y + plainFont.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Same anchoring and colour rule as drawPlainString with the bold font, though the vertical
     * offset is taken from the plain font height.
     */
    public final void drawBoldString(Graphics g, String text, int x, int y,
            int color) {
        g.setFont(boldFont);
        if (color != -1) {
            g.setColor(color);
        } else {
            g.setColor(this.color);
        }

        g.drawString(text, x, y + plainFont.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Anchors the text's top-left corner at (x, y) and returns its width so callers can place
     * following text to the right.
     */
    public final int drawStringWidth(Graphics g, String text, int x, int y, int color) {
        g.setFont(plainFont);
        if (color != -1) {
            g.setColor(color);
        } else {
            g.setColor(this.color);
        }
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);

        return plainFont.stringWidth(text);
    }

    /**
     * Anchors the top-right corner at (x, y), so x is the right edge; the returned width lets
     * callers continue leftward.
     */
    public final int drawStringEndWidth(Graphics g, String text, int x, int y, int color) {
        g.setFont(plainFont);
        if (color != -1) {
            g.setColor(color);
        } else {
            g.setColor(this.color);
        }
        g.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);

        return plainFont.stringWidth(text);
    }

    /**
     * Draws numLines rows centred between clipX and screenWidth - clipXR, starting at y = pad and
     * spaced plain font height plus 2 apart, inside the given clip. Rows above clipY minus half a
     * font height are skipped but still advance y. The loop stops at the first row whose top
     * passes screenHeight - clipYB, so callers scroll by lowering pad.
     */
    public final void drawLines(Graphics g, StringBuffer[] lines, int numLines,
            int[][] colors, final int pad, final int clipW, final int clipH, final int clipX,
            final int clipXR, final int clipY, final int clipYB) {

	if (colors == null) {
		g.setColor(this.color);
	}

	int advY = 0;
	int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();
	g.setClip(clipX, clipY, clipW, clipH);

	for (int i = 0; i < numLines; i++) {
		// Row colours apply only when colors has at least numLines rows; a first component of -1,
		// or too short an array, falls back to the instance colour.
		if (colors != null && numLines <= colors.length
				&& colors[i][0] != -1) {
                    g.setColor(colors[i][0], colors[i][1], colors[i][2]);
		}else {
                    g.setColor(this.color);
		}
            g.setFont(BitmapFont.plainFont);

            int currentY = pad + advY;

            if (currentY >= clipY - (BitmapFont.plainFont.getHeight() >> 1)
                && currentY <= GameCanvas.screenHeight - clipYB) {

                int len;
                if ((len = lines[i].toString().toCharArray().length) > 0) {
                        // Example: clipX 10, screenWidth 240 and clipXR 10 give a centre of 10 +
                        // ((230 - 10) >> 1) = 120.
                        g.drawChars(lines[i].toString().toCharArray(), 0, len,
                                        clipX + ((GameCanvas.screenWidth-clipXR) - clipX >> 1),
                                        currentY, Graphics.TOP | Graphics.HCENTER);
                    }
            }
            else if(currentY > GameCanvas.screenHeight - clipYB) {
                break;
            }

            advY += BitmapFont.plainFont.getHeight() + 2;
	}
        // Restores the caller's clip.
        g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    }
    
    /**
     * Requires plainFont, so the color constructor must have run.
     */
    public static int plainStringWidth(String text) {
        return plainFont.stringWidth(text);
    }
    
    public static int boldStringWidth(String text) {
        return boldFont.stringWidth(text);
    }
}
