/*
 * Reads a text file through the JSR 75 File Connection API and shows it in a StringItem one block
 * at a time, keeping the next block already read. The constructor opens the file and skips to a
 * saved byte offset. Each run call, normally started on its own thread by the caller, shows a
 * block and then reads the following one into pending. reset, goBack and seekToPage reopen the
 * stream at a new offset and clear pending, so the next run starts with a short 1000-byte page.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.StringItem;

/**
 * Loads pages of a text file. Restores the last bookmarked page.
 */
final class PageLoader implements Runnable {
    
    private StringItem display;
    private FileConnection connection;
    private DataInputStream stream = null;
    /**
     * Size of the first block shown after opening or repositioning; chunkSize is the size of each
     * read-ahead block after that.
     */
    private int pageSize = 1000;
    private int chunkSize = 5000;
    /**
     * Size of the block now on screen, used to turn position back into the offset where that block
     * starts.
     */
    private int lastChunk = 0;
    private String pending = "";
    /**
     * Byte offset just past the text shown so far; the stream itself is further on by the pending
     * block.
     */
    private int position = 0;
    private String sizeKb;
    private String url;
 
    PageLoader(StringItem display , int position , String url ) {
        this.display = display;
        this.position = position;
        this.url = url;
        
        // Open the file and skip to the bookmarked position.
        boolean fileConnSupported = (System.getProperty("microedition.io.file.FileConnection.version") != null);
        try {
          
          if ( !fileConnSupported ) 
             throw new RuntimeException("File Connection API is not available");
          
          connection = (FileConnection) Connector.open(this.url);
          sizeKb = Long.toString(connection.fileSize()/1000);
          
          stream = connection.openDataInputStream();
          
          if ( this.position <= 0) return;
          stream.skipBytes( this.position );                  

        } catch ( SecurityException e ){
          // SecurityException is a RuntimeException, so its handler has to come before the
          // RuntimeException one to be reached.
          display.setText("Please exit and set your application access. E.g. Option > App access > Data Access > Add and edit data > Ask every time. Run Pocket Reader again!");                  
        } catch ( RuntimeException e ){
          if ( fileConnSupported ) display.setText("Error: " + e.getMessage() );
          else display.setText("Your phone does not support File Connection API JSR75! Use another phone.");
        }
        catch (Exception e) {
          
          display.setText("Error: " + e.getMessage() );
        }
    }

    public final void run() {
        
        // Stays null when opening failed in the constructor, so nothing is read.
        if ( stream == null ) return;
        if ( pending.equals("") ) {    
            lastChunk = pageSize;
            display.setText(readChunk(pageSize));
            position = position + pageSize;           
        } else {
            display.setText( pending );
            position = position + chunkSize;  
            lastChunk = chunkSize;
        }
        
        // The label gives the start of the shown text in Kb: from offset 0 the first run shows
        // 1000 bytes with label 0 and pre-reads bytes 1000 to 5999; the next run shows those with
        // position 6000, lastChunk 5000 and label (6000-5000)/1000 = 1.
        this.display.setLabel( Integer.toString( (position - lastChunk)/1000) 
                + " of " + sizeKb + " Kb" );
        
        pending =  readChunk (chunkSize);
    }

    private String readChunk(int toRead) {
          ByteArrayOutputStream content = new ByteArrayOutputStream ();

          try {      
            byte [] b = new byte[1];
            // Reads one byte at a time and stops early at end of file, so the result can be
            // shorter than toRead or empty.
            for (int i=0;i<toRead;i++) {
                if ( stream.read(b) == -1 ) break;
                content.write( b[0] );
            }
            
          } catch ( SecurityException e ){
              // Errors come back as text, so they are shown like page content or held as the
              // pending block.
              return "Please exit and set your application access. E.g. Option > App access > Data Access > Add and edit data > Ask every time. Run Pocket Reader again!";                  
            
          } catch (Exception e) {
              return "Error: " + e.getMessage();
        }

          // Bytes are decoded with the platform default encoding.
          return new String( content.toByteArray() );
    }  
    

    public final String getPositionText(){
        
        // Start offset of the text on screen; TextFile saves this as the bookmark.
        return Integer.toString( position - lastChunk );
    }

    public final void reset(){
        try {
            position = 0;
            pending = "";
            stream.close();
            stream =  connection.openDataInputStream();
        }catch( Exception e ){}
    }

    public final void goBack(){
        
        try {
            // Moves to 1000 bytes before the start of the shown text, clamped at 0: showing from
            // 1000 with position 6000 and lastChunk 5000 gives 6000-5000-1000 = 0.
            position = position - lastChunk - 1000;
            if ( position < 0 ) position = 0;
            pending = "";
            stream.close();
            stream =  connection.openDataInputStream();
            stream.skipBytes( position );
        }catch( Exception e ){}
    }
    
    public final void seekToPage(int page){
        try {
            // page counts thousands of bytes, matching the Kb figure in the label.
            position = page * 1000;
            pending = "";
            stream.close();
            stream =  connection.openDataInputStream();
            stream.skipBytes( position );
        }catch( Exception e ){}
    }

    public final void close(){
        try {
            connection.close();
            stream.close();
        }catch( Exception e ){}
    }
}
