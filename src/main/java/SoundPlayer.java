/*
 * Manages a fixed array of MIDI players indexed by byte. allocate closes any old players and
 * creates empty slots; load creates and realizes one; prefetch moves a REALIZED player on; play
 * starts it once; deallocate frees a PREFETCHED player and empties its slot. While enabled is
 * false, load, prefetch, play and deallocate do nothing and return false or leave the slot empty,
 * and switching sound off stops every started player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
  /**
   * Null until allocate; a null slot means no sound at that index.
   */
  private Player players[];
  /**
   * Starts false, so setEnabled(true) must come before load or nothing is created.
   */
  public boolean enabled = false;
  public final void allocate(byte theCount)
  {
    closeAll();
    players = new Player[theCount];
  }
  public final void load(String fileName, byte index)
  {
    if (enabled == false)return;

    // A missing resource gives a null stream, so createPlayer throws and the slot ends up null.
    InputStream theStream = getClass().getResourceAsStream(fileName);
    try
    {
      players[index] = Manager.createPlayer(theStream, "audio/midi");

      players[index].realize();
        System.out.println("Sonido "+index + " Cargado");
    }
    catch (Exception exception)
    {
    	System.out.println("Sonido "+index + " No Cargado");
    	// A failed load leaves the slot null, which every other method treats as no sound.
    	// A player that was created is closed first.
    	if (players[index] != null) players[index].close();
    	players[index] = null;
    }
    finally
    {
    }

  }
 
  public final boolean prefetch(byte index) 
  {
    if (enabled == false)return false;
    
    boolean didIt = false;
    // Only a REALIZED player is prefetched; one already prefetched or started returns false.
    if (players != null && index > -1 && index < players.length
        && players[index] != null && players[index].getState() == Player.REALIZED)
      {
        try{
        	players[index].prefetch();
        	System.out.println("Sonido "+index + " Prefecth");
        	didIt = true;
        }
        catch (Exception e){
        	e.printStackTrace();
        	System.out.println("Sonido "+index + " No Prefecth");
        	didIt = false;
        	}
		}
    return didIt;
  }

  public final boolean deallocate(byte index)
  {
    if (enabled == false)return false;

    boolean didIt = false;
    // Only a PREFETCHED player is freed; it is then closed and its slot emptied, so load must run
    // again before it can play.
    if (players != null && index > -1 && index < players.length
        && players[index] != null && players[index].getState() == Player.PREFETCHED)
      { 
	    try{
	    	players[index].deallocate();
	    	players[index].close();
	    	players[index] =null;
	    	System.out.println("Sonido "+index + " Deallocate");
	    	didIt = true;
	    }
	    catch (Exception e){
	    System.out.println("Sonido "+index + " No Deallocate");
	    didIt = false;
	  }
    }
    else {System.out.println("Sonido "+index + " No entra en Deallocate");}
    
    return didIt;
  }
  
  public final boolean play(byte theKey)
  {
    if (enabled == false)return false;
    
    boolean didIt = false;
    if (players != null && theKey > -1 && theKey < players.length
        && players[theKey] != null)
    {
    	try
        {
          // A loop count of 1 plays the sound once; a player that is already started rejects
          // setLoopCount with an IllegalStateException, so replaying while it plays returns false.
          players[theKey].setLoopCount(1);
          players[theKey].start();
          System.out.println("Sonido "+theKey + " Play");
          didIt = true;
        }
        catch (Exception e)
        {System.out.println("Sonido "+theKey + " No Play");
        	didIt = false;
        }
    }
    return didIt;
  }
  
  private boolean stopPlayer(byte index)
  {
    boolean didIt = false;
    // Only a STARTED player is stopped; other states return false.
    if (players != null && index > -1 && index < players.length
        && players[index] != null && players[index].getState() == Player.STARTED)
    {
      try
      {
        players[index].stop();

        didIt = true;
      }
      catch (Exception e)
      {didIt = false;}
    }
    return didIt;
  }
  public final void closeAll()
  {
    if (players != null)
    {
      for (int i = 0; i < players.length; i++)
      {
        if (players[i] != null)
        {
          players[i].close();
          players[i] = null;
        }
      }
    }
  }
  public final void setEnabled(boolean isEnabled)
  {
    // Setting the current value again changes nothing; otherwise the flag flips.
    if (isEnabled == enabled) return;
    enabled = !enabled;

    if (enabled == false) //Si se desactivo el sonido
    {
      // Assumes allocate has already run, since players is read without a null check.
      for (byte index = 0; index < players.length; ++index) //Detenga los sonidos que estn actualmente en reproduccin
      {
        stopPlayer(index);
       }
    }

  }
}
