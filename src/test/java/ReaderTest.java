/*
 * Drives TextFile inside a headless MicroEmulator and checks each screen as text, the way a user
 * would see it. Before each test, wipe deletes the emulator's home directory and writes a fresh
 * 120000-byte document under it. Each test then calls start, which launches the MIDlet and takes
 * hold of its display. The press, choose, type and expect helpers poll that display every 100 ms,
 * up to 50 times, so they tolerate screens that appear late. Because wipe removes the whole home
 * directory, no test sees another test's files, and the settings only carry over between starts
 * within the same test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts TextFile in MicroEmulator headless, as the emulator does, and works its screens as a user would.
 */
public class ReaderTest {

    /**
     * Everything the emulator writes lives under this directory, including the filesystem folder
     * whose c/books/a.txt the file URL below reaches.
     */
    static final File HOME = new File(System.getProperty("user.home"), ".microemulator");
    static final String URL = "file://localhost/c/books/a.txt";
    static final String FILE_API = "org.microemu.cldc.file.FileSystem";
    /**
     * Key code that choose sends, pressed and then released, to fire the selected entry of an
     * implicit list.
     */
    static final int FIRE = -5;

    TextFile midlet;
    DisplayAccess display;
    String text;

    @Before
    public void wipe() throws IOException {
        delete(HOME);
        File file = new File(HOME, "filesystem/c/books/a.txt");
        file.getParentFile().mkdirs();
        StringBuffer b = new StringBuffer();
        // Character i is 'a' + (i + i / 1000) % 26, so each kilobyte block starts one letter later
        // than the last. Char 999 is 'l', but char 1000 is (1000 + 1) % 26 = 13, which is 'n'.
        // Pages at different offsets therefore never compare equal by chance.
        for (int i = 0; i < 120000; i++) {
            b.append((char) ('a' + (i + i / 1000) % 26));
        }
        text = b.toString();
        // In ASCII each character is one byte, so the file is 120000 bytes, which the reader shows
        // as "120 Kb".
        write(text.getBytes("US-ASCII"));
    }

