/*
 * Runs a shell script through the privileged command runner and checks the life cycle of its
 * handle. Output appears only after input is written, stdout and stderr are read separately, and
 * after exit the handle no longer answers.
 */
package com.zalvidor.emdk.proxyframework;

import static com.zalvidor.emdk.proxyframework.IPrivilegedCommandRunner.Stub.*;
import static org.junit.Assert.*;

import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;

public class PrivilegedCommandRunnerTest extends ClientTestCase {
    /**
     * Asks for up to 64 bytes within the timeout. The reply is a count followed by a byte array,
     * and a count of -1 marks end of stream and shows no text. So 3 bytes of "hi\n" give "3:hi\n",
     * and end of stream gives "-1:".
     */
    private static String read(IBinder b, int code, int h, int timeout) throws Exception {
        Parcel r = call(b, code, h, 64, timeout);
        int n = r.readInt();
        return n + ":" + new String(r.createByteArray(), 0, Math.max(n, 0));
    }

    @Test
    public void executeWriteReadWaitExit() throws Exception {
        IBinder b = bind("com.zalvidor.emdk.proxyframework.IPrivilegedCommandRunner");
        int h = call(b, TRANSACTION_execute, "read l; echo \"$l\"; echo oops >&2; exit 3").readInt();
        // The script blocks on read, so no output arrives within 100 ms and the script has not
        // ended.
        assertEquals("0:", read(b, TRANSACTION_readOutput, h, 100));
        assertFalse(yes(call(b, TRANSACTION_wait, h, 100)));
        call(b, TRANSACTION_writeInput, h, "hi\n".getBytes());
        assertEquals("3:hi\n", read(b, TRANSACTION_readOutput, h, 2000));
        assertEquals("5:oops\n", read(b, TRANSACTION_readError, h, 2000));
        assertEquals("-1:", read(b, TRANSACTION_readError, h, 2000));
        assertTrue(yes(call(b, TRANSACTION_wait, h, 2000)));
        // exit answers the script's status, 3, and releases the handle, so every later call
        // answers -1 or false.
        assertEquals(3, call(b, TRANSACTION_exit, h, 2000).readInt());
        assertEquals("-1:", read(b, TRANSACTION_readOutput, h, 2000));
        assertFalse(yes(call(b, TRANSACTION_wait, h, 2000)));
        assertEquals(-1, call(b, TRANSACTION_exit, h, 2000).readInt());
    }
}
