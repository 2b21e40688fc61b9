/*
 * Loads a fixed number of lines into an array, either from a plain text stream or, when that is
 * null, from a stream whose lines are comma-separated signed byte values decoded as UTF-8, and
 * then serves them by index. load must run before getLine, which reads the array that load
 * creates. Lines that are empty, too long or past the end of the stream are stored as null, and
 * load returns false when an I/O error stops it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class TextTable
{

  private String[] lines;
  /**
   * Set to lineCount even when loading fails.
   */
  public int count = 0;

  public final boolean load(InputStream plainStream, InputStream encodedStream, int bufferSize, int lineCount)
  {
    this.count = lineCount;
    boolean success = true;
    Reader plainReader;
    char[] buffer;
    Reader encodedReader;
    if(plainStream != null)
    {
      plainReader = new InputStreamReader(plainStream);
      buffer = new char[bufferSize];
      this.lines = new String[lineCount];

      try
      {
        for(int lineIndex = 0; lineIndex < lineCount; ++lineIndex)
          this.lines[lineIndex] = readLine(plainReader, buffer);
      }
      catch(IOException ioException)
      {
        success = false;
      }
      finally
      {
        try
        {
          plainReader.close();
        }
        catch(Exception ignored)
        {
          ;
        }
      }
    }
    else
    {
      encodedReader = new InputStreamReader(encodedStream);
      buffer = new char[bufferSize];
      // Each value needs at least one digit and a following comma, so a line of bufferSize
      // characters holds at most (bufferSize+1)/2 values; 9 characters hold 5.
      byte[] bytes = new byte[(bufferSize + 1) / 2];
      this.lines = new String[lineCount];

      try
      {
        for(int lineIndex = 0; lineIndex < lineCount; ++lineIndex)
        {
          String line;
          if((line = readLine(encodedReader, buffer)) != null)
          {
            // each line holds comma-separated byte values of UTF-8 text
            int separator = -1;
            boolean lastValue = false;
            int byteCount = 0;

            while(!lastValue)
            {
              // separator starts at -1 for the first value and afterwards moves to the comma after
              // the previous one, so each pass takes the text between two commas or after the
              // last.
              if(byteCount > 0)
                separator = line.indexOf(44, separator + 1);

              int next;
              String value;
              if((next = line.indexOf(44, separator + 1)) == -1)
              {
                lastValue = true;
                value = line.substring(separator + 1, line.length());
              }
              else
                value = line.substring(separator + 1, next);

              // An empty field, a space or a value outside -128 to 127 makes Byte.parseByte throw
              // NumberFormatException, which load does not catch.
              bytes[byteCount++] = Byte.parseByte(value);
            }

            byte[] textBytes = new byte[byteCount];
            System.arraycopy(bytes, 0, textBytes, 0, byteCount);
            this.lines[lineIndex] = new String(textBytes, "UTF-8");
          }
          else
            this.lines[lineIndex] = null;
        }
      }
      catch(IOException ioException)
      {
        success = false;
      }
      finally
      {
        try
        {
          encodedReader.close();
        }
        catch(Exception ignored)
        {
          ;
        }
      }
    }
    return success;
  }

  /**
   * Stops at '\n' (10) or end of stream and drops '\r' (13). An empty line and end of stream both
   * give null. An I/O error propagates to load, which then returns false.
   */
  private static String readLine(Reader reader, char[] buffer) throws IOException
  {
    String line = null;

    try
    {
      boolean reading = true;
      int length = 0;

      while(reading)
      {
        int character;
        if((character = reader.read()) == 10 || character == -1)
          reading = false;
        else if(character != 13)
        {
          if(length < buffer.length)
            buffer[length] = (char)character;
          ++length;
        }
      }

      // A line longer than buffer also gives null, and its rest is read up to its end.
      if(length == 0 || length > buffer.length)
        line = null;
      else
        line = new String(buffer, 0, length);
    }
    catch(RuntimeException ignored)
    {
      line = null;
    }

    return line;
  }

  public final String getLine(int index)
  {
    String line = null;
    // Any index outside the loaded array gives null.
    if(index > -1 && index < this.lines.length)
      line = this.lines[index];

    return line;
  }
}
