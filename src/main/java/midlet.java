/*
 * Runs a MIDlet that keeps an editable list of system property keys and shows each key's value
 * from System.getProperty. startApp loads the list from PropertyStore once, and destroyApp writes
 * it back when any edit has set dirty. commandAction dispatches by comparing the Command instance
 * with the fields built in the constructor. Add and Change store selectedIndex and editMode, and
 * the later OK reads them. Dialogs use MessageForm or warningForm and return to keyList.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Main class.
 */
public class midlet extends MIDlet implements CommandListener {

    public List keyList;
    public PropertyStore store = null;
    public Command addCommand;
    public Command changeCommand;
    public Command deleteCommand;
    public Command upCommand;
    public Command downCommand;
    public Command copyCommand;
    public Command sortCommand;
    public Command clearAllCommand;
    public Command quitCommand;
    public Command backCommand;
    public Command okCommand;
    public Command helpCommand;
    public Command aboutCommand;
    public Command yesCommand;
    public Command noCommand;

    public final String buildTitle()
    {
        // For example, a list with three keys gives "GetProperties (3)".
        return "GetProperties (" + keyList.size() + ")";
    }
    
    public final void updateTitle() {
        keyList.setTitle(buildTitle());
    }
    /**
     * Set when Add or Change opens the input box, and read by OK to know where to insert or which
     * entry to replace.
     */
    int selectedIndex;
    /**
     * Set by every list edit; only when true does destroyApp write the list back.
     */
    boolean dirty = false;
    /**
     * startApp can run again after a pause; this flag keeps the list from being loaded and
     * appended a second time.
     */
    boolean loaded = false;
    TextBox inputBox;
    Form warningForm;
    ProgressCanvas progressCanvas;
    StringItem warningText;
    int editMode;

    public midlet() {
// Commands
        backCommand = new Command("Back", Command.BACK, 0);
        okCommand = new Command("OK", Command.OK, 0);

        quitCommand = new Command("Quit", Command.EXIT, 0);

        addCommand = new Command("Add", Command.ITEM, 2);
        changeCommand = new Command("Change", Command.ITEM, 2);
        deleteCommand = new Command("Delete", Command.ITEM, 2);
        upCommand = new Command("Up", Command.ITEM, 2);
        downCommand = new Command("Down", Command.ITEM, 2);
        copyCommand = new Command("Copy", Command.ITEM, 2);
        sortCommand = new Command("Sort keys", Command.ITEM, 2);
        clearAllCommand = new Command("Clear all", Command.ITEM, 2);

        helpCommand = new Command("Help", Command.ITEM, 3);
        aboutCommand = new Command("About", Command.ITEM, 3);

        // Yes and No are separate instances from OK and Back so commandAction can tell the
        // confirmation apart from the input box.
        yesCommand = new Command("Yes", Command.OK, 0);
        noCommand = new Command("No", Command.BACK, 0);

// Keylist
        keyList = new List("GetProperties", List.IMPLICIT);
        keyList.addCommand(addCommand);
        keyList.addCommand(changeCommand);
        keyList.addCommand(deleteCommand);
        keyList.addCommand(upCommand);
        keyList.addCommand(downCommand);
        keyList.addCommand(copyCommand);
        keyList.addCommand(sortCommand);
        keyList.addCommand(clearAllCommand);
        keyList.addCommand(helpCommand);
        keyList.addCommand(aboutCommand);
        keyList.addCommand(quitCommand);
//Input box
        inputBox = new TextBox("System property:", "", 256, TextField.ANY);
        inputBox.addCommand(backCommand);
        inputBox.addCommand(okCommand);
        // keyList gets its listener in startApp, after it is made current.
        inputBox.setCommandListener(this);

//Warning box
        warningForm = new Form("Warning!");
        warningForm.addCommand(noCommand);
        warningForm.addCommand(yesCommand);
        warningText = new StringItem("", "Do you really want to delete all keys?");
        warningForm.append(warningText);
        warningForm.setCommandListener(this);
//Mode
        editMode = 0;   //0-browse, 1-add, 2-edit
    }

