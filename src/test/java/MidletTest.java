/*
 * Runs the real midlet inside a headless MicroEmulator whose record store lives in memory, and
 * checks its key list, its screens and what it saves. The emulator starts once for the class.
 * Before each test the "GetProperties" store is deleted, so a test first writes the records it
 * wants with seed() and only then calls start(), because the midlet reads the store when it
 * starts. Tests call commandAction directly on the test thread and compare comma-joined key
 * strings. Every wait polls the shared Display until the expected screen appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Drives the real midlet as MicroEmulator hosts it: headless, with the record store in memory.
 */
public class MidletTest {

    /**
     * Set by start() to the newest midlet; quit() exits it only while it is still the emulator's
     * current midlet.
     */
    midlet m;

    /**
     * The emulator runs once for all tests; its first midlet only brings the host up.
     */
    @BeforeClass
    public static void startEmulator() throws Exception {
        // Set before Headless.main so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        // The record store is kept in memory, and midlet classes load through the system class
        // loader, so the casts to midlet below name the same class the test compiles against.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "midlet"});
        midlet first = (midlet) MIDletBridge.getCurrentMIDlet();
        // The host's own midlet must show its first screen before it exits, for the reason
        // settled() gives.
        settled(first);
        first.exitApp();
    }

    @Before
    public void emptyStore() throws Exception {
        // With the store gone, the midlet sees only what seed() writes.
        try {
            RecordStore.deleteRecordStore("GetProperties");
        } catch (RecordStoreNotFoundException e) {
            // The test before deleted it
        }
    }

    @After
    public void quit() {
        // If the current midlet is another one, m is left alone.
        if (m != null && MIDletBridge.getCurrentMIDlet() == m) {
            m.exitApp();
        }
    }

