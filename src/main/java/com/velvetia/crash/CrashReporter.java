/*
 * An uncaught-exception handler that writes the stack trace to a timestamped text file in a
 * Crash_Reports folder under the public Downloads directory. It then passes the exception on to
 * the handler that was the default when it was constructed.
 */
package com.velvetia.crash;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
	private String appName;
	private Thread.UncaughtExceptionHandler defaultHandler;
	public CrashReporter(String appname) {
		this.appName = appname;
		// Captured at construction, so the handler that was the default at that moment is the one
		// that still runs after the report is written.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();		
	}
	private void writeReport(String report) {
		try
		{	        
	        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Crash_Reports");
	        if (!dir.exists()) {
	        	dir.mkdirs();
	        }
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	        Date currentTime = new Date();
	        // Names look like appName-yyyy_MM_dd_HH_mm_ss-crash.txt. FileWriter truncates an
	        // existing file, so a second crash in the same second replaces the first report.
	        String filename = String.format("%s-%s-crash.txt", appName, formatter.format(currentTime));
	        File crashfile = new File(dir,  filename);
	        FileWriter fw = new FileWriter(crashfile);
	        fw.append(report);
	        fw.flush();
	        fw.close();
		}
		catch(Exception ex)
		{
			// Failures are only logged, so the default handler below still runs.
			Log.e("ExceptionHandler", ex.getMessage());
		}      
	}	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		final String stacktrace = result.toString();
		printWriter.close();
		// A null app name skips the file but still hands the exception on.
		if (this.appName != null)
			writeReport(stacktrace);
		defaultHandler.uncaughtException(thread, ex);		
	}
}
