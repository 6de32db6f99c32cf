import org.junit.Test;

/**
 * A phone without JSR-75: the emulator started without its FileSystem implementation, in a JVM of its own.
 */
public class NoFileConnectionTest {

    @Test
    public void theReaderSaysThePhoneCannotOpenFiles() throws Exception {
        ReaderTest phone = new ReaderTest();
        phone.wipe();
        phone.start(false);
        TextFile.saveSetting(2, ReaderTest.URL);
        phone.start(false);
        phone.expect(ReaderTest.URL + ": contact@mail.example: Your phone does not support File Connection API JSR75! Use another phone.");
    }
}
