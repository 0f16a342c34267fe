/*
 * Saves and loads an encrypted backup of the record store as a single file. saveToFile takes the
 * binary backup from RecordStoreDb, encrypts it as a string with the shared Encrypter, and writes
 * it to filePath. loadFromFile reads that file back as one string. parseHashtable turns text into
 * a Hashtable and keeps the backup's next record id. setDataHandler must run before any save.
 * setFilePath changes the one path that every later read and write uses.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.HashtableSerializer;
import unnamed.Encrypter;
import unnamed.Log;

final class FileStorage
{
  private static Encrypter dataHandler;

  /**
   * Memory-card root as reported by the device through the fileconn system property.
   */
  public final static String memoryCardDir = System.getProperty("fileconn.dir.memorycard");

  /**
   * Default backup location on the memory card. setFilePath replaces it.
   */
  public static String filePath = memoryCardDir + "cwj2ecw2fc.enc";

  /**
   * Written only by parseHashtable, after a successful deserialize.
   */
  public static int loadedNextRecordId;

  public static void setDataHandler(final Encrypter dataHandler)
  {
    FileStorage.dataHandler = dataHandler;
  }

  public static void setFilePath(final String dir)
  {
    if (dir.startsWith("file://"))
    {
      filePath = dir;
    }
    else
    {
      filePath = "file:///" + dir;
    }
  }

  /**
   * Returns the number of records that were backed up, or -1 if any step fails.
   */
  public static int saveToFile()
  {
    return saveToUrl(filePath);
  }

  private static int saveToUrl(final String selectedURL)
  {
    Log.debug("FConn.writeToFile: selectedURL=" + selectedURL + " path=" + filePath);
    int num = -1;
    try
    {
      // If the backup comes back null, the String constructor throws and the catch leaves num at
      // -1.
      final byte[] data = RecordStoreDb.backupDatabase();
      String dataString = new String(data);
      dataString = dataHandler.encrypt(dataString);
      final byte[] encData = dataString.getBytes();

      // On a successful write, the byte count is replaced by the record count so that callers can
      // report how many items were saved.
      if ((num = writeBytes(selectedURL, encData)) >= 0)
      {

        num = RecordStoreDb.getRecordCount();
      }
    } catch (final Exception e) {
      Log.debug("FConn.writeToFile:" + e.getMessage() + " " + filePath);
    }
    return num;
  }

  /**
   * Opens filePath for read and write and returns data.length on success, or -1 on failure. Both
   * the stream and the connection are closed in finally.
   */
  private static int writeBytes(final String selectedURL, final byte[] data)
  {
    Log.debug("FConn.writeToFile2: selectedURL=" + selectedURL + " path=" + filePath);
    int num = -1;
    OutputStream fos = null;
    FileConnection fifc = null;
    try
    {
      fifc = (FileConnection) Connector.open(filePath, Connector.READ_WRITE);
      // An existing file is truncated to zero first, so a shorter backup cannot leave bytes from
      // an older, longer one at the end.
      if (!fifc.exists()) {
        fifc.create();
      }
      else {
        fifc.truncate(0);
      }
      fos = fifc.openDataOutputStream();
      fos.write(data);
      num = data.length;
    } catch (final Exception e) {
      Log.debug("FConn.writeToFile:" + e.getMessage() + " " + filePath);
    }
    finally
    {
      try {
        if (fos != null) {
          fos.close();
        }
        if (fifc != null) {
          fifc.close();
        }
      } catch (final Exception ioexc) {
        Log.debug("FConn.writeToFile: failed to close stream! " + ioexc.getMessage());
      }
    }
    return num;
  }

  /**
   * Read the backup file in the memorycard.
   *
   * @return String the backup file content.
   * @throws Exception if the file open failed.
   */
  private static String readFile(final String _path) throws Exception
  {
    Log.debug("FConn.readFromFile: path=" + _path + " _path=" + filePath);
    String strData = "";
    InputStream fis = null;
    FileConnection fifc = null;
    try
    {
      // Reads the whole file into one string. Any failure is logged and rethrown with the path
      // attached, so callers can tell which file failed.
      fifc = (FileConnection) Connector.open(_path, Connector.READ);
      fis = fifc.openInputStream();
      // Sized from fileSize, so files over 2 GB would overflow the int cast. readFully reads on
      // until the buffer is full.
      final byte[] data = new byte[(int) fifc.fileSize()];
      new DataInputStream(fis).readFully(data);
      strData = new String(data);
      Log.debug("FConn.readFromFile: data=" + strData);
    } catch (final Exception e) {
      Log.debug("FConn.readFromFile:" + e.getMessage() + " " + _path);
      throw new Exception("FConn.readFromFile:" + e.getMessage() + " "
          + _path);
    }
    finally
    {
      try {
        if (fis != null) {
          fis.close();
        }
        if (fifc != null) {
          fifc.close();
        }
      } catch (final Exception ioexc) {
        Log.debug("FConn.readFromFile: failed to close stream! " + ioexc.getMessage());
      }
    }
    return strData;
  }

  /**
   * Creates a Hastable from a string.
   *
   * @param line the line to parse.
   * @return the 'items'.
   * @throws Exception on error.
   */
  public static Hashtable parseHashtable(final String line) throws Exception
  {
    Log.debug("FConn.loadHashtable: ");
    Hashtable items = new Hashtable();
    try
    {
      final HashtableSerializer hashSer = new HashtableSerializer();
      items = hashSer.deserialize(new ByteArrayInputStream(line.getBytes()));
      // Keeps the backup's next record id for the merge that follows; it is only updated on success.
      loadedNextRecordId = hashSer.nextRecordId;
    } catch (final Exception e) {
      Log.debug("FConn.loadHashtable:" + e.getMessage());
      throw new Exception("FConn.loadHashtable:" + e.getMessage());
    }
    return items;
  }

  /**
   * Returns the raw file content from the current filePath; no decryption is done here.
   */
  public static String loadFromFile() throws Exception
  {
    return readFile(filePath);
  }
}
