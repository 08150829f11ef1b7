/*
 * A bound service that lets clients read files, list directories and query two system properties.
 * The stub's open builds a DataFile and opens it, either directly or by capturing the output of
 * cat run through the privileged service. It then stores the DataFile in mDataFiles under a random
 * id other than -1, and read and close find it by that id. Access to the id map is synchronized on
 * mDataFiles, while each DataFile synchronizes on itself around its own stream. The privileged
 * service is fetched in onBind, so any open that goes through the stub finds it set.
 */
package com.zalvidor.emdk.proxyframework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.security.SuperService;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class SystemInformationReportingService extends Service {

	/**
	 * Open files keyed by the id handed back to clients; entries leave the map only through the
	 * stub's close.
	 */
	HashMap<Integer,DataFile> mDataFiles = new HashMap<Integer,DataFile>();
	/**
	 * Draws the file ids, so the ids clients receive are not sequential.
	 */
	Random mRand = new SecureRandom();
	/**
	 * Static and fetched lazily on the first bind; DataFile.open uses it only for files this
	 * process cannot read itself.
	 */
	private static SuperService  superService = null;
	int PID=0;
	/**
	 * Replaced in onCreate by the property value, which becomes null if the reflective lookup
	 * fails.
	 */
	String MX_CurrentVersion = "Unknown"; 
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Get the MX version information
        MX_CurrentVersion=getPropMxVersion();
    }
	
	
	/**
	 * One stub per service instance, returned to every binding client.
	 */
	private final ISystemInformationReportingStub mBinder = new ISystemInformationReportingStub();

	@Override
	public IBinder onBind(Intent intent) {
		if(superService == null)
			superService = SuperService.getInstance();
		return mBinder;
	}

	/**
	 * One client's open file: its path and a stream over its bytes, both cleared by close.
	 */
	class DataFile
	{
		BufferedInputStream mStream = null;
		String     mFileName = null;
		
		DataFile(String fileName)
		{
			mFileName = fileName;
		}

		/**
		 * Releases the stream if a client never called close before the object is collected.
		 */
		@Override
		public void finalize() throws Throwable
		{
			close();
			super.finalize();
		}

		/**
		 * Does nothing when a stream already exists. With a null name, after close, it throws. A
		 * missing or non-regular file, or any failure while opening, ends in IOException with
		 * mStream null.
		 */
		public synchronized void open() throws IOException
		{
			try{
				if ((mFileName != null) && (mStream == null))
				{
					File targetFile = new File(mFileName);
					if( (targetFile.exists()) && (targetFile.isFile()) )
					{
						if(targetFile.canRead())
						{	// Directly if possible.
							mStream = new BufferedInputStream(new FileInputStream(targetFile));
						}
						else
						{
							// Not readable directly: read the contents through the privileged service
							int pid = superService.exec("cat " + shellQuote(mFileName));
	          					// The whole output is read into memory before the stream is built,
	          					// so later reads never touch the child process.
	          					try {
								byte[] outputByteArray = superService.readOutput(pid,50000);
								Log.d("PF_SystemInformationReportingService","Read " + outputByteArray.length + " bytes through the privileged service");
								mStream = new BufferedInputStream(new ByteArrayInputStream(outputByteArray));
	 	          					// Reaps the cat process after its output is captured; if this
	 	          					// throws, the catch only logs and the stream already built
	 	          					// stays in place.
	 	          					superService.wait(pid, 0);

							}catch (Exception e) {
			            					// A failure before the stream is built leaves mStream
			            					// null, and the check below turns that into
			            					// IOException.
			            					Log.d("PF_SystemInformationReportingService","Error: in executing try block - "+e.getMessage());	
							}
						}

							
					}//check exist and isFile
				}//data valid
			} catch (Throwable t) {
				Log.e("PF_SystemInformationReportingService","Error opening \"" + mFileName + "\" for reading", t);
				mStream = null;
			}

			if (mStream == null)
			{
				throw new IOException("Error opening \"" + mFileName + "\" for reading");
			}

		}

		/**
		 * Returns the count from BufferedInputStream.read, -1 at end of data; after close the
		 * stream is null, so this throws.
		 */
		public synchronized int read(byte[] buffer) throws IOException {
			if (mStream == null) {
				close();
				throw new IOException("Stream does not exist");
			}
			return mStream.read(buffer);
		}

		//----------------------------------------------------------------------------

		public synchronized void close() {
			if (mStream != null) {
				try {
					mStream.close();
				} catch (IOException ignored) {}
			}
			// not good practice to send a dead object to GC
			//   but assume if this is closed, its tombstone for SystemInformationReportingService dataFiles
			mStream = null;
			// Clearing the name also makes a later open of this object throw instead of reopening
			// the file.
			mFileName = null;
		}

	}
	
	private static String shellQuote(String value)
	{
		// Wraps the value in single quotes and turns each inner quote into '\'' (close, escaped
		// quote, reopen); for example a'b becomes 'a'\''b', so the whole path reaches cat as one
		// argument.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	private DataFile getDataFile(int fileIdentifier)
	{
		synchronized (this.mDataFiles)
		{
			return mDataFiles.get(fileIdentifier);
		}
	}
	
	private DataFile removeDataFile(int fileIdentifier)
	{
		synchronized (this.mDataFiles)
		{
			return mDataFiles.remove(fileIdentifier);
		}
	}

	/**
	 * Picks an unused id that is not -1, stores df under it and returns it; the uniqueness check
	 * and put happen under one lock, so two concurrent opens cannot receive the same id.
	 */
	private int addDataFile(DataFile df)
	{
		int rndInt = mRand.nextInt();

		synchronized (this.mDataFiles) {
			Integer randomInteger = null;
			boolean unique = false;

			// -1 is reserved as the error identifier
			while (!unique)
			{
				// A draw of -1, or of an id already in the map, leaves unique false and forces a
				// new draw on the next pass.
				if (rndInt != -1)
				{
					randomInteger = rndInt;
					if (!this.mDataFiles.containsKey(randomInteger))
					{
						unique = true;
					}
				}
				if (!unique)
				{
					rndInt = mRand.nextInt();
				}
			}

			mDataFiles.put(randomInteger, df);
		}

		// rndInt holds the same value that was just put as the key.
		return rndInt;
	}

	private class ISystemInformationReportingStub extends ISystemInformationReporting.Stub {

		/**
		 * Returns -1 on any failure, which is why addDataFile never issues -1 as an id.
		 */
		public int open(String fileName) {
			DataFile df = new DataFile(fileName);
			int fileId;
			try {
				df.open();
				fileId = addDataFile(df);
			} catch (IOException ioe) {
				Log.e("PF_SystemInformationReportingService",
						"open(\"" + fileName + "\") failed", ioe);
				fileId = -1;
			}

			return fileId;
		}

		/**
		 * Unknown ids are ignored, so closing the same id twice has no further effect.
		 */
		public void close(int fileIdentifier) {
			DataFile df = removeDataFile(fileIdentifier);
			if (df != null)
				df.close();
		}

		/**
		 * Returns the byte count, or -1 for end of data, an unknown id or a read error; the return
		 * value alone does not tell these apart.
		 */
		public int read(int fileIdentifier, byte[] buffer) {
			DataFile df = getDataFile(fileIdentifier);
			if (df != null)
			{
				try {
					return df.read(buffer);
				} catch (IOException ioe) {
					Log.e("PF_SystemInformationReportingService",
							"read(\"" + df.mFileName + "\") failed", ioe);
				}
			}
			else
			{
				Log.e("PF_SystemInformationReportingService",
						"read() failed -- open data file not found for fileId: " + fileIdentifier);
			}

			return -1;
		}
		
		public String getMXVersionInfo(){
                        return MX_CurrentVersion ;
		}

		// Check whether the directory exists and we have read access.
		// If yes return the list of files, otherwise fall back to "ls";
		// null is returned if that fails too.
		public String[] list(String directoryName) {
			String[] stringArray = null;
			File directory = new File(directoryName);
			if (directory.exists() && directory.isDirectory() && directory.canRead())
			{
				stringArray = directory.list();
			}
			else
			{
				ArrayList<String> results = new ArrayList<String>();
				try
				{
					// The path is its own argument, so ls runs without a shell and needs no
					// quoting; the working directory is the filesystem root.
					Process p = Runtime.getRuntime().exec(new String[] {"ls", directoryName}, null, new File("/"));
					BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					while ((line=stdout.readLine()) != null)
					{
						results.add(line);
					}
					stdout.close();
					// A non-zero exit discards any lines already collected.
					if (p.waitFor() != 0) results = null;
				}
				catch (Throwable tr)
				{
					tr.printStackTrace();
					results = null;
				}

				if (results != null)
				{
					String[] retVal = new String[results.size()];
					stringArray = results.toArray(retVal);
				}
			}

			return stringArray;
		}

	}

	/**
	 * Calls the hidden SystemProperties.get(String) by reflection; returns null if the class or
	 * method is missing or if the call itself throws.
	 */
	private String getPropMxVersion()
        {
        	String prop_mx_version = null;

        	Class c = null;
        	try {
        		c = Class.forName("android.os.SystemProperties");
        	} catch (ClassNotFoundException e) {
        		e.printStackTrace();
        		return null;
        	}

        	Class[] cs = {String.class};
        	Method method = null;
        	try {
        		method = c.getMethod("get", cs);
        	} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		}

		Object[] os = {"ro.motosln.enterprise.version"};
		try {
			// get is static, so the receiver passed to invoke is ignored.
			prop_mx_version = (String) method.invoke(c, os);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return prop_mx_version;
	}

	/**
	 * True only when the model property is exactly TC55; isDeviceTC70 works the same way for TC70.
	 */
	public static boolean isDeviceTC55()
        {
		return getPropDeviceModel().equals("TC55");
	}

    public static boolean isDeviceTC70()
    {
                return getPropDeviceModel().equals("TC70");
    }

	/**
	 * Same reflective lookup as getPropMxVersion, reading the model property and logging the value
	 * found.
	 */
	private static String getPropDeviceModel()
	{
		String prop_device_model=null;
		Class c=null;
		try {
			c = Class.forName("android.os.SystemProperties");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		Class[] cs = {String.class};
		Method method = null;
		try {
			method = c.getMethod("get", cs);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		}

		Object[] os = {"ro.product.model"};
		try {
			prop_device_model = (String) method.invoke(c, os);
			Log.d("PF_SystemInformationReportingService", "Got Device Model as :"+prop_device_model);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return prop_device_model;
	}

}