    static void write(byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(HOME, "filesystem/c/books/a.txt"));
        out.write(bytes);
        out.close();
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, so the loop guard ends the
        // recursion there.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    void start() {
        start(true);
    }

    /** Starts TextFile as the emulator does; a phone without JSR-75 is one started without its --impl. */
    void start(boolean fileApi) {
        // Leaving out --impl is what makes the emulator run without the FileSystem implementation.
        Headless.main(fileApi ? new String[] { "--rms", "file", "--appclassloader", "system", "--impl", FILE_API, "TextFile" }
                : new String[] { "--rms", "file", "--appclassloader", "system", "TextFile" });
        // This assumes Headless.main has already made TextFile the current MIDlet by the time it
        // returns.
        midlet = (TextFile) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The current screen as a user reads it: its title, then its entries, status or typed text. */
    String shown() {
        Displayable screen = display.getCurrent();
        if (screen == null) return "no screen yet";
        StringBuffer b = new StringBuffer(screen.getTitle() + ":");
        if (screen instanceof List) {
            for (int i = 0; i < ((List) screen).size(); i++) {
                b.append(' ').append(((List) screen).getString(i));
            }
        } else if (screen instanceof Form) {
            // Forms are read only through their first item, which is cast to a StringItem.
            StringItem item = (StringItem) ((Form) screen).get(0);
            b.append(' ').append(item.getLabel()).append(' ').append(item.getText());
        } else {
            b.append(' ').append(((TextBox) screen).getString());
        }
        return b.toString();
    }

    /** Waits for the screen to show what is expected and to stay so. */
    void expect(String expected) throws InterruptedException {
        String before = null;
        for (int i = 0; i < 50; i++) {
            String now = shown();
            // The screen must match on two reads 100 ms apart, so a screen that passes through the
            // expected text on its way elsewhere does not pass.
            if (now.equals(expected) && now.equals(before)) return;
            before = now;
            Thread.sleep(100);
        }
        // After about five seconds, this assertion reports the expected text against whatever is
        // shown at that moment.
        assertEquals(expected, shown());
    }

    String page(int from, int to) {
        // The kilobyte shown is from / 1000, rounded down. For example, page(5000, 6000) reads "5
        // of 120 Kb" followed by characters 5000 through 5999.
        return URL + ": " + from / 1000 + " of 120 Kb " + text.substring(from, to);
    }

    /** Presses the command of that label, once the screen shows it. */
    void press(String label) throws InterruptedException {
        // The sleep sits in the loop update, so the first attempt runs without waiting.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            Displayable screen = display.getCurrent();
            // Before any UI exists, an empty Vector stands in for the command list, and the loop
            // simply tries again.
            for (Object ui : display.getCurrentUI() == null ? new Vector() : display.getCurrentUI().getCommandsUI()) {
                Command command = ((CommandUI) ui).getCommand();
                if (command.getLabel().equals(label)) {
                    // The found command is delivered straight to the MIDlet's handler, together
                    // with the screen on display.
                    midlet.commandAction(command, screen);
                    return;
                }
            }
        }
        fail("no " + label + " on " + shown());
    }

    /** Selects the entry of the file list, once the list shows it. */
    void choose(String entry) throws InterruptedException {
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            // When no List is current, an empty List makes the search fail, and the loop tries
            // again.
            List list = display.getCurrent() instanceof List ? (List) display.getCurrent() : new List("", List.IMPLICIT);
            for (int k = 0; k < list.size(); k++) {
                if (list.getString(k).equals(entry)) {
                    list.setSelectedIndex(k, true);
                    display.keyPressed(FIRE);
                    display.keyReleased(FIRE);
                    return;
                }
            }
        }
        fail("no " + entry + " on " + shown());
    }

    /** Types into the text box, once it shows. */
    void type(String s) throws InterruptedException {
        // After waiting at most about five seconds, the code casts whatever is current to a
        // TextBox.
        for (int i = 0; i < 50 && !(display.getCurrent() instanceof TextBox); i++) {
            Thread.sleep(100);
        }
        ((TextBox) display.getCurrent()).setString(s);
    }

    /** From a first start, the way down to the folder of the test's file. */
    void browse() throws InterruptedException {
        start();
        press("Close");
        choose("c/");
        expect("c/: .. books/");
        choose("books/");
        expect("c/books/: .. a.txt");
    }

    void open() throws InterruptedException {
        browse();
        choose("a.txt");
        expect(page(0, 1000));
    }

    @Test
    public void welcomeClosesToTheRoots() throws InterruptedException {
        start();
        press("Close");
        expect("Select a file to open: c/");
    }

    @Test
    public void foldersAreEnteredAndLeft() throws InterruptedException {
        browse();
        choose("..");
        expect("c/: .. books/");
        choose("..");
        expect("Select a file to open: c/");
    }

    @Test
    public void anOpenedFileIsListedAtTheRootsAndOpensFromThere() throws InterruptedException {
        open();
        press("Next");
        expect(page(1000, 6000));
        press("Open");
        choose("..");
        expect("c/: .. books/");
        choose("..");
        expect("Select a file to open: c/ " + URL);
        choose(URL);
        expect(page(0, 1000));
    }

    @Test
    public void nextPrevAndHomeTurnThePages() throws InterruptedException, IOException {
        open();
        press("Next");
        expect(page(1000, 6000));
        press("Next");
        expect(page(6000, 11000));
        press("Prev");
        expect(page(5000, 6000));
        press("Home");
        expect(page(0, 1000));
        // That is 60000 characters of 'é', each two bytes in UTF-8, so the file still measures
        // 120000 bytes. A first page of 1000 bytes holds 500 characters. The next page starts at
        // byte 1000 and so shows "1 of 120 Kb".
        text = new String(new char[60000]).replace('\0', '\u00e9'); // the same 120 Kb in two-byte characters
        write(text.getBytes("UTF-8"));
        press("Home");
        expect(URL + ": 0 of 120 Kb " + text.substring(0, 500));
        press("Next");
        expect(URL + ": 1 of 120 Kb " + text.substring(500, 3000));
    }

    @Test
    public void gotoJumpsToTheKilobyteTyped() throws InterruptedException {
        open();
        press("Goto");
        // Pressing Go with nothing typed returns the reader to the start of the file.
        press("Go");
        expect(page(0, 1000));
        press("Goto");
        type("42");
        press("Go");
        expect(page(42000, 43000));
    }

    @Test
    public void exitSavesThePageAndTheNextStartReopensIt() throws InterruptedException {
        open();
        press("Next");
        expect(page(1000, 6000));
        press("Exit");
        start();
        // After the restart, the reader shows one kilobyte from the saved offset, 1000, rather
        // than the five kilobytes that Next showed.
        expect(page(1000, 2000));
    }

    @Test
    public void pastTheTrialAWrongKeyKeepsTheReaderLocked() throws InterruptedException {
        open();
        press("Goto");
        type("101");
        press("Go");
        // Reading as far as 101 Kb makes the next start ask for a key, and the key 1111 does not
        // get past that screen.
        expect(page(101000, 102000));
        press("Exit");
        start();
        expect("Enter Activation Key: ");
        type("1111");
        press("Activate");
        expect("Enter Activation Key: ");
    }

    @Test
    public void theStatusTellsBothBookmarks() throws InterruptedException {
        open();
        press("Next");
        expect(page(1000, 6000));
        // A null command makes the reader show its status, giving the bookmark in effect and the
        // saved one.
        midlet.commandAction(null, display.getCurrent());
        expect(URL + ": 1 of 120 Kb Current bookmark is at 1000 and saved is at 0");
    }

    @Test
    public void aDeletedDocumentKeepsItsOpenError() throws InterruptedException {
        open();
        press("Exit");
        File file = new File(HOME, "filesystem/c/books/a.txt");
        file.delete();
        start();
        // The status carries the underlying error message, including the full path of the missing
        // file.
        expect(URL + ": contact@mail.example: Error: " + file + " (No such file or directory)");
    }
}
