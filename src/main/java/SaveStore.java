import javax.microedition.rms.RecordStore;

/**
 * Numbered records in one record store. The store hands out ids 1, 2, 3... in order and the game
 * never deletes one, so record n is written in place, or added after empty records up to n.
 */
public class SaveStore {
    private String name;

    public SaveStore(String name) {
        this.name = name;
    }

    /** Record id, or null if there is none (or it is empty). */
    public byte[] read(int id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    public void write(int id, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (id < store.getNextRecordID()) {
                store.setRecord(id, data, 0, data.length);
            } else {
                while (store.getNextRecordID() < id) {
                    store.addRecord(new byte[0], 0, 0);
                }
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            // a full or broken store loses this write; the game goes on
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
