/*
 * Tests the ISystemInformationReporting binder service through raw transactions: opening files
 * into integer handles, reading through them, closing them, listing paths and reporting the MX
 * version. The helpers s, open and read wrap the inherited bind and call so that each test sends a
 * transaction and decodes the reply parcel itself. The tests expect each handle to keep its own
 * read position. They expect a read past the end, or on a closed handle, to answer -1. A file the
 * app cannot read must still open, with its failure showing up in the privileged command runner's
 * error output.
 */
package com.zalvidor.emdk.proxyframework;

import static com.zalvidor.emdk.proxyframework.ISystemInformationReporting.Stub.*;
import static org.junit.Assert.*;

import android.os.IBinder;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemInformationReportingServiceTest extends ClientTestCase {
    /**
     * JUnit creates the folder before each test and deletes it afterwards, so the files made here
     * never outlive one test.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private IBinder s() {
        return bind("com.zalvidor.emdk.proxyframework.ISystemInformationReporting");
    }

    private static int open(IBinder b, String path) throws Exception {
        // The reply's first int is the handle, or -1 when the path cannot be opened.
        return call(b, TRANSACTION_open, path).readInt();
    }

    private static String read(IBinder b, int h, int size) throws Exception {
        // The empty buffer's length tells the service the most bytes to return; the reply carries
        // the count first, then the array.
        Parcel r = call(b, TRANSACTION_read, h, new byte[size]);
        int n = r.readInt();
        // The count is clamped to 0 because the String constructor throws on a negative length. A
        // 5-byte file read into 8 bytes gives "5:hello", and a read at the end gives "-1:".
        return n + ":" + new String(r.createByteArray(), 0, Math.max(n, 0));
    }

    @Test
    public void openReadCloseAReadableFile() throws Exception {
        File f = tmp.newFile();
        Files.writeString(f.toPath(), "hello");
        IBinder b = s();
        // Two opens of one file give two handles that read independently of each other.
        int h = open(b, f.getPath()), g = open(b, f.getPath());
        assertEquals("5:hello", read(b, h, 8));
        assertEquals("-1:", read(b, h, 8));
        // g still starts at the beginning even though h has reached the end, and the 3-byte buffer
        // caps the read at "hel".
        assertEquals("3:hel", read(b, g, 3));
        call(b, TRANSACTION_close, g);
        assertEquals("-1:", read(b, g, 3));
    }

    @Test
    public void aMissingFileAnswersMinusOneAndAnUnknownHandleClosesQuietly() throws Exception {
        IBinder b = s();
        assertEquals(-1, open(b, "/no/such/file"));
        // Closing a handle that was never opened must leave the reply empty rather than fail.
        assertEquals(0, call(b, TRANSACTION_close, 42).dataAvail());
    }

    @Test
    public void aFileTheAppCannotReadGoesThroughSuperService() throws Exception {
        String p = "/proc/sys/vm/drop_caches";
        // This is a precondition: if the app could read the file directly, the privileged path
        // would not be exercised.
        assertFalse(new File(p).canRead());
        IBinder b = s();
        int h = open(b, p);
        assertNotEquals(-1, h);
        // The open succeeds, but the first read already answers -1 because the command produced no
        // output.
        assertEquals("-1:", read(b, h, 8));
        // The failure shows up instead in the command runner's error output, which must begin with
        // cat's message naming the path.
        Parcel e = call(bind("com.zalvidor.emdk.proxyframework.IPrivilegedCommandRunner"),
                IPrivilegedCommandRunner.Stub.TRANSACTION_readError, 1, 256, 2000);
        int n = e.readInt();
        assertTrue(new String(e.createByteArray(), 0, n).startsWith("cat: " + p));
    }

    @Test
    public void listADirectoryDirectlyOrThroughLs() throws Exception {
        File d = tmp.newFolder();
        new File(d, "a").createNewFile();
        new File(d, "b").createNewFile();
        IBinder b = s();
        String[] names = call(b, TRANSACTION_list, d.getPath()).createStringArray();
        // The order of directory entries is not fixed, so the names are sorted before comparing.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a", "b"}, names);
        // Listing a regular file gives a single entry, its full path, rather than its name.
        assertArrayEquals(new String[] {d + "/a"}, call(b, TRANSACTION_list, d + "/a").createStringArray());
        // A path that does not exist gives a null array, not an empty one.
        assertNull(call(b, TRANSACTION_list, d + "/c").createStringArray());
    }

    @Test
    public void mxVersion() throws Exception {
        assertEquals("9.1.0", call(s(), TRANSACTION_getMXVersionInfo).readString());
    }
}
