/*
 * MIDlet that lets the user browse the phone's file system, pick a file and page through it with a
 * PageLoader, keeping the file URL, read offset and an activation flag in a record store named
 * Setting. startApp reopens the last file at its saved offset, or shows a welcome form whose Close
 * leads to the file list; destroyApp writes URL and offset back. commandAction is the listener for
 * every screen: it tests the commands of the welcome, key and goto screens before checking which
 * screen sent the command. Each page load runs the shared PageLoader on a new thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet for viewing text documents.
 */
public class TextFile extends MIDlet implements CommandListener {

    private List fileList;
    /**
     * Directory that showFileList lists; "/" stands for the list of file system roots, other
     * values are built by enterDirectory.
     */
    private String currentDir = "/";
    private Command viewCommand = new Command("View", Command.ITEM, 1);
    private Command exitCommand = new Command("Exit", Command.EXIT, 3);
    private Command closeCommand = new Command("Close", Command.BACK, 1);
    private Command activateCommand = new Command("Activate", Command.OK, 1);
    private Command gotoCommand = new Command("Goto", Command.OK, 3);
    private Command goCommand = new Command("Go", Command.OK, 1);
    private Image dirIcon;
    private Image fileIcon;
    private StringItem statusItem;
    private Form mainForm;
    private Command nextCommand;
    private Command homeCommand;
    private Command prevCommand;
    private Command openCommand;
    private Command mainExitCommand;
    private PageLoader loader;
    private String documentUrl;
    /**
     * Byte offset restored from setting 1; stays 0 when none is saved.
     */
    private int bookmark=0;
    /**
     * Offset beyond which startApp asks for an activation key unless setting 3 is set.
     */
    private int trialLimit = 100000; //byte
    private TextBox keyBox;
    private TextBox gotoBox;
    
    public void commandAction ( Command command, Displayable displayable ){
        
        try{
            // Close comes from the welcome form or the error form and always returns to the file
            // listing.
            if ( command == closeCommand ){
               
                this.showFileList();
                return;
            }
            
            if ( command == exitCommand) {
                
                // destroyApp(false) saves the file URL and offset before the MIDlet ends.
                this.destroyApp(false);
                this.notifyDestroyed();
                return;
            }
            
            if ( command == activateCommand ){
               
               // A matching key stores "1" in record 3, which startApp checks to skip the key
               // prompt; a wrong key just clears the box for another try.
               if ( keyBox.getString().equals("1247") ){
                   
                  saveSetting(3, "1" );
                  Display.getDisplay(this).setCurrent(this.getMainForm());
                      
               }else{
                   
                   keyBox.setString("");
               }
               
               return;
            }
           
            if ( command == goCommand ){
               
               // An empty box just returns to the reader; otherwise the number is taken as
               // thousands of bytes, so 12 seeks to byte 12000 and reads a 1000-byte page from
               // there.
               if ( !gotoBox.getString().equals("") ){
                   
                   loader.seekToPage( Integer.parseInt( gotoBox.getString() ));
                   new Thread(loader).start();
               }
               
               Display.getDisplay(this).setCurrent( this.getMainForm() );
               return; 
            }
            
            if ( displayable == fileList ){
                
                if ( command == viewCommand) {
                    
                    String selected = fileList.getString(fileList.getSelectedIndex());
                    // The selected name and this MIDlet are passed to FileSelectionHandler, run on
                    // its own thread.
                    new Thread (new FileSelectionHandler(this, selected)).start(); 
                    return;
                }
                
                return;
            }

            // Past this point only the reading form's commands are handled.
            if ( displayable != mainForm ) return;
            
            // here means user is trying to read content in MainForm.
            
            if ( command == nextCommand ){
                
                new Thread( loader ).start();
                return;
            } 
            
            if ( command == homeCommand ){
                // reset rewinds to byte 0, so the page shown is the short first page from the file
                // start.
                loader.reset();
                new Thread( loader ).start();
                return;                
            }
            
            if ( command == gotoCommand ){
                
                // A fresh numeric box of at most four digits is made each time; goCommand reads
                // it.
                Display.getDisplay(this).setCurrent( gotoBox =
                            new TextBox("Enter Location in KBytes", null, 4, TextField.NUMERIC));
                
                gotoBox.addCommand(goCommand);
                gotoBox.setCommandListener(this);
                return;
            }
            
            if ( command == prevCommand ){
                // goBack clears the pending block, so the run below reads a new 1000-byte page at
                // the earlier offset.
                loader.goBack();
                new Thread( loader ).start();
                return;                
            }
            
            if ( command == openCommand ){
                this.showFileList();                
                return;                
            }
            
            if ( command == mainExitCommand ){
                // destroyApp ignores its flag, so this saves the same way as the file list's exit.
                this.destroyApp(true);
                this.notifyDestroyed();
                
                return;                
            }
            
            if ( command == null ){
                // Shows the start offset of the text on screen beside the bookmark last saved in
                // record 1.
                this.getStatusItem().setText( "Current bookmark is at " + loader.getPositionText() + " and saved is at " + loadSetting(1) );
                return;
                
            }
            
        } catch ( Exception e ) {
            
            // Any exception thrown above ends here and is shown on the reading form.
            Display.getDisplay(this).setCurrent(this.getMainForm());
            this.getStatusItem().setText( "Error: " + e.getMessage() );
        }        
    }

