/*
 * Keeps a list of strings in an RMS record store, one string per record encoded with writeUTF,
 * each addressed by its RMS record id starting at 1. The constructor opens the store, creating it
 * if absent. If that fails, store stays null and every method returns its empty default: 0, null
 * or false. closeStore must run before deleteStore, which acts only when no store is held open.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * A list convert to RMS store.
 */
final class PropertyStore {

    private RecordStore store = null;
    String storeName = "GetProperties";

    public PropertyStore() {
        try {
            store = null;
            // Any failure while opening leaves store null, which the other methods test first.
            store = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreFullException e) {
            store = null;
        } catch (RecordStoreNotOpenException e) {
            store = null;
        } catch (RecordStoreException e) {
            store = null;
        }
    }

    public final int getRecordCount() {
        if (store == null) {
            return 0;
        }
        try {
            return store.getNumRecords();
        } catch (RecordStoreNotOpenException e) {
            return 0;
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    public final String readRecord(int number) {
        DataInputStream dataInput = null;
        if (store == null) {
            return null;
        }
        try {
            byte[] puffer = store.getRecord(number);
            // The stream is bounded by the record size, and readUTF expects the two-byte length
            // prefix written by writeRecord.
            ByteArrayInputStream byteArray = new ByteArrayInputStream(puffer, 0, store.getRecordSize(number));
            dataInput = new DataInputStream(byteArray);
            return dataInput.readUTF();
        } catch (IOException e) {
            return null;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public final boolean writeRecord(int number, String data) {
        if (store == null) {
            return false;
        }
        ByteArrayOutputStream byteOutPut = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOutPut);
        try {
            // An empty string still writes a two-byte zero length, so blanked records stay
            // readable and read back as "".
            dataOutput.writeUTF(data);
            store.setRecord(number, byteOutPut.toByteArray(), 0, byteOutPut.toByteArray().length);
            return true;
        } catch (IOException e) {
            return false;
        } catch (InvalidRecordIDException missing) {
            // Record does not exist yet: append it instead
            try {
                store.addRecord(byteOutPut.toByteArray(), 0, byteOutPut.toByteArray().length);
                return true;
            } catch (RecordStoreException e) {
                return false;
            }
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public final boolean closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
                // Clearing store makes later calls return defaults and allows deleteStore to
                // proceed.
                store = null;
                return true;
            } catch (RecordStoreException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public final boolean deleteStore() {
        // RMS refuses to delete an open store, so deletion is attempted only after closeStore has
        // nulled the reference.
        if (store == null) {
            try {
                RecordStore.deleteRecordStore(storeName);
                return true;
            } catch (RecordStoreNotFoundException e) {
                return false;
            } catch (RecordStoreException e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
