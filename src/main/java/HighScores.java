/*
 * Serializes five name and score pairs, an int count and an optional text into one record of the
 * "SupertonicMan" record store, and reads them back. The constructor loads record 1 if the store
 * has any records; otherwise the defaults stay. save() writes the same fields in the same order,
 * overwriting record 1 or adding it. Any exception is only printed, so a failed load can leave
 * values partly read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// the five best local scores, the scenes unlocked so far and the last player details,
// kept in one record of the record store
final class HighScores {

    String[] names = {"-", "-", "-", "-", "-"};
    int[] scoreValues = new int[5];
    int count;
    String savedText;

    HighScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("SupertonicMan", true);
            if (store.getNumRecords() > 0) {
                // Record 1 is the id a store gives its first added record, which is the one save()
                // adds to an empty store.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < this.names.length; i++) {
                    this.names[i] = in.readUTF();
                    this.scoreValues[i] = in.readInt();
                }
                this.count = in.readInt();
                if (in.readBoolean()) {
                    this.savedText = in.readUTF();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < this.names.length; i++) {
                out.writeUTF(this.names[i]);
                out.writeInt(this.scoreValues[i]);
            }
            out.writeInt(this.count);
            // The flag goes first because writeUTF cannot take null, and the loader reads it to
            // know whether text follows.
            out.writeBoolean(this.savedText != null);
            if (this.savedText != null) {
                out.writeUTF(this.savedText);
            }
            byte[] data = bytes.toByteArray();

            RecordStore store = RecordStore.openRecordStore("SupertonicMan", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
