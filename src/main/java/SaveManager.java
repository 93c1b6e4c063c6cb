/*
 * Persists the static GameCanvas.currentLevel and soundEnabled as one record of two big-endian
 * ints in a named RecordStore, and restores them in the same order. saveGame2 deletes the whole
 * store before recreating it, so the store holds only the record just written, and loadGame2 reads
 * whichever record enumerates first. Call canLoadGame2 before loading: loading a missing store
 * only prints the exception. Every failure is printed and swallowed, so callers cannot tell
 * whether a save or load happened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Class to handle saving and loading data.
 */
public final class SaveManager
{
	/**
	 * Saves all game data.
	 */
	public void saveGame2(String name)
	{
		System.out.println("saveGame() - in");
		RecordStore rs2 = null;
		

		// Deleting first replaces any earlier record instead of appending a second; a missing
		// store only prints the exception.
		deleteSavedGame2(name);
		
		try
		{
			rs2 = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(os);

			System.out.println("saveGame(data) - in");
			saveGameData(data);
			System.out.println("saveGame(data) - out");
			rs2.addRecord(os.toByteArray(), 0, os.toByteArray().length);
			rs2.closeRecordStore();
			
		}
		catch (Exception exc)
		{
			System.out.println(exc.toString());
		}
		finally
		{
			// Closes the store when an exception skipped the close above; a close that fails here
			// is ignored.
			if (rs2 != null) try { rs2.closeRecordStore(); } catch (Exception exc2) {}
		}
		System.out.println("saveGame() - out");
	}

	/**
	 * Saves some of the game data.
	 */
	private void saveGameData(DataOutputStream data)
	{
	

		try {

			// This write order is the record format: 4 bytes each, 8 in all, and loadGameData
			// reads the two ints in the same order.
			data.writeInt(GameCanvas.currentLevel);
			
			data.writeInt(GameCanvas.soundEnabled);
			
			} catch(Exception e) {
				
				System.out.println("Error saveGame: "+e);
			
			}
			
		}
	

	/**
	 * Loads some of the game data.
	 */
	public void loadGame2(String name)
	{
		System.out.println("loadGame() - in");
		RecordStore rs1 = null;
		try
		{
			// false: a missing store throws instead of being created, and the exception is
			// printed.
			rs1 = RecordStore.openRecordStore(name, false);
			RecordEnumeration re1 = rs1.enumerateRecords(null, null, false);
			// An empty store makes nextRecordId throw, which leaves both values unchanged.
			int id = re1.nextRecordId();
			byte[] rdata = rs1.getRecord(id);

			ByteArrayInputStream is = new ByteArrayInputStream(rdata);
			DataInputStream data = new DataInputStream(is);

			System.out.println("loadGame(data) - in");
			loadGameData(data);
			System.out.println("loadGame(data) - out");

			rs1.closeRecordStore();
			
		}
		catch (Exception exc)
		{
			System.out.println(exc.toString());
		}
		finally
		{
			if (rs1 != null) try { rs1.closeRecordStore(); } catch (Exception exc2) {}
		}
		System.out.println("loadGame() - out");
	}

	/**
	 * Loads some of the game data.
	 */
	
	
	private void loadGameData(DataInputStream data)
	{
	
		
		try
		{

			// A 4-byte record fails on the second read, leaving currentLevel updated and
			// soundEnabled unchanged.
			GameCanvas.currentLevel = data.readInt();
			
			GameCanvas.soundEnabled = data.readInt();
			
		} catch(Exception e) {
			System.out.println("error loadGame: "+e);
			
		}
	}

	
		
	/**
	 * Deletes all saved game data.
	 */
	void deleteSavedGame2(String name)
	{
		System.out.println("deleteSavedGame(boolean) - in");
		try { RecordStore.deleteRecordStore(name); } catch (Exception exc) { System.out.println(exc.toString()); }
		System.out.println("deleteSavedGame(boolean) - out");
	}
	
	/**
	 * Checks whether there is anything to load.
	 */
	public static boolean canLoadGame2(String name)
	{
		System.out.println("canLoadGame() - in");
		boolean result = false;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(name, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			// True only when the store exists and holds at least one record.
			result = (re.numRecords() > 0);

			rs.closeRecordStore();
			rs = null;
			System.gc();
		}
		catch (Exception exc) { /* Do nothing */ }
		// Closes the store when an exception skipped the close above.
		if (rs != null) try { rs.closeRecordStore(); } catch (Exception exc2) {}
		rs = null;
		System.gc();
		System.out.println("canLoadGame() - out");
		return result;
	}
}
