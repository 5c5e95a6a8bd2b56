/*
 * Mirrors log messages to Android logcat and, when file logging is on, appends them with a
 * timestamp and tag to a file in a folder on external storage. The level methods i, d, v, w and e
 * do nothing unless bLogEnabled is set, while f skips that check. writeLog gets its writer from
 * getLogWriter, which creates the folder and a time-named file on first use and starts a new file
 * once the current one grows past 5 MB. mFile and mWriter are shared static state, and after a
 * create or write error the writer is closed and set to null so the next call starts over.
 */
package com.sec.android.sCloudBackupApp.Util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LOG {
	private static boolean bLogEnabled = false;
	private static boolean bFileLogEnabled = false;
	public static String LOG_EXT = ".log";
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; once the current file is longer than this, the next write
     * starts a new file.
     */
    static final int MAX_FILE_SIZE = 5 * 1024 *1024;
    static File mFile;
    static FileWriter mWriter;
    static final String logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PDMLogs/BackupApp/";
    /**
     * Month.day_hour-minute-second with no year; it is used both in file names and in the stamp on
     * each line.
     */
    static final SimpleDateFormat formatter = new SimpleDateFormat ( "MM.dd_HH-mm-ss", Locale.KOREA );
	
    private static FileWriter getLogWriter()
    {
    	if(mWriter == null)
    	{
    		// The null check is repeated inside the lock on the LOG_EXT string object, so only one
    		// thread creates the writer.
    		synchronized(LOG_EXT)
			{
    			if(mWriter == null)
		    	{
		    		try 
		    		{
		    			File folderPath = new File(logPath);
		    			if(!folderPath.exists()){
		    				// The result is only logged; if the folder is still missing, the
		    				// FileWriter below throws and the catch leaves mWriter null.
		    				Boolean dirCreated = folderPath.mkdirs();
		    				if(dirCreated)
		    				{
		    					Log.i("PDMLogs", "create dir : "+logPath);
		    				}
		    				else
		    				{
		    					Log.i("PDMLogs", "directory cannot be created ");
		    				}
		    			}
		    			// new FileWriter(File) truncates any existing file that already has this
		    			// time-based name.
		    			mFile = new File(logPath + formatter.format(System.currentTimeMillis()) + LOG_EXT);
		    			mWriter = new FileWriter(mFile);
		    			Log.i("PDMLogs", "create writer : "+logPath);
		    		} 
		    		catch(Exception e)
		    		{
		    			Log.i("PDMLogs", "create error : "+e.getMessage());
		    			e.printStackTrace();
		    			try {
		    				if(mWriter != null)
		    				{
		    					mWriter.close();
		    				}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
		    			// With mWriter null, the next call tries the whole creation again.
		    			mWriter = null;
		    		}
		    	}
    		}
    	}
    	else
    	{
	    	// The size is read from the file on disk, which stays current because writeLog flushes
	    	// after every line.
	    	if(mFile.length() > MAX_FILE_SIZE)
	    	{
	    		synchronized(LOG_EXT)
				{
	    			if(mFile.length() > MAX_FILE_SIZE)
			    	{
			    		try 
			    		{
			    			// The full file is closed and left on disk, and a new time-named file
			    			// takes its place.
			    			mWriter.close();
			    			mFile = new File(logPath + formatter.format(System.currentTimeMillis()) + LOG_EXT);
			    			mWriter = new FileWriter(mFile);
			    			Log.i("PDMLogs", "create writer : "+logPath);
			    		} 
			    		catch(Exception e)
			    		{
			    			Log.i("PDMLogs", "create error : "+e.getMessage());
			    			e.printStackTrace();
			    			try {
								mWriter.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
			    			mWriter = null;
			    		}
			    	}
	    		}
	    	}
    	}
    	// Returns null when creation failed, so callers must check for it.
    	return mWriter;
    }
    
    /**
     * Does nothing unless bFileLogEnabled is set; each line has the form "[time][tag]message" and
     * is flushed at once.
     */
    static synchronized private void writeLog(String Tag, String msg)
    {
    	if(bFileLogEnabled)
    	{
    		try {
	    		FileWriter writer = getLogWriter();
	    		if(writer != null)
	    		{
	    			writer.write("[" + formatter.format(System.currentTimeMillis()) + "][" + Tag + "]" + msg + "\n");
	    			writer.flush();
	    		}
	    		
    		} catch(Exception e) {
    			Log.i("PDMLogs", "write error : "+e.getMessage());
    			e.printStackTrace();
    			// A failed write drops the writer, so getLogWriter opens a new file on the next
    			// call.
    			try {
					mWriter.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
    			mWriter = null;
    		}
    	}
    }
    
	static public void i(String Tag, String msg)
	{
	    // Null messages are dropped from both logcat and the file.
	    if(bLogEnabled && msg != null)
	    {
	    	Log.i(Tag, msg);
	    	writeLog(Tag, msg);
	    }	
	}

	static public void d(String Tag, String msg)
	{
	    if(bLogEnabled && msg != null)
	    {
	    	Log.d(Tag, msg);
	    	writeLog(Tag, msg);
	    }	
	}

	static public void v(String Tag, String msg)
	{
	    if(bLogEnabled && msg != null)
	    {
	    	Log.v(Tag, msg);
	    	writeLog(Tag, msg);
	    }	
	}

	static public void w(String Tag, String msg)
	{
	    if(bLogEnabled && msg != null)
	    {
	    	Log.w(Tag, msg);
	    	writeLog(Tag, msg);
	    }	
	}

	static public void e(String Tag, String msg)
	{
	    if(bLogEnabled && msg != null)
	    {
	    	Log.e(Tag, msg);
	    	writeLog(Tag, msg);
	    }	
	}	
	
	/**
	 * Skips the bLogEnabled check, so the message always reaches logcat at info level and reaches
	 * the file whenever bFileLogEnabled is set.
	 */
	static public void f(String Tag, String msg)
	{
	    if(msg != null)
	    {
	    	Log.i(Tag, msg);
	    	writeLog(Tag, msg);
	    }	
	}

}
