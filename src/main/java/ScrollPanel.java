/*
 * Wraps an array of text lines into at most 100 lines that fit the width between the margins, and
 * keeps a vertical scroll position for drawing them under an optional label, over either an icon
 * or a gradient bar. setBounds fixes the margins that layoutLines uses for the width, and
 * layoutLines creates the line buffers that clear later empties. Each frame, update recomputes the
 * text height and scroll limits from lineCount and moves position by step. step and the moving
 * flags come either from handleKey and handleKeyReleased or, in auto mode, from a cycle that
 * scrolls to one end, pauses for delayMillis and reverses.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollPanel {

    private int  iconX       = 0; // resim X
    private int  iconY       = 0; // resim Y
    /**
     * Highest position, set to top; update pulls position back to it and treats reaching it as the
     * upper end.
     */
    private int  restPosition= 0; // sabit konum
    /**
     * Lowest position, rebuilt by every update as -offset; handleKeyReleased writes offset here,
     * but the next update overwrites it.
     */
    private int  lowerBound  = 0; // alt sınır
    private int  offset      = 0;
    private int  bottomLimit = 0; // Yüksek sınır 
    private int  viewWidth   = 0;
    /**
     * Scroll value, starting at top; moving down lowers it toward lowerBound, and moving up raises
     * it toward restPosition.
     */
    private int  position    = 0; // kaydırma konumu
    /**
     * Subtracted from position on each moving update: speed scrolls down, -speed scrolls up and 0
     * holds.
     */
    private int  step        = 4;

    private boolean movingUp     = false;
    private boolean movingDown   = false;
    public   boolean reachedEnd  = false;

    private int  speed        = 4;
    public  int  textHeight   = 0;     // metin yüksekliği

    
    private boolean autoScroll = false; // Otomatik kaydırma
    /**
     * Auto mode phases are 0 for scrolling up, 1 for scrolling down and 2 for a pause; update asks
     * changeScrollState for pendingState while the two differ.
     */
    private byte    scrollState     = 2; // Durum: 2 = bekleme
    private byte    pendingState    = 2; // İleri Dönük Durum
    public  int     delayMillis     = 1000;
    private long    deadline        = 0;
    

    // Metin için

      public StringBuffer   textBuffer  = new StringBuffer();
      public Vector words       = new Vector(); 
    /**
     * Filled by layoutLines, which must run before clear because clear touches every entry.
     */
    public StringBuffer[] lineBuffers = new StringBuffer[100];

      public int      lineCount    = 0;
      public int      currentLine  = 0;   // aktif satır
      private int     drawY        = 0;

      public byte     iconMode      = 0;   
    
    public int[][] lineColors;

    private String label;
    private boolean showLabel = true;

    public String[] lines = null;

    public ScrollPanel(String[] dataLines, String labelText) {
        this.lines = dataLines;
        this.label = labelText;
        this.viewWidth = GameCanvas.centerX;
        this.bottomLimit = GameCanvas.screenHeight;
    }

    // Sınır ayarları
    private int marginLeft, marginRight, top, bottomMargin;
    public final void setBounds(int ml, int mr, int topMargin, int bottomM){
        position = topMargin;
        this.marginLeft = ml;
        this.marginRight = mr;
        this.top = topMargin;
        this.bottomMargin = bottomM;
        restPosition = top;
    }

    
    public final void setTop(int topMargin){
        this.top = topMargin;
        restPosition = top;
    }
    

    // Otomatik kaydırma
    public final void setAutoScroll(boolean b){
        autoScroll = b;
        if(autoScroll){
            movingDown = true;
            step = speed;
        }
    }

    // Tuş basımı
    public final void handleKey(int gameAction, int key) {
        // These are the MIDP Canvas codes: DOWN or key 8 starts scrolling down, UP or key 2
        // scrolls up, and FIRE or key 5 sets reachedEnd.
        if (gameAction == 6 || key == 56) {
            movingDown = true;
            step       = speed;
        }
        else if (gameAction == 1 || key == 50) {

            // Up only moves while position is below restPosition; at rest step becomes 0, so
            // update leaves position alone.
            if (position < restPosition) {
                movingUp = true;
                step     = -speed;

            } else {
                movingUp = false;
                step     = 0;
            }
            if (position >= bottomLimit) {
                position -= speed;
            }
        }
        else if (gameAction == 8 || key == 53) {
            reachedEnd = true;
        }
    }

    public final void handleKeyReleased(int gameAction, int key) {

        if (gameAction == 6 || key == 56) {
            movingDown = false;
            step = 0;
            lowerBound = offset;
        }

        else if (gameAction == 1 || key == 50) {
            movingUp = false;
            step     = 0;
            lowerBound = offset;
        }
    }

    // Metni parçala
    private void splitWords(){
        // Passing capacity as the end empties the buffer, since StringBuffer.delete limits the end
        // to the current length.
        textBuffer.delete(0, textBuffer.capacity());
        words.removeAllElements();

        int len;
        for(int i=0; i<lines.length; i++){
            len = lines[i].length();
            for(int j=0; j<len; j++){
                // Each space ends a word, so two spaces in a row add an empty word and an empty
                // source line adds only the marker; for example "ab  c" gives "ab", "" and "c".
                if( lines[i].charAt(j) != ' ' ){
                    textBuffer.append( lines[i].charAt(j) );
                    if(j == lines[i].length() - 1){
                        words.addElement( textBuffer.toString() );
                        textBuffer.delete( 0, textBuffer.capacity() );
                    }
                } else {
                    words.addElement( textBuffer.toString() );
                    textBuffer.delete( 0, textBuffer.capacity());
                }
            }
            // This "\n" marker makes layoutLines close a line at the end of each source line.
            words.addElement( "\n" );
        }

    }

    public final void clear(){
        byte i;

        for(i=0;i<100;i++){
            lineBuffers[i].delete(0, lineBuffers[i].capacity());
        }

        words.removeAllElements();
        // The icon's image is unloaded and dropped too, so setIcon must run again before an icon
        // is painted.
        if( icon != null ){
                icon.unloadImage();
                icon = null;
        } 
    }

    // Satır düzen
    public final void layoutLines(){
        int i, j, size, sum, lineWidth;

        currentLine = -1;
 
        splitWords();

        for(i=0; i<100; i++){
            lineBuffers[i] = new StringBuffer();
        }

        i = sum = 0;
        size = words.size();
        lineWidth = GameCanvas.screenWidth - (marginLeft+marginRight);
        for(j=0; j<size; j++){
            // Widths are measured with the trailing space, so spacing counts against lineWidth;
            // sum restarts at 0 whenever a line is closed.
            sum += GameCanvas.measureText( words.elementAt(j).toString() + " ");
            // A word that overflows closes the current line, dropping its trailing space, and j--
            // retries the word on a fresh line. A "\n" just ends the line. For example, at width
            // 100, a line at 90 plus a 20-wide word reaches 110 and is closed.
            // A word wider than the whole line stands alone on its line, and an empty source line
            // gives an empty line.
            if( (sum <= lineWidth || lineBuffers[i].length() == 0) &&
                words.elementAt(j).toString().compareTo("\n") != 0
            ){
                lineBuffers[i] = lineBuffers[i].append( words.elementAt(j).toString() + " ");
            } else {
                if( lineBuffers[i].length() > 0 )
                    lineBuffers[i].deleteCharAt( lineBuffers[i].length() - 1 );

                i++;
                sum = 0;
                if( words.elementAt(j).toString().compareTo("\n") != 0 ){
                    j--;
                }
                
            }
        }
        // Every source line ends with a marker, so the last line is always closed and i counts all
        // lines, empty ones included.
        lineCount = i;

    }

    // Resmi ayarla
    private Sprite2 icon = null;
    public final void setIcon(Sprite2 icon, String imagePath){
        // With no icon given, a 1x1 Sprite2 is built from imagePath.
        if(icon == null)this.icon = new Sprite2(imagePath, 1, 1);
        else
        this.icon = icon;

        // iconMode is set back to 0 so that paint draws this icon rather than the gradient.
        iconX        = GameCanvas.offsetX;
        iconY        = GameCanvas.offsetY;
        iconMode         = 0;
    }
    
    private void changeScrollState(byte newState){
        // Only 2 to 0 or 1, and 0 or 1 to 2, are accepted; any other request leaves scrollState as
        // it is, and update asks again each frame.
        boolean ok = false;
        switch( newState ){
            case 0:
                if(scrollState == 2)         ok = scrollUp();
            break;
            case 1: 
                if(scrollState == 2)         ok = scrollDown();
            break;
            case 2:
                if(scrollState == 0 ||
                   scrollState == 1)         ok = startDelay();
            break;
        }
        if(ok)scrollState = newState;
    }
    private boolean scrollUp(){
        movingDown   = false;
        movingUp     = true;
        step         = -speed;
        
        return true;
    }
    private boolean scrollDown(){
        movingUp   = false;
        movingDown = true;
        step       = speed;

        return true;
    }
    private boolean startDelay(){
        deadline = System.currentTimeMillis() + delayMillis;
        return true;
    }

    // Hesaplar güncelle
    public final void update(){
        // Each line takes the font height plus 2 pixels: 10 lines of a 12-pixel font give 140.
        textHeight = lineCount * BitmapFont.getFontHeight() + 2 * lineCount;

        // With screen height 320, top 40 and bottomMargin 20 the view is 260 high. Text of 140
        // gives offset -40 and lowerBound 40, equal to restPosition, so there is nothing to
        // scroll; text of 400 gives offset 100 and lowerBound -100, so position ranges from -100
        // to 40.
        if(textHeight < GameCanvas.screenHeight - (top+bottomMargin)){
            offset     = -top;
        } else {
            offset     = (textHeight - top) - (GameCanvas.screenHeight - (top+bottomMargin));
        }

        lowerBound = -offset;



        if(autoScroll == false){

            if(movingUp || movingDown){

                // A step that would carry position past restPosition lands exactly on it.
                if(position - step > restPosition)
                    position = restPosition;
                else
                    position -= step;
            }
            if(position >= bottomLimit)
                position = bottomLimit;

            // Reaching rest while moving up zeroes step, so later updates stop moving.
            if( movingUp && position >= restPosition){ step = 0; }

            if(      position < lowerBound)position = lowerBound;
                
        } else {
            if( (movingUp || movingDown) && scrollState != 2){
                position -= step;
            }

            // Reaching an end while moving toward it requests a pause, and startDelay then sets
            // the deadline.
            if(  position >= restPosition && movingUp ){ position = restPosition ; pendingState = 2; }             
            if(  position <= lowerBound   && movingDown ){ position = lowerBound   ; pendingState = 2;}             

            // bekleme süresi dolunca yönü değiştir
            if( scrollState == 2 ){
                if(  System.currentTimeMillis() > deadline ){
                    // A pause that ended while moving down requests phase 0, which scrolls up, and
                    // one that ended while moving up requests phase 1. After setAutoScroll(true)
                    // the deadline of 0 has already passed, so the text first turns up, is held at
                    // restPosition, pauses and then scrolls down.
                    if( movingDown )pendingState = 0; else
                    if( movingUp )pendingState   = 1;
                }
            }
        }
        
        drawY = top - position;

        if( scrollState != pendingState && autoScroll )       
            changeScrollState( pendingState );
        
    }

    
    public final void resetScroll(){
        textHeight = lineCount * BitmapFont.getFontHeight() + 2 * lineCount;
    }

    public final int getTextBottom(){
        return top + textHeight;
    }

    
    // Çizim
    public final void paint(Graphics g){
        switch (iconMode) {
            case 0:

                if(icon != null){ 
                    icon.paint(g, iconX, iconY);
                }
            break;
            case 1:
                int[] topColor = new int[3];
                    topColor[0] = 100;
                    topColor[1] = 20;
                    topColor[2] = 0;

                int[] bottomColor = new int[3];
                    bottomColor[0] = 238;
                    bottomColor[1] = 45;
                    bottomColor[2] = 15;

                // In mode 1 a gradient bar fills the same rectangle whose width and height
                // drawLines receives.
                ItemGroup.drawGradientBar(g, 

                                        marginLeft, top,
                                        GameCanvas.screenWidth - (marginLeft+marginRight),
                                        GameCanvas.screenHeight - (top+bottomMargin),
                                        (byte)4, (byte)0,
                                        true, true,
                                        topColor, bottomColor,
                                        new byte[3]
                                        );
            break;
        }

        // Başlık 
        
        if(showLabel && label.length() != 0){
            // label is read here whenever showLabel is set, so it must not be null; an empty label
            // just hides the heading.
            GameCanvas.fontRenderer.drawBoldString( g, label, GameCanvas.centerX, Resources.menuTop, -1 );
        }

        GameCanvas.fontRenderer.drawLines(g, lineBuffers, lineCount, lineColors, position, GameCanvas.screenWidth-(marginLeft+marginRight), GameCanvas.screenHeight-(top+bottomMargin),
                                                marginLeft, marginRight, top, bottomMargin);        
        
    }
    
    
    
}
