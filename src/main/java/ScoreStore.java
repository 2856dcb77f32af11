/*
 * Persists score values as strings in a MIDP record store, each record holding one string written
 * with writeUTF. The constructor opens or creates the store and, when it has no records, seeds
 * four "0" records followed by an "end" record. loadScores reads them back in record-id order, and
 * updateRecord overwrites one by id. Each failure is caught and its stack trace printed rather
 * than thrown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ScoreStore {
	private RecordStore store = null;

	public RecordEnumeration records = null;

	public ScoreStore() {
		try {
			this.store = RecordStore.openRecordStore("JawBreaker_RMS", true);
			this.records = this.store.enumerateRecords(null, null, true);
			if (!this.records.hasNextElement()) {
				this.addRecord("0");
				this.addRecord("0");
				this.addRecord("0");
				this.addRecord("0");
				this.addRecord("end");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final String[] loadScores() {
		String[] statStrs = { "", "", "", "", "", "", "", "", "", "", "", "" };
		int i = 0;
		try {
			final RecordEnumeration enumeration = this.store.enumerateRecords(
					null, null, true);
			while (enumeration.hasNextElement()) {
				enumeration.nextRecord();
				// Reads by id i + 1 rather than from the enumeration, so it assumes ids run 1, 2,
				// 3 without gaps; a thirteenth record would overflow the twelve-slot array and end
				// the loop through the catch.
				final byte[] recData = this.store.getRecord(i + 1);
				final ByteArrayInputStream bais = new ByteArrayInputStream(
						recData);
				final DataInputStream dis = new DataInputStream(bais);
				statStrs[i] = dis.readUTF();
				++i;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statStrs;
	}

	public final void updateRecord(final String inStr, final int recID) {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(inStr);
			final byte[] barr = baos.toByteArray();
			this.store.setRecord(recID, barr, 0, barr.length);
			baos.close();
			dos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addRecord(final String inStr) {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(inStr);
			final byte[] barr = baos.toByteArray();
			this.store.addRecord(barr, 0, barr.length);
			baos.close();
			dos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
