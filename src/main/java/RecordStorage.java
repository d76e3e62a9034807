/*
 * Keeps one byte blob per named RMS record store. save deletes the store first, so a store holds
 * one record, and load reads the first record it enumerates. load returns null on any failure, a
 * missing store included. Every opened store is closed in finally, and errors from close and
 * delete are ignored.
 */
import javax.microedition.rms.RecordStore;

final class RecordStorage {
	static boolean exists(String name) {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	static ByteArray load(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			ByteArray a = new ByteArray();
			a.data = rs.enumerateRecords(null, null, false).nextRecord();
			// The returned array holds exactly the record: length and capacity both equal its
			// size.
			a.length = a.capacity = a.data.length;
			return a;
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	static void save(String name, ByteArray a) {
		delete(name);
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			rs.addRecord(a.data, 0, a.length);
		} catch (Exception e) {
			BaseCanvas.log("could not save " + name);
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	static void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}
}