    /**
     * Writes list entries to records 1..n, then blanks any stored records past n. For example,
     * with 5 stored records and 3 entries, records 1 to 3 get the entries and records 4 and 5 get
     * "". startApp skips blank records on load, so they vanish. Records beyond the store's size
     * are appended through writeRecord's fallback.
     */
    protected void destroyApp(boolean unconditional) {
        if (dirty) {
            int recordNumber = 1;
            // The maximum is the record count before saving, so the bar fills relative to the old
            // store size.
            progressCanvas = new ProgressCanvas(this, keyList, "Saving...", 1, store.getRecordCount() );
            Display.getDisplay(this).setCurrent(progressCanvas);
            for (int i = 0; i < keyList.size(); i++) {
                String line = keyList.getString(i);
                store.writeRecord(recordNumber, line);
                progressCanvas.setProgress(recordNumber);
                recordNumber++;
            }
            // Blank out stored records beyond the end of the list
            if (recordNumber <= store.getRecordCount()) {
                // getRecordCount is read again on each pass, so records added during the first
                // loop are counted.
                for (int i = recordNumber; i <= store.getRecordCount(); i++) {
                   store.writeRecord(i, "");
                   progressCanvas.setProgress(i);
                }
            }
        }
        // The store is closed whether or not anything was saved.
        store.closeStore();
        progressCanvas = null;
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        if (!loaded) {
            store = new PropertyStore();
            // An empty or unopenable store seeds one example key and marks the list dirty so it is
            // saved on exit.
            if (store.getRecordCount() < 1) {
                keyList.append("microedition.io.file.FileConnection.version", null);
                dirty = true;
            } else { 
                progressCanvas = new ProgressCanvas(this, keyList, "Loading...", 1, store.getRecordCount());
                Display.getDisplay(this).setCurrent(progressCanvas);
                for (int i = 0; i < store.getRecordCount(); i++) {
                    String line;
                    // Record ids start at 1, hence i+1; unreadable or blank records are skipped,
                    // so the list can be shorter than the record count.
                    if ((line = store.readRecord(i+1)) != null) {
                        if (line.trim().length() > 0)
                        keyList.append(line, null);
                    }
                    progressCanvas.setProgress(i);
                }           
            }
            loaded = true;
        }
        updateTitle();
        Display.getDisplay(this).setCurrent(keyList);
        keyList.setCommandListener(this);
    }

    /**
     * destroyApp runs first because the platform does not call it after notifyDestroyed.
     */
    public final void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    public final void showSelectedProperty() {
        try {
            String selKey = keyList.getString(keyList.getSelectedIndex());
            // An unknown key yields null, which the concatenation below shows as the text "null".
            // A null key throws NullPointerException and an empty key throws
            // IllegalArgumentException, caught below.
            String selValue = System.getProperty(selKey);
            new MessageForm(this, keyList,"System property:"). show("Key: " + selKey + "\nValue: " + selValue);
        } catch (NullPointerException e) {  // Null key
            new MessageForm(this, keyList,"About").show("This key is null");
        } catch (IllegalArgumentException e) { //Empty line
           new MessageForm(this, keyList,"About").show("This key is empty");
        }
    }

