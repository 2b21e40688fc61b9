/*
 * Keeps a line of fixed length anchored at a start point, swings its free end to an angle in
 * degrees, and draws it three pixels wide: white in the middle with a line in the set colour one
 * pixel to each side. setGeometry must come first, since setAngle measures from the stored start
 * and scales by the stored length.
 */
import javax.microedition.lcdui.Graphics;

public final class LineSprite extends ItemGroup {
   private int color;
   private int startX;
   private int startY;
   private int endX;
   private int endY;
   private byte length;
   private int angle = 90;

   public LineSprite(String[] texts, byte[][] rows, byte first, byte second, byte ignored) {
      super(texts, rows, first, second);
   }

   public final void setGeometry(int x, int y, int unused, byte lineLength, int unusedValue, byte unusedFlag, int lineColor) {
      this.startX = x;
      this.startY = y;
      this.length = lineLength;
      this.endX = x;
      // Until setAngle runs, the end sits lineLength pixels straight above the start, matching the
      // default angle of 90.
      this.endY = y - lineLength;
      this.color = lineColor;
   }

   // Rotates the line end around the start point; sin and cos are scaled by 1000.
   public final void setAngle(int newAngle) {
      this.angle = newAngle;
      int offsetY = (int)(Trig.sin(this.angle * 1000) * this.length) / 1000;
      int offsetX = (int)(Trig.cos(this.angle * 1000) * this.length) / 1000;
      if (this.angle >= 0 && this.angle < 180) {
         this.endY = this.startY - offsetY;
      } else if (this.angle >= 180 && this.angle < 360) {
         this.endY = this.startY + offsetY;
      }

      // A negative angle sets both coordinates here; no range test below matches it, so this endX
      // stays.
      if (this.angle < 0) {
         this.endY = this.startY + offsetY;
         this.endX = this.startX - offsetX;
      }

      if (this.angle >= 0 && this.angle < 90 || this.angle >= 270) {
         this.endX = this.startX - offsetX;
      } else if (this.angle >= 90 && this.angle < 270) {
         this.endX = this.startX + offsetX;
      }

   }

   public final void drawLine(Graphics graphics) {
      graphics.setColor(this.color);
      graphics.drawLine(this.startX - 1, this.startY, this.endX - 1, this.endY);
      graphics.setColor(16777215);
      graphics.drawLine(this.startX, this.startY, this.endX, this.endY);
      graphics.setColor(this.color);
      graphics.drawLine(this.startX + 1, this.startY, this.endX + 1, this.endY);
   }
}
