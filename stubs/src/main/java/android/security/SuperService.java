/*
 * Stand-in for the device's privileged shell service: it hands each call to this app's command
 * runner, which the device registers with ServiceManager as "command_runner", looked up per call.
 */
package android.security;

import android.os.RemoteException;
import android.os.ServiceManager;

import com.zalvidor.emdk.proxyframework.IPrivilegedCommandRunner;

import java.io.ByteArrayOutputStream;

public class SuperService {
    public static SuperService getInstance() {
        return new SuperService();
    }

    private static IPrivilegedCommandRunner runner() {
        return (IPrivilegedCommandRunner) ServiceManager.getService("command_runner")
                .queryLocalInterface("com.zalvidor.emdk.proxyframework.IPrivilegedCommandRunner");
    }

    public int exec(String command) throws RemoteException {
        return runner().execute(command);
    }

    /** All the output, until the command's output ends or the timeout (ms) passes. */
    public byte[] readOutput(int pid, int timeout) throws RemoteException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        long deadline = System.currentTimeMillis() + timeout;
        IPrivilegedCommandRunner runner = runner();
        int count;
        while ((count = runner.readOutput(pid, buffer, (int) Math.max(0, deadline - System.currentTimeMillis()))) >= 0) {
            output.write(buffer, 0, count);
            if (System.currentTimeMillis() >= deadline) {
                break;
            }
        }
        return output.toByteArray();
    }

    public boolean wait(int pid, int timeout) throws RemoteException {
        return runner().wait(pid, timeout);
    }
}
