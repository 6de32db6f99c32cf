/**
 * Handles an entry chosen in the file list: enters a folder or opens a file.
 */
final class FileSelectionHandler implements Runnable {
    
    private TextFile midlet;
    private String selected;
 
    FileSelectionHandler(TextFile midlet, String selected) {
        this.midlet = midlet;
        this.selected = selected;
    }

    public final void run() {
        
        if ( selected.charAt(selected.length() - 1) == '/' || selected.equals("..") ) {
            midlet.enterDirectory(selected);
            return;
        }
        
        // The roots list the last document by its full URL; it opens at its saved bookmark.
        String url = selected;
        if ( !"/".equals(midlet.getCurrentDir()) ) {
            url = "file://localhost/" + midlet.getCurrentDir() + selected;
            TextFile.saveSetting(1, "0");
        }
        
        TextFile.saveSetting(2, url);
        TextFile.saveSetting(4, url);
        midlet.startApp();
    }
}
