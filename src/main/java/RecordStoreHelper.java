/*
 * Wraps one named MIDP record store in which each record holds a single value, chosen by
 * recordType: 0 a byte, 1 an int, 2 a long, 3 a UTF string. Values are written through a
 * DataOutputStream into a byte array and read back with a matching DataInputStream. The expected
 * order is construct with a name, open, then add, set, read or count, then close; delete removes
 * the whole store by name. Store and I/O errors are swallowed, so reads fall back to 0 or "" and
 * writes may do nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 *Ayuda en las operaciones de RecordStore
 */
public final class RecordStoreHelper
{
  /**
   * Stays null until open succeeds; every method except delete dereferences it.
   */
  private   RecordStore store     = null;
  private   String      storeName = "";
    public RecordStoreHelper(String theName){
    this.storeName = theName;
  }
  /**
   * open must have succeeded first, or this throws NullPointerException. recordId is the id
   * of the record to overwrite. Write and store errors are dropped silently.
   */
  public final void setRecord(byte theByte, int theInt, long theLong,  String theString, int recordId, byte recordType)
  {
    ByteArrayOutputStream byteOutputStream    = new ByteArrayOutputStream();
    DataOutputStream      dataOutputStream    = new DataOutputStream(byteOutputStream);
    try
    {
      // A recordType outside 0 to 3 writes nothing, so an empty record is stored; type 1 with
      // theInt 7 gives a 4-byte record.
      switch (recordType)
      {
        case 0: dataOutputStream.writeByte(theByte);   break;
        case 1: dataOutputStream.writeInt(theInt);    break;
        case 2: dataOutputStream.writeLong(theLong);   break;
        case 3: dataOutputStream.writeUTF(theString); break;
      }
    }
    catch (IOException ioe) {}
    byte[] record = byteOutputStream.toByteArray();

    try
    {
      // Replaces the bytes of an existing record; an id that does not exist raises an
      // InvalidRecordIDException, a RecordStoreException, and is ignored.
      store.setRecord(recordId, record, 0, record.length);
    }
    catch (RecordStoreException rse) {}
  }
  public final void addRecord(byte theByte, int theInt, long theLong,  String theString, byte recordType)
  {
    ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream      = new DataOutputStream(byteOutputStream);

    try
    {
      switch (recordType)
      {
        case 0: dataOutputStream.writeByte(theByte);  break;
        case 1: dataOutputStream.writeInt(theInt);   break;
        case 2: dataOutputStream.writeLong(theLong);  break;
        case 3: dataOutputStream.writeUTF(theString); break;
      }
    }
    catch (IOException ioe) {}
    byte[] record = byteOutputStream.toByteArray();

    try
    {
      // The store assigns the next record id, starting at 1, and that id is not returned, so
      // callers must track insertion order to read values back.
      store.addRecord(record, 0, record.length);
    }
    catch (RecordStoreException rse){}
  }
  /**
   * Reads the first four bytes of the record; a missing id or a record shorter than an int gives
   * 0, and the byte parameter limits ids to 127.
   */
  public final int readInt(byte id)
  {
    int result = 0;

    try
    {
      ByteArrayInputStream byteInputStream = new ByteArrayInputStream(store.getRecord(id));
      DataInputStream dataInputStream      = new DataInputStream(byteInputStream);
      try
      {
        result = dataInputStream.readInt();
      }
      catch (IOException e) {}
    }
    catch (RecordStoreException rse) {}
    return result;
  }
  public final byte readByte(byte id)
  {
    byte result = 0;

    try
    {
      ByteArrayInputStream byteInputStream = new ByteArrayInputStream(store.getRecord(id));
      DataInputStream dataInputStream      = new DataInputStream(byteInputStream);
      try
      {
        result = dataInputStream.readByte();
      }
      catch (IOException e) {}
    }
    catch (RecordStoreException rse) {}
    return result;
  }
  /**
   * Expects a record written with type 3, a two-byte length followed by modified UTF-8, and
   * returns "" when reading fails.
   */
  public final String readString(byte id)
  {
    String result = "";
    try
    {
      ByteArrayInputStream byteInputStream = new ByteArrayInputStream(store.getRecord(id));
      DataInputStream dataInputStream      = new DataInputStream(byteInputStream);
      try
      {
        result = dataInputStream.readUTF();
      }
      catch (IOException e) {}
    }
    catch (RecordStoreException rse) {}
    return result;
  }
  public final void open(boolean isWriteable)
  {
    try
    {
      // The boolean is passed as openRecordStore's create-if-necessary flag: true creates a
      // missing store, while false on a missing store prints the exception and leaves store
      // unchanged.
      store = RecordStore.openRecordStore(storeName, isWriteable);
    }
    catch (RecordStoreException rse)
    {
      rse.printStackTrace();
    }
  }
  public final void close()
  {
    try
    {
      // Record stores count opens, so each successful open needs one close before the store is
      // really closed.
      store.closeRecordStore();
    }
    catch (RecordStoreException rse) {}
  }
  public final void delete()
  {
    try
    {
      // Deleting fails with a RecordStoreException, which is only printed, while the store is
      // still open.
      RecordStore.deleteRecordStore(storeName);
    }

    catch (RecordStoreNotFoundException nfe)
    {
      nfe.printStackTrace();
    }
    catch (RecordStoreException rse)
    {
      rse.printStackTrace();
    }
  }
  public final int count()
  {
    int numRecords = 0;
    try
    {
      // Catching Exception also covers store being null, so count returns 0 before open.
      numRecords = store.getNumRecords();
    }
    catch (Exception e) {}
    return numRecords;
  }
}
