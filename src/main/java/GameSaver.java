/*
 * Stores and restores two static GameCanvas ints, the current level and the sound setting, in a
 * named record store so they survive restarts. saveGame deletes the store, recreates it and adds
 * one record, loadGame2 reads the first enumerated record back into the same fields, and
 * canLoadGame2 reports whether any record exists. All three share the static store field.
 * Exceptions are printed to standard output rather than thrown, so a failed save or load leaves
 * the fields as they were.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameSaver
{

    public GameSaver()
    {
    }

    public final void saveGame(String name)
    {
        System.out.println("saveGame() - in");
        // Deleting first leaves the new store holding only this save, so the enumeration in
        // loadGame2 cannot return an older record; a missing store only prints the exception.
        deleteSavedGame(name);
        try
        {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            System.out.println("saveGame(data) - in");
            // Bytes written before a failure are still added as the record below.
            try
            {
                dataoutputstream.writeInt(GameCanvas.currentLevel);
                dataoutputstream.writeInt(GameCanvas.soundEnabled);
            }
            catch(Exception dataException)
            {
                System.out.println("Error saveGame: " + dataException);
            }
            System.out.println("saveGame(data) - out");
            // The record is 8 bytes, two 4-byte big-endian ints: level 3 with sound 1 is stored as
            // 00 00 00 03 00 00 00 01.
            store.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
            System.out.println(exception.toString());
        }
        finally
        {
            // Closing a store that was already closed in the try block throws, and that exception
            // is swallowed here.
            if(store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception ignored) { }
        }
        System.out.println("saveGame() - out");
    }

    public final void loadGame2(String name)
    {
        System.out.println("loadGame() - in");
        try
        {
            // Opening with false throws when the store does not exist, so nothing is read and the
            // fields keep their values.
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration recordenumeration = store.enumerateRecords(null, null, false);
            // With the single record written by saveGame this is that record; an empty store
            // throws here instead.
            int i = recordenumeration.nextRecordId();
            byte record[] = store.getRecord(i);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(record));
            System.out.println("loadGame(data) - in");
            try
            {
                GameCanvas.currentLevel = datainputstream.readInt();
                // A record shorter than 8 bytes can set the level and then fail here, leaving the
                // sound setting unchanged.
                GameCanvas.soundEnabled = datainputstream.readInt();
            }
            catch(Exception dataException)
            {
                System.out.println("error loadGame: " + dataException);
            }
            System.out.println("loadGame(data) - out");
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
            System.out.println(exception.toString());
        }
        finally
        {
            if(store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception ignored) { }
        }
        System.out.println("loadGame() - out");
    }

    /**
     * Static, so it can run before any GameSaver exists; it returns false both when the store is
     * missing and when it is empty.
     */
    public static boolean canLoadGame2(String name)
    {
        System.out.println("canLoadGame() - in");
        boolean result = false;
        try
        {
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration recordenumeration = store.enumerateRecords(null, null, false);
            result = recordenumeration.numRecords() > 0;
            store.closeRecordStore();
            // Clearing the field stops the close below from running a second time after a
            // successful check.
            store = null;
            System.gc();
        }
        catch(Exception exception)
        {
            result = false;
        }
        if(store != null)
            try
            {
                store.closeRecordStore();
            }
            catch(Exception ignored) { }
        store = null;
        System.gc();
        System.out.println("canLoadGame() - out");
        return result;
    }

    private static void deleteSavedGame(String name)
    {
        System.out.println("deleteSavedGame(boolean) - in");
        try
        {
            // This throws if the store does not exist or is still open, and the exception is only
            // printed.
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception exception)
        {
            System.out.println(exception.toString());
        }
        System.out.println("deleteSavedGame(boolean) - out");
    }

    /**
     * One field shared by every instance and the static check, so their calls must not overlap.
     */
    private static RecordStore store = null;
}