    public void commandAction(Command c, Displayable d) {
        // On this IMPLICIT list, selecting an entry sends SELECT_COMMAND.
        if (c == List.SELECT_COMMAND) {
            showSelectedProperty();
            return;
        }
        if (c == backCommand) {
            // Back cancels an add or change; the list is left as it was.
            editMode = 0;
            Display.getDisplay(this).setCurrent(keyList);
            return;
        }
        if (c == addCommand) {
            // On an empty list getSelectedIndex returns -1, and OK then appends instead of
            // inserting.
            selectedIndex = keyList.getSelectedIndex();
            editMode = 1;
            inputBox.setString("");
            Display.getDisplay(this).setCurrent(inputBox);
            return;
        }
        if (c == changeCommand) {
            selectedIndex = keyList.getSelectedIndex();
            // With nothing selected the later checks run, none matches this command, and the call
            // ends without effect.
            if (selectedIndex> -1) {
                editMode = 2;
                inputBox.setString(keyList.getString(selectedIndex));
                Display.getDisplay(this).setCurrent(inputBox);
                return;
            }
        }
        if (c == deleteCommand) {
            if (keyList.size() > 0) {
                selectedIndex = keyList.getSelectedIndex();
                if (selectedIndex > -1) {
                    keyList.delete(selectedIndex);
                    dirty = true;
                    if (keyList.size() < 1)
                        new MessageForm(this, keyList,"Warning!"). show("Properties list is empty!");
                    updateTitle();
                    return;
                }
            }
        }
        if (c == upCommand) {
            if (keyList.size()>1) {
                selectedIndex = keyList.getSelectedIndex();
                if (selectedIndex > 0) {
                    String line = keyList.getString(selectedIndex);
                    keyList.delete(selectedIndex);
                    // Moving up is a delete followed by an insert one place higher; for example,
                    // the entry at 2 moves to 1 and stays selected.
                    keyList.insert(selectedIndex - 1, line, null);
                    keyList.setSelectedIndex(selectedIndex - 1, true);
                    dirty = true;
                    return;
                }
            }
        }
        if (c == downCommand) {
            if (keyList.size()>1) {
                selectedIndex = keyList.getSelectedIndex();
                if (selectedIndex < keyList.size()-1) {
                    String line = keyList.getString(selectedIndex);
                    keyList.delete(selectedIndex);
                    // After the delete the list is one shorter, so when the entry was second to
                    // last its target is the end and it is appended. For example, with size 3 and
                    // index 1, the delete leaves size 2, index 1 equals size-1, and the entry is
                    // appended at 2.
                    if (selectedIndex == keyList.size()-1) {
                        keyList.append(line, null);
                        keyList.setSelectedIndex(keyList.size()-1, true);
                    }else{
                        keyList.insert(selectedIndex+1, line, null);
                        keyList.setSelectedIndex(selectedIndex+1, true);
                    }
                    dirty = true;
                    return;
                }
            }
        }
        if (c == okCommand) {
            // The input is trimmed, so input of only spaces counts as empty; the warning returns
            // to keyList.
            String line = inputBox.getString().trim();
            if (line.length()< 1) {
                new MessageForm(this, keyList,"Warning!").show("Input field can't be empty!");
                return;
            }
            if (editMode == 1) {    //If add mode
                if (selectedIndex < 0) {
                    keyList.append(line, null);
                } else {
                    // A new key goes before the entry selected when Add was chosen.
                    keyList.insert(selectedIndex, line, null);
                }
                updateTitle();
                dirty = true;
            } else {
                if (editMode == 2) { //If edit mode
                    // Change replaces the entry in place, so the count and title stay the same.
                    keyList.set(selectedIndex, line, null);
                    dirty = true;
                }
            }
            editMode = 0;
            Display.getDisplay(this).setCurrent(keyList);
            return;
        }
        if (c == clearAllCommand) {
            // Clearing is not done until Yes on warningForm.
            Display.getDisplay(this).setCurrent(warningForm);
            return;
        }
        if (c == yesCommand) {
            boolean storeDeleted = false;
                // Close, delete and reopen must run in this order, since an open store cannot be
                // deleted. The list is emptied only when the reopened store is empty, so any
                // failure leaves both list and store unchanged.
                if (store.closeStore()) {
                    if (store.deleteStore()) {
                        store = new PropertyStore();
                        if (store.getRecordCount() < 1) {
                            while (keyList.size() > 0) {
                                keyList.delete(0);
                            }
                            updateTitle();
                            storeDeleted = true;
                            // Marking dirty still lets destroyApp run with an empty list, which
                            // writes nothing into the fresh store.
                            dirty = true;
                        }
                    }
                }
            if (storeDeleted == true ) {  //Deletion ok?
               new MessageForm(this, keyList,"GetProperties"). show("All keys deleted");
            } else {
               new MessageForm(this, keyList,"GetProperties"). show("Can't delete all keys!");
            }
            return;
        }
        if (c == noCommand) {
            Display.getDisplay(this).setCurrent(keyList);
            return;
        }
        if (c == copyCommand) {
            if (keyList.size() > 0) {
                selectedIndex = keyList.getSelectedIndex();
                // The duplicate is inserted at the selected index, so the two equal entries end up
                // next to each other.
                keyList.insert(selectedIndex, keyList.getString(selectedIndex), null);
                updateTitle();
                dirty = true;
                return;
            }
        }
        if (c == sortCommand) {
            if (keyList.size() > 1) {
                // The maximum is size-1 because the outer loop index runs from 0 to size-2.
                progressCanvas = new ProgressCanvas(this, keyList, "Sorting...", 1, keyList.size()-1);
                Display.getDisplay(this).setCurrent(progressCanvas);
                // An exchange sort by String.compareTo, which compares UTF-16 code units, so
                // uppercase letters sort before lowercase. For example, "b","a","c" becomes
                // "a","b","c" after the swap at i=0, j=1. It runs inside the command callback, so
                // the canvas depends on setProgress forcing repaints.
                for (int i = 0; i < keyList.size() - 1; i++) {
                    progressCanvas.setProgress(i);
                    for (int j = i+1; j < keyList.size(); j++) {
                        if (keyList.getString(i).compareTo(keyList.getString(j)) > 0) {
                            String temp = keyList.getString(i);
                            keyList.set(i, keyList.getString(j), null);
                            keyList.set(j, temp, null);
                        }
                    }
                }
                progressCanvas.dismiss();
                dirty = true;
                return;
            }
        }
        if (c == helpCommand) {
            // Help and About open a new MessageForm that returns to keyList on any command.
            new MessageForm(this, keyList,"Help").
                        show("This program gets system properties from System.getProperty(String key) method of your Java machine. Select property from list to check it. Optional commands gets you a possibility to edit list.");
            return;
        }
        if (c == aboutCommand) {
            new MessageForm(this, keyList,"About").
                        show("GetProperties" +
                              "\nLocale: EN" +
                              "\nv. 1.2 (free)" +
                              "\n(C) DevAuthor (devauthor@mail.example)" +
                              "\nSee my Java2ME projects in projects.example" +
                              "\nRespect for idea: ~IdeaGiver (ideagiver@mail.example)");
            return;
        }
        if (c == quitCommand) {
            // Quitting saves through destroyApp before the MIDlet ends.
            exitApp();
            return;
        }
    }
}