    /**
     * Waits until x's first screen is shown. Each midlet shows it on its own event thread, and the
     * emulator's shared command menu breaks if another midlet's screen is shown meanwhile.
     */
    static void settled(MIDlet x) throws Exception {
        // Polls every 10 ms, at most 200 times (about two seconds), and returns without failing if
        // nothing is shown by then.
        for (int i = 0; i < 200 && Display.getDisplay(x).getCurrent() == null; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Starts a new midlet in the same emulator, over the memory store as it is.
     */
    void start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // Let the previous midlet finish showing its screen before initMIDlet launches the next
        // one.
        settled(before);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Up to 500 polls (about five seconds) until the current midlet has changed and is a
        // midlet instance.
        for (int i = 0; i < 500 && (MIDletBridge.getCurrentMIDlet() == before
                || !(MIDletBridge.getCurrentMIDlet() instanceof midlet)); i++) {
            Thread.sleep(10);
        }
        m = (midlet) MIDletBridge.getCurrentMIDlet();
        // The test fails here if the key list isn't shown within about two seconds.
        shown(m.keyList);
    }

    /** Writes key i to record i+1, as a saved list leaves them. */
    static void seed(String[] keys) {
        PropertyStore s = new PropertyStore();
        for (int i = 0; i < keys.length; i++) {
            // Record ids start at 1, so {"b.key", " ", "a.key"} becomes records 1, 2 and 3. Each
            // write must report success.
            assertTrue(s.writeRecord(i + 1, keys[i]));
        }
        s.closeStore();
    }

    static String stored() {
        PropertyStore s = new PropertyStore();
        StringBuffer b = new StringBuffer();
        // Reads records 1 through the count. A blank record leaves an empty field, so records
        // b.key, c.key and "" give "b.key,c.key,".
        for (int i = 1; i <= s.getRecordCount(); i++) {
            b.append(i > 1 ? "," : "").append(s.readRecord(i));
        }
        s.closeStore();
        return b.toString();
    }

    /**
     * Joins the list in the same comma form as stored(), so one string compares order and content.
     */
    String keys() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < m.keyList.size(); i++) {
            b.append(i > 0 ? "," : "").append(m.keyList.getString(i));
        }
        return b.toString();
    }

    /** Waits for the emulator's event thread to show d. */
    void shown(Displayable d) throws Exception {
        for (int i = 0; i < 200 && Display.getDisplay(m).getCurrent() != d; i++) {
            Thread.sleep(10);
        }
        assertSame(d, Display.getDisplay(m).getCurrent());
    }

    /** Waits for a MessageForm, checks its title and returns its text. */
    String message(String title) throws Exception {
        // After about two seconds the cast below fails the test if no MessageForm is showing.
        for (int i = 0; i < 200 && !(Display.getDisplay(m).getCurrent() instanceof MessageForm); i++) {
            Thread.sleep(10);
        }
        MessageForm form = (MessageForm) Display.getDisplay(m).getCurrent();
        assertEquals(title, form.getTitle());
        return form.messageItem.getText();
    }

    void back() throws Exception {
        MessageForm form = (MessageForm) Display.getDisplay(m).getCurrent();
        // Fires the form's own handler with the midlet's backCommand, then expects the key list
        // back.
        form.commandAction(m.backCommand, form);
        shown(m.keyList);
    }

    void select(Command c, int index) {
        // The selection is set first because the commands act on the selected index.
        m.keyList.setSelectedIndex(index, true);
        m.commandAction(c, m.keyList);
    }

    void input(String text) {
        m.inputBox.setString(text);
        m.commandAction(m.okCommand, m.inputBox);
    }

    @Test
    public void startLoadsNonBlankRecordsInOrderOnce() throws Exception {
        // The blank record " " is skipped and order is kept, so the title counts 2. Pausing and
        // starting again must not load the keys a second time.
        seed(new String[] {"b.key", " ", "a.key"});
        start();
        assertEquals("b.key,a.key", keys());
        assertEquals("GetProperties (2)", m.keyList.getTitle());
        assertEquals("Loading...", m.progressCanvas.message);
        m.pauseApp();
        m.startApp();
        assertEquals("b.key,a.key", keys());
    }

    @Test
    public void firstStartSeedsOneKeyAndSavesIt() throws Exception {
        // An empty store gives one default key, which quitting writes to record 1.
        start();
        assertEquals("microedition.io.file.FileConnection.version", keys());
        assertEquals("GetProperties (1)", m.keyList.getTitle());
        m.commandAction(m.quitCommand, m.keyList);
        assertEquals("microedition.io.file.FileConnection.version", stored());
    }

    @Test
    public void lookUpShowsValueOrNull() throws Exception {
        seed(new String[] {"java.version", "no.such.key"});
        start();
        select(List.SELECT_COMMAND, 0);
        assertEquals("Key: java.version\nValue: " + System.getProperty("java.version"),
                message("System property:"));
        back();
        select(List.SELECT_COMMAND, 1);
        assertEquals("Key: no.such.key\nValue: null", message("System property:"));
        back();
        // An empty entry is appended at index 2 to reach the empty-key message.
        m.keyList.append("", null);
        select(List.SELECT_COMMAND, 2);
        assertEquals("This key is empty", message("About"));
    }

    @Test
    public void addInsertsTrimmedKeyBeforeSelection() throws Exception {
        seed(new String[] {"a.key", "b.key"});
        start();
        // Preset text checks that add clears the box.
        m.inputBox.setString("old");
        select(m.addCommand, 1);
        shown(m.inputBox);
        assertEquals("", m.inputBox.getString());
        // The input is trimmed and inserted at index 1, before the selected b.key, which gives
        // a.key,new.key,b.key.
        input("  new.key ");
        shown(m.keyList);
        assertEquals("a.key,new.key,b.key", keys());
        assertEquals("GetProperties (3)", m.keyList.getTitle());
    }

    @Test
    public void addRejectsEmptyInputAndBackCancels() throws Exception {
        seed(new String[] {"a.key", "b.key"});
        start();
        select(m.addCommand, 0);
        // Whitespace alone counts as empty.
        input("   ");
        assertEquals("Input field can't be empty!", message("Warning!"));
        back();
        select(m.addCommand, 0);
        m.inputBox.setString("c.key");
        m.commandAction(m.backCommand, m.inputBox);
        shown(m.keyList);
        assertEquals("a.key,b.key", keys());
        // Neither the rejected add nor the cancelled one marks the list dirty.
        assertFalse(m.dirty);
    }

    @Test
    public void addOnEmptyListAppends() throws Exception {
        seed(new String[] {"a.key"});
        start();
        // Deleting the only key empties the list, and the warning follows. Add then appends to the
        // empty list.
        select(m.deleteCommand, 0);
        assertEquals("Properties list is empty!", message("Warning!"));
        back();
        m.commandAction(m.addCommand, m.keyList);
        input("b.key");
        assertEquals("b.key", keys());
        assertEquals("GetProperties (1)", m.keyList.getTitle());
    }

    @Test
    public void changeReplacesKeyInPlace() throws Exception {
        seed(new String[] {"a.key", "b.key", "c.key"});
        start();
        select(m.changeCommand, 1);
        shown(m.inputBox);
        assertEquals("b.key", m.inputBox.getString());
        input("B.key");
        shown(m.keyList);
        assertEquals("a.key,B.key,c.key", keys());
    }

    @Test
    public void deleteRemovesSelectedKey() throws Exception {
        seed(new String[] {"a.key", "b.key", "c.key"});
        start();
        select(m.deleteCommand, 1);
        assertEquals("a.key,c.key", keys());
        assertEquals("GetProperties (2)", m.keyList.getTitle());
    }

    @Test
    public void upAndDownMoveKeyAndSelection() throws Exception {
        seed(new String[] {"a.key", "b.key", "c.key", "d.key"});
        start();
        // Down at 1 swaps b and c, and the selection follows to 2. Up at 2 restores a,b,c,d, and
        // up at 1 gives b,a,c,d with the selection at 0.
        select(m.downCommand, 1);
        assertEquals("a.key,c.key,b.key,d.key", keys());
        assertEquals(2, m.keyList.getSelectedIndex());
        select(m.upCommand, 2);
        select(m.upCommand, 1);
        assertEquals("b.key,a.key,c.key,d.key", keys());
        assertEquals(0, m.keyList.getSelectedIndex());
    }

    @Test
    public void moveStopsAtTheEndsAndAppendsFromSecondToLast() throws Exception {
        seed(new String[] {"a.key", "b.key", "c.key"});
        start();
        // Up at the first entry and down at the last do nothing and leave dirty false. Down from
        // the second-to-last entry still moves the key to the end.
        select(m.upCommand, 0);
        select(m.downCommand, 2);
        assertEquals("a.key,b.key,c.key", keys());
        assertFalse(m.dirty);
        select(m.downCommand, 1);
        assertEquals("a.key,c.key,b.key", keys());
        assertEquals(2, m.keyList.getSelectedIndex());
    }

    @Test
    public void copyInsertsDuplicateAtSelection() throws Exception {
        seed(new String[] {"a.key", "b.key"});
        start();
        // The duplicate is inserted at the selected index, next to the original.
        select(m.copyCommand, 1);
        assertEquals("a.key,b.key,b.key", keys());
        assertEquals("GetProperties (3)", m.keyList.getTitle());
    }

    @Test
    public void sortOrdersUpperCaseFirstAndIsSavedOnQuit() throws Exception {
        // "A.key" sorts before "a.key". Quitting and starting again shows that the sorted order
        // was saved.
        seed(new String[] {"b.key", "A.key", "a.key"});
        start();
        m.commandAction(m.sortCommand, m.keyList);
        shown(m.keyList);
        assertEquals("A.key,a.key,b.key", keys());
        m.commandAction(m.quitCommand, m.keyList);
        start();
        assertEquals("A.key,a.key,b.key", keys());
    }

    @Test
    public void clearAllAsksThenDeletesEveryKey() throws Exception {
        seed(new String[] {"a.key", "b.key"});
        start();
        // Clear all first shows warningForm. No keeps the keys, and yes clears them and shows a
        // message.
        m.commandAction(m.clearAllCommand, m.keyList);
        shown(m.warningForm);
        m.commandAction(m.noCommand, m.warningForm);
        shown(m.keyList);
        assertEquals("a.key,b.key", keys());
        m.commandAction(m.clearAllCommand, m.keyList);
        m.commandAction(m.yesCommand, m.warningForm);
        assertEquals("All keys deleted", message("GetProperties"));
        assertEquals("", keys());
        assertEquals("GetProperties (0)", m.keyList.getTitle());
        m.commandAction(m.quitCommand, m.keyList);
        // After clear all, quitting leaves no key text in the store.
        assertEquals("", stored());
    }

    @Test
    public void helpAndAboutShowTheirText() throws Exception {
        seed(new String[] {"a.key", "b.key"});
        start();
        m.commandAction(m.helpCommand, m.keyList);
        assertTrue(message("Help").startsWith("This program gets system properties"));
        back();
        m.commandAction(m.aboutCommand, m.keyList);
        assertTrue(message("About").indexOf("v. 1.2") > 0);
        back();
    }

    @Test
    public void quitSavesKeysAndBlanksLeftoverRecords() throws Exception {
        seed(new String[] {"a.key", "b.key", "c.key"});
        start();
        select(m.deleteCommand, 0);
        m.commandAction(m.quitCommand, m.keyList);
        // Three records hold two keys, so record 3 is blanked rather than removed, which gives the
        // trailing comma. The next start skips the blank.
        assertEquals("b.key,c.key,", stored());
        start();
        assertEquals("b.key,c.key", keys());
    }

    @Test
    public void storeAppendsPastTheEndAndDeletesOnlyWhenClosed() throws Exception {
        PropertyStore s = new PropertyStore();
        // An id past the end appends, so writing 5 into the empty store creates record 1, and
        // writing 1 then overwrites it, leaving a count of 1.
        assertTrue(s.writeRecord(5, "a.key"));
        assertTrue(s.writeRecord(1, "b.key"));
        assertEquals(1, s.getRecordCount());
        assertEquals("b.key", s.readRecord(1));
        // Deleting fails while the store is open. It succeeds once the store is closed, and fails
        // again once the store is gone.
        assertFalse(s.deleteStore());
        assertTrue(s.closeStore());
        assertTrue(s.deleteStore());
        assertFalse(s.deleteStore());
    }
}
