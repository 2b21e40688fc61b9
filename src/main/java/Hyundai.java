/*
 * Runs the game as a MIDlet: the first startApp builds one GameCanvas, makes it current and keeps
 * the Display in a static field that alphaLevels, vibra and setDisplayable use.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Hyundai extends MIDlet
{
	private static Display display = null;
	private GameCanvas canvas;

	public void pauseApp() 
	{}
    
    public void startApp() throws MIDletStateChangeException 
    {
        // A later startApp after a pause skips this block, so the canvas is built only once; the
        // Display helpers need this to have run first.
        if (display == null) 
        {
        	
        	canvas = new GameCanvas(this);
            display = Display.getDisplay(this);
            
            display.setCurrent (canvas);
            
        }
    }
    
    public static int alphaLevels() 
    {
        return display.numAlphaLevels();
    }
    
    public static void vibra(int duration) 
    {
        display.vibrate(duration);
    }

    public void setDisplayable (Displayable displayable) 
    {
        display.setCurrent (displayable);
    }
    

    public void destroyApp(boolean unconditional)
    {}
}