    public final Form getMainForm() {
        // Built once; its only item is the status item that PageLoader writes pages into.
        if (mainForm == null) {
            mainForm = new Form("Main", new Item[] { getStatusItem() });
            mainForm.addCommand(getNextCommand());
            mainForm.addCommand(gotoCommand);
            mainForm.addCommand(getHomeCommand());
            mainForm.addCommand(getPrevCommand());
            mainForm.addCommand(getOpenCommand());
            mainForm.addCommand(getMainExitCommand());
            mainForm.setCommandListener(this);
        }
        
        return mainForm;
    }
    

    public final StringItem getStatusItem() {
        if (statusItem == null) {
            // Created once and shared: PageLoader puts page text in it and replaces the label with
            // the Kb position.
            statusItem = new StringItem("contact@mail.example:", "Loading Content!");
        }
        return statusItem;
    }

    /* Save settings in persistent storage */

    static void saveSetting (int id, String value) {
        RecordStore rs = null;

        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        
        /* 1 = bookmark , 2 = filename */
        
        try {
            // Opens the store, creating it if absent; the value is written with writeUTF so
            // loadSetting can read it back with readUTF. Besides 1 and 2, id 3 holds the
            // activation flag and id 4 a name added to the root listing.
            rs = RecordStore.openRecordStore( "Setting", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(value);
            data = baos.toByteArray();
            // setRecord throws InvalidRecordIDException when record id does not exist yet.
            rs.setRecord(id, data, 0, data.length);
            
        } catch (InvalidRecordIDException irie) {
        
            try {
                // Record IDs are given out in sequence, so empty records are added from the next
                // free ID up to id: in a new store, saving id 2 adds records 1 and 2, then
                // overwrites 2.
                int nextId = rs.getNextRecordID();
                
                // create empty records up to the requested id
                for ( int i=nextId;i<id+1;i++){
                    
                    ByteArrayOutputStream emptyBaos = new ByteArrayOutputStream();
                    DataOutputStream emptyDos = new DataOutputStream(emptyBaos); 
                    emptyDos.writeUTF( "");
                    byte[] emptyData = emptyBaos.toByteArray();
                    rs.addRecord( emptyData, 0, emptyData.length);
                    
                    emptyDos.close();
                    emptyBaos.close();
                }
                
                rs.setRecord(id, data, 0, data.length);

            } catch (Exception e) {
        
                /* Do nothing. */
            }
        } catch (Exception e) {
        
            /* Do nothing. */
        }

        try {
            // Streams and store are closed whether or not the save worked; failures here are
            // ignored.
            dos.close();
            baos.close();
            rs.closeRecordStore();
        } catch ( Exception e){}
    }

    /* Load settings from persistent storage */

    private static String loadSetting (int id) {
    
        byte[] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        RecordStore rs = null;
        String value = "";        
        try {
            
            rs = RecordStore.openRecordStore("Setting",true);
            // getRecord throws for an id never written, so a missing setting comes back as the
            // empty string, which callers treat as unset.
            data = rs.getRecord(id);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            value = dis.readUTF();
            dis.close();
            bais.close();
            rs.closeRecordStore();

        } catch (Exception e) {
        
             /* Close the store and just use the default values. */
             try { rs.closeRecordStore(); } catch (Exception ce) {}
        }
    
        return value;
    }

    protected void pauseApp() {
    }
    
    public TextFile() {
        
        try{
            // Icons are optional: on failure they become null and the list shows names without
            // images.
            dirIcon = Image.createImage("/icons/dir.png");
            fileIcon = Image.createImage("/icons/file.png");
        } catch( IOException e) {
            // fall back to no icons
            dirIcon = null;
            fileIcon = null;
        }
    }    
    
    private void showFileList() {
        
        Enumeration fileListElements = null;
        FileConnection fc = null;
        
        try {
            if ("/".equals(currentDir)) {
            
                // At the top level the roots from FileSystemRegistry are listed, with no ".."
                // entry.
                fileListElements = FileSystemRegistry.listRoots();
                fileList = new List("Select a file to open", List.IMPLICIT);
                
            } else {
            
                // Any other directory is opened as a file URL and listed; ".." is added first so
                // enterDirectory can go up.
                fc = (FileConnection) Connector.open( "file://localhost/" + currentDir );
                fileListElements = fc.list();
               
                fileList = new List(currentDir, List.IMPLICIT);
                fileList.append ("..", dirIcon);
            }

            while ( fileListElements.hasMoreElements() ) {
                String s = (String) fileListElements.nextElement();
                
                // Names ending in '/' are directories and get the directory icon.
                if ( s.charAt(s.length() - 1) == '/' )  fileList.append (s, dirIcon);
                else fileList.append (s, fileIcon);            
            }
            
            // Record 4, when set, adds one more entry at the end of the root list.
            if ( "/".equals(currentDir) && !loadSetting(4).equals("")) fileList.append (loadSetting(4), fileIcon);

            
            // In an IMPLICIT list, selecting an entry fires viewCommand, which commandAction hands
            // to FileSelectionHandler.
            fileList.setSelectCommand(viewCommand);
            fileList.addCommand (exitCommand);
            fileList.setCommandListener(this);
            
            Display.getDisplay(this).setCurrent(fileList);
        } catch ( SecurityException e ) {
            Form f = new Form( "Pocket Reader", new Item[] { new StringItem( "Set your application access",
            "Please exit and set your application access. E.g. Option > App access > Data Access > Add and edit data > Ask every time. Run Pocket Reader again!")});
            f.addCommand( exitCommand );
            f.setCommandListener(this);
            Display.getDisplay(this).setCurrent( f );
        } catch ( Exception e ) {
            // listing failed; tell why and start again from the roots
            currentDir = "/";
            Form f = new Form( "Pocket Reader", new Item[] { new StringItem( "Error", e.getMessage() )});
            // Close on this form calls showFileList again, now at the roots.
            f.addCommand( closeCommand );
            f.setCommandListener(this);
            Display.getDisplay(this).setCurrent( f );
        } finally {
            // fc is only opened below the root and is closed whether listing worked or not.
            try { if ( fc != null ) fc.close(); } catch ( Exception e ) {}
        }
    }
    
    final void enterDirectory (String directoryName) {
        if ( currentDir.equals("/") ) {
        
            // ".." at the top level has nowhere to go, so the call returns without redrawing the
            // list.
            if (directoryName.equals("..")) return;
            else currentDir = directoryName;
            
        } else {
        
            if (directoryName.equals("..")) {
                int point;
                // The search starts before the trailing '/': for "E:/books/" it finds the slash at
                // index 2 and currentDir becomes "E:/"; from "E:/" none is found and it returns to
                // "/".
                if ((point = currentDir.lastIndexOf('/', currentDir.length() - 2)) != -1) {
                    currentDir = currentDir.substring(0, point + 1);
                } else {
                    currentDir = "/";
                }
                
            } else {
                
                // Names from the listing are appended as they are, so a directory's trailing '/'
                // keeps the path ending in '/'.
                currentDir += directoryName;
            }
        }
        
        showFileList();
    }    

    final String getCurrentDir() {
        return currentDir;
    }

    protected void destroyApp(boolean unconditional) {
        try { 
                // The URL is saved before loader is used, so it is kept even if the later calls
                // throw; the saved bookmark is the start of the text on screen.
                saveSetting (2 , documentUrl );
                saveSetting (1, loader.getPositionText()); 
                loader.close();
        }catch (Exception e ){}
    }

    protected void startApp() {
        
        /* Load the previous filename and current bookmark */
        
        documentUrl = loadSetting(2);
        // No saved file means a first run: show the welcome form, whose Close opens the file list.
        if ( documentUrl.equals("")){

            Form f = new Form( "Pocket Reader", new Item[] { new StringItem( "Welcome" , 
            "Thank you for using Reader! You can view any document on your phone by \n 1) Open pdf or word file in your PC \n 2) Ctrl-A to copy all and paste in a notepad \n 3) Save as a text file and download to your phone\n Reader is fast and simple to use. Enjoy!")});
                      
            f.addCommand( closeCommand );
            f.setTicker( new Ticker( "Visit www.vendor.example/reader for more updates now!" ));
            f.setCommandListener(this);
            Display.getDisplay(this).setCurrent( f );
            return;
        }
        
        getMainForm().setTitle( documentUrl );
        
        Display.getDisplay(this).setCurrent( this.getMainForm() );  
        
        /* Restore the saved bookmark */
        
        String s = null;
        
        // An empty setting leaves bookmark at 0, so reading starts at the beginning of the file.
        if (!( s = loadSetting(1)).equals("") ){
            
            bookmark = Integer.parseInt(s);
        }

        // startApp can be called again after the MIDlet is paused, so an earlier loader is closed
        // before a new one opens at the bookmark.
        if ( loader != null ) loader.close();
        loader = new PageLoader( getStatusItem(), bookmark , documentUrl );            
        new Thread(loader).start();
        
        // Only a bookmark past trialLimit bytes with no flag in record 3 puts the key box in front
        // of the reading form; the loader thread has already started.
        if ( bookmark > trialLimit && loadSetting(3).equals("") ){
       
            keyBox = new TextBox( "Enter Activation Key", null, 120, TextField.ANY );
                
            keyBox.addCommand(activateCommand);
            keyBox.setCommandListener(this);
            Ticker t = new Ticker("$0.99 only! Visit www.vendor.example/reader to purchase a key!");
            keyBox.setTicker( t );
            Display.getDisplay( this ).setCurrent( keyBox );
        }
    }

    public Command getNextCommand() {
        // Each command is made once, so commandAction can tell commands apart by identity.
        if (nextCommand == null) {
            nextCommand = new Command("Next", Command.OK, 1);
        }
        
        return nextCommand;
    }

    public Command getHomeCommand() {
        if (homeCommand == null) {
            homeCommand = new Command("Home", Command.OK, 4);
        }
        
        return homeCommand;
    }


    public Command getPrevCommand() {
        if (prevCommand == null) {
            prevCommand = new Command("Prev", Command.OK, 2);
        }
        
        return prevCommand;
    }
    
    public Command getOpenCommand() {
        if (openCommand == null) {
            openCommand = new Command("Open", Command.OK, 5);
        }
        
        return openCommand;
    }

    public Command getMainExitCommand() {
        if (mainExitCommand == null) {
            mainExitCommand = new Command("Exit", Command.EXIT, 1);
        }
        
        return mainExitCommand;
    }
}
