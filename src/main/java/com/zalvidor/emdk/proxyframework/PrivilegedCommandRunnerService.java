/*
 * Runs shell commands for bound clients and lets them feed input, read standard output and error,
 * and collect the exit status through integer handles. execute starts the command and stores its
 * Process under the next handle in a map that every call shares; the other methods look the handle
 * up under that map's lock. The order the code needs is execute, then any writes and reads, then
 * exit, which drops the handle, so later calls with it get -1 or false. exit destroys a command
 * that outlives its timeout and returns -1.
 */
package com.zalvidor.emdk.proxyframework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class PrivilegedCommandRunnerService extends Service
{
	/**
	 * One stub per service instance, so every client bound to it shares the same handle map and
	 * counter.
	 */
	private final IPrivilegedCommandRunnerStub mBinder = new IPrivilegedCommandRunnerStub();

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	private class IPrivilegedCommandRunnerStub extends IPrivilegedCommandRunner.Stub
	{
		/**
		 * Binder calls can arrive on several threads, so every access synchronizes on this map.
		 */
		private final HashMap<Integer, Process> mProcesses = new HashMap<Integer, Process>();
		/**
		 * Starts at 1 and only grows, so a real handle never equals the -1 that execute returns on
		 * failure.
		 */
		private int mNextHandle = 1;

		public int execute(String command)
		{
			try
			{
				// The whole string goes to sh as one script, so pipes, redirections and several
				// commands joined by ; are all interpreted by the shell.
				Process process = new ProcessBuilder("sh", "-c", command).start();
				synchronized (mProcesses)
				{
					// Storing and incrementing happen under one lock, so two concurrent executes
					// never get the same handle.
					mProcesses.put(mNextHandle, process);
					return mNextHandle++;
				}
			}
			catch (IOException e)
			{
				Log.e("PF_PrivilegedCommandRunner", "Cannot execute: " + command, e);
				return -1;
			}
		}

		public void writeInput(int proc, byte[] input)
		{
			Process process = getProcess(proc);
			if (process == null)
			{
				return;
			}
			try
			{
				OutputStream stdin = process.getOutputStream();
				stdin.write(input);
				// Without the flush, bytes could sit in the stream's buffer and the command would
				// not see them yet.
				stdin.flush();
			}
			catch (IOException e)
			{
				Log.e("PF_PrivilegedCommandRunner", "Cannot write input of handle " + proc, e);
			}
		}

		public int readOutput(int proc, byte[] buffer, int timeout)
		{
			Process process = getProcess(proc);
			// -1 means either an unknown handle or a stream that has already ended.
			return process == null ? -1 : read(process, process.getInputStream(), buffer, timeout);
		}

		public int readError(int proc, byte[] buffer, int timeout)
		{
			Process process = getProcess(proc);
			return process == null ? -1 : read(process, process.getErrorStream(), buffer, timeout);
		}

		public boolean wait(int proc, int timeout)
		{
			Process process = getProcess(proc);
			return process != null && waitFor(process, timeout);
		}

		public int exit(int proc, int timeout)
		{
			Process process = getProcess(proc);
			if (process == null)
			{
				return -1;
			}
			synchronized (mProcesses)
			{
				// Removed before waiting, so even when the wait times out the handle is gone and a
				// second exit returns -1.
				mProcesses.remove(proc);
			}
			if (!waitFor(process, timeout))
			{
				process.destroy();
				return -1;
			}
			return process.exitValue();
		}

		private Process getProcess(int proc)
		{
			synchronized (mProcesses)
			{
				Process process = mProcesses.get(proc);
				if (process == null)
				{
					Log.e("PF_PrivilegedCommandRunner", "No command for handle " + proc);
				}
				return process;
			}
		}

		// Waits up to timeout ms, or until the command ends when timeout is 0.
		private boolean waitFor(Process process, int timeout)
		{
			try
			{
				if (timeout == 0)
				{
					process.waitFor();
					return true;
				}
				return process.waitFor(timeout, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				// An interrupt counts as not finished, so exit then destroys the command.
				return false;
			}
		}

		// Fills the buffer with what comes within timeout ms; -1 once the stream has ended.
		private int read(Process process, InputStream stream, byte[] buffer, int timeout)
		{
			// The deadline is fixed at the start: with timeout 500, no new waiting happens after
			// 500 ms, though bytes already available are still read.
			long deadline = System.currentTimeMillis() + timeout;
			int count = 0;
			try
			{
				while (count < buffer.length)
				{
					int ready = stream.available();
					// Once the command has ended, the loop stops polling and calls read, which
					// then returns the remaining bytes or end of stream.
					if (ready == 0 && process.isAlive())
					{
						if (System.currentTimeMillis() >= deadline)
						{
							break;
						}
						Thread.sleep(10);
						continue;
					}
					// When bytes are ready it asks for no more than are available, so the call
					// does not block: 3 ready and 100 free slots reads at most 3.
					int read = stream.read(buffer, count, ready > 0 ? Math.min(ready, buffer.length - count) : buffer.length - count);
					if (read < 0)
					{
						// Bytes already gathered are returned first; the -1 for end of stream then
						// comes on the next call.
						return count > 0 ? count : -1;
					}
					count += read;
				}
			}
			catch (IOException | InterruptedException e)
			{
				Log.e("PF_PrivilegedCommandRunner", "Cannot read the command's stream", e);
				return -1;
			}
			return count;
		}
	}
}
