/*
 * Holds a sheet image cut into equal frames laid out row by row across the given column count, and
 * draws the current frame by clipping to one cell and offsetting the whole image. Each of the
 * three ways to set the image rounds frameCount / columns up to get rows and divides the image
 * size by columns and rows for the frame size. A missing image leaves the frame size at 0 and
 * makes paint draw nothing. Also provides a nearest-neighbour pixel scaler, a four-quadrant
 * drawing helper and a rectangle overlap test with fixed margins.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2
{
    public Image image;
    public int x;
    public int y;
    public int frameWidth;
    public int frameHeight;
    public int columns;
    public int frameCount;
    public byte frame;
    public boolean visible;
    private String imageName = "";

    /**
     * Appends ".png" and loads the image as a resource; on IOException image stays null.
     */
    public Sprite2(String imgName, int frameCount, int columns)
    {
        imgName += ".png";
        this.imageName = imgName;

        try {
            this.image = Image.createImage(imgName);
            System.out.println("Sprite " + imgName + " cargada");
        }
        catch (IOException ie) {
            System.out.println("Sprite " + imgName + " no cargada");
        }

        this.frameCount = frameCount;
        this.columns = columns;
        this.x = 0;
        this.y = 0;
        // Rounds up: 7 frames over 3 columns gives 2 + 1 = 3 rows. columns must be nonzero or the
        // division throws.
        int rows = frameCount / columns;
        if (frameCount % columns > 0)
            rows++;
        if (this.image != null) {
            // Example: a 96x64 image with 3 columns and 2 rows yields 32x32 frames.
            this.frameWidth = image.getWidth() / columns;
            this.frameHeight = image.getHeight() / rows;
        } else {
            this.frameWidth = this.frameHeight = 0;
        }
        this.visible = true;
        this.frame = 0;
    }
    
    /**
     * Replaces the image and also resets position to (0,0), frame to 0 and visibility to shown.
     */
    public final void setImage(Image image, int frameCount, int columns)
    {
        this.image = image;
        this.frameCount = frameCount;
        this.columns = columns;
        this.x = 0;
        this.y = 0;
        int rows = this.frameCount / this.columns;
        if (this.frameCount % this.columns > 0)
            rows++;
        if (this.image != null) {
            this.frameWidth = this.image.getWidth() / this.columns;
            this.frameHeight = this.image.getHeight() / rows;
        } else {
            this.frameWidth = this.frameHeight = 0;
        }
        this.visible = true;
        this.frame = 0;
    }

    public Sprite2(Image image, int frameCount, int columns)
    {
        this.image = image;
        this.frameCount = frameCount;
        this.columns = columns;
        this.x = 0;
        this.y = 0;
        int rows = this.frameCount / this.columns;
        if (this.frameCount % this.columns > 0)
            rows++;
        if (this.image != null) {
            this.frameWidth = this.image.getWidth() / this.columns;
            this.frameHeight = this.image.getHeight() / rows;
        } else {
            this.frameWidth = this.frameHeight = 0;
        }
        this.visible = true;
        this.frame = 0;
    }

    /**
     * Frame sizes are kept, but paint draws nothing until a new image is set.
     */
    public final void unloadImage() {
        this.image = null;
        System.out.println("Borrada Imagen " + imageName);
    }

    public final void show() {
        this.visible = true;
    }

    public final void hide() {
        this.visible = false;
    }

    /**
     * An out-of-range frame is reported and ignored, keeping the current frame.
     */
    public final void setFrame(byte frame) {
        if (frame >= 0
                && frame < this.frameCount) {
            this.frame = frame;
        }else {
            System.out.println();
            System.out.println("ERROR -> NUM. FRAME NO EXISTE. FRAME: " + frame);
            System.out.println();
        }
    }

    /**
     * Nearest-neighbour resize of a row-major pixel array: each destination pixel copies the
     * source pixel at the proportionally scaled row and column. Example: width 4 to 2 reads source
     * columns 0 and 2. If indexing fails, the error is printed and the partly filled array is
     * returned with zeros in the rest.
     */
    public static int[] scalePixels(
        int[] src,
        int x1w, int y1h,
        int x2w, int y2h)
    {
        int[] dest = new int[x2w*y2h];

        try
        {
            // El bucle recorre la imagen destino
            for (int i = 0; i < y2h; i++) {
                // Fila origen
                int y = i*y1h/y2h;
                for (int j = 0; j < x2w; j++) {
                    // Columna origen
                    dest[x2w*i + j] = src[x1w*y + j*x1w/x2w];
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return dest;
    }

    /**
     * Cell position comes from frame % columns and frame / columns; frame 4 with 3 columns of
     * 32-pixel frames gives column 1, row 1, so the image is drawn 32 pixels left and 32 pixels
     * up.
     */
    public final void paint(Graphics g, int x, int y) {
        if (!this.visible || this.image == null)
            return;

        int clpX = g.getClipX();
        int clpY = g.getClipY();
        int clpWidth = g.getClipWidth();
        int clpHeight = g.getClipHeight();
        // Intersects with the caller's clip, so nothing draws outside it, and the old clip is
        // restored afterwards.
        g.clipRect(x, y, this.frameWidth, this.frameHeight);
        byte framePix = this.frame;
        int fx = framePix%this.columns * this.frameWidth;
        int fy = framePix/this.columns * this.frameHeight;
        g.drawImage(this.image, x - fx, y - fy, Graphics.TOP | Graphics.LEFT);
        g.setClip(clpX, clpY, clpWidth, clpHeight);
    }

    /**
     * Draws a full-frame-wide band frameHeight/2 - fy high at (x, y), showing the image from fx
     * pixels down; fx acts as the vertical source offset and the current frame is not used.
     */
    private void drawClipped(Graphics g, int x, int y, int fx, int fy) {
        int clpX = g.getClipX();
        int clpY = g.getClipY();
        int clpWidth = g.getClipWidth();
        int clpHeight = g.getClipHeight();
        g.clipRect(x, y, this.frameWidth, this.frameHeight/2-fy);
        g.drawImage(this.image, x - 0, y - fx, Graphics.TOP | Graphics.LEFT);
        g.setClip(clpX, clpY, clpWidth, clpHeight);
    }

    /**
     * Draws a box frameWidth/2 - fx by frameHeight/2 - fy from source point (bx + frame *
     * frameWidth, by); unlike paint, frames are stepped only horizontally.
     */
    private void drawFrameClipped(Graphics g, int x, int y, int bx, int by, int fx, int fy) {
        int clpX = g.getClipX();
        int clpY = g.getClipY();
        int clpWidth = g.getClipWidth();
        int clpHeight = g.getClipHeight();
        byte framePix = this.frame;
        int frameX = bx + (framePix*this.frameWidth);
        int frameY = by;
        g.clipRect(x, y, this.frameWidth/2-fx, this.frameHeight/2-fy);
        g.drawImage(this.image, x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clpX, clpY, clpWidth, clpHeight);
    }

    /**
     * Splits the frame into four quadrants and trims a growth strip from each next to the centre,
     * so the picture narrows by twice the growth and is shifted down by twice the vertical growth.
     * Growth is frame size times escalamiento times the frame factor over 100; a 40-pixel width
     * with escalamiento 5 and xFrame 2 gives 4, so each quadrant is 16 wide, from source 0..16 and
     * 24..40.
     */
    public static void drawQuads(Graphics g, int x, int y, byte escalamiento,
            Sprite2 sprite, byte xFrame, byte yFrame,
            boolean invertir_h, boolean invertir_v,
            boolean mirror_h, boolean mirror_v) {

        int crecimiento_w = (sprite.frameWidth*(escalamiento*xFrame))/100;
        int crecimiento_h = (sprite.frameHeight*(escalamiento*yFrame))/100;

        int x_mirror = 0;
        int y_mirror = 0;

        // mirror_h moves every quadrant left by the horizontal growth; mirror_v moves them down by
        // the vertical growth.
        if (mirror_h) {
            x_mirror = -crecimiento_w;
        }
        if (mirror_v) {
            y_mirror = crecimiento_h;
        }

        // Solo mitades superior e inferior
        if (!invertir_h && invertir_v) {
            // This branch ignores mirroring and the current frame and returns after two bands;
            // every other flag combination takes the quadrant path.
            sprite.drawClipped(g, x, y+(crecimiento_h*2), 0, crecimiento_h);
            sprite.drawClipped(g, x, y+(crecimiento_h*2)+sprite.frameHeight/2-crecimiento_h, sprite.frameHeight/2+crecimiento_h, crecimiento_h);
            return;
        }

        //a
        sprite.drawFrameClipped(g, x + x_mirror, y + (crecimiento_h*2)+y_mirror, 0, 0, crecimiento_w, crecimiento_h);
        //b
        sprite.drawFrameClipped(g, x + (sprite.frameWidth>>1) - crecimiento_w + x_mirror, y + (crecimiento_h*2)+y_mirror, (sprite.frameWidth>>1) + crecimiento_w, 0, crecimiento_w, crecimiento_h);
        //c
        sprite.drawFrameClipped(g, x + x_mirror, y + (crecimiento_h*2) + (sprite.frameHeight>>1) - crecimiento_h+y_mirror, 0, (sprite.frameHeight>>1) + crecimiento_h, crecimiento_w, crecimiento_h);
        //d
        sprite.drawFrameClipped(g, x + (sprite.frameWidth>>1) - crecimiento_w + x_mirror, y + (crecimiento_h*2) + (sprite.frameHeight>>1) - crecimiento_h+y_mirror, (sprite.frameWidth>>1) + crecimiento_w, (sprite.frameHeight>>1) + crecimiento_h, crecimiento_w, crecimiento_h);
    }

    /**
     * A collision needs more than 15 pixels of horizontal overlap past each sprite's left edge,
     * any vertical overlap, and this sprite's top at least 10 pixels above the other's. The side
     * is decided by comparing left edges, with equal edges giving 1.
     */
    public final byte collideWith(Sprite2 sprite)
    {
        /*
         * retorna
         * -1 no colisiona
         * 0 colision, este sprite queda a la izquierda
         * 1 colision, este sprite queda a la derecha
         */

        int a0 = this.x;
        int a1 = this.y;
        int a2 = this.frameWidth;
        int a3 = this.frameHeight;
        
        int b0 = sprite.x;
        int b1 = sprite.y;
        int b2 = sprite.frameWidth;
        int b3 = sprite.frameHeight;
        
        byte sepe = -1;
        int sep = 15;
        int sep2 = 10;
        // Example: this at (0,0) and the other at (20,20), both 40x40: 40 > 35, 40 > 20, 60 > 15,
        // 60 > 0 and 10 <= 20 all hold, and 0 < 20 returns 0.
        if (a0+a2 > b0+sep   && 
            a1+a3 > b1       &&
            b0+b2 > a0 +sep  &&
            b1+b3 > a1       &&
            a1 + sep2 <= b1){
            
            if (a0 < b0) {
                sepe = 0;
            }else{
                sepe = 1;
            }
        }
        
        return sepe;
    }

}
