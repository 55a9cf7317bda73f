/*
 * Records crashes as one JSON object in a file. uncaughtException handles Java exceptions thrown
 * on any thread, and dumpSignalCrash builds the same kind of record from signal crash details
 * passed in as strings. Both paths fill a NativeCrashInfo, write it through saveCrashInfo and then
 * put back the default uncaught-exception handler saved at setup. Setup runs on the shared
 * instance through init(Context) or initialize(String); a Context, when set, decides the output
 * file ahead of crashFile.
 */
package com.jalroren.nativecrashtracker;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * 处理uncaughtException 类型及signal类型错误
 */

public class NativeCrashHandler implements Thread.UncaughtExceptionHandler {
	private static NativeCrashHandler sInstance;
	/**
	 * Set only after both handlers are installed, so initCrashHandlers runs once. Nothing resets
	 * it, so after a crash restores the handlers, a later init does not reinstall them.
	 */
	private boolean isCrashHandlerInited = false;
	/**
	 * Captured before this object replaces it, so it is null when no handler was set;
	 * uncaughtException forwards to it after saving.
	 */
	private Thread.UncaughtExceptionHandler defaultThreadUEHandler; //系统默认的UncaughtException处理类
	private Context context;
	public static final String SIGNAL_CRASH_TYPE = "SignalCrash";
	public static final String UNCAUGHT_EXCEPTION_TYPE = "UncaughtException";

	/**
	 * Output path used only when context is null, which is the case when setup went through
	 * initialize(String); an empty value means no file is written.
	 */
	public  String crashFile = "";

	static {
		// Runs when the class is first initialized, before any native method below can be called.
		System.loadLibrary("signalhandler");
	}
	
	private NativeCrashHandler(){
	}
	
	public static NativeCrashHandler getInstance() {
		if (sInstance == null) {
			sInstance = new NativeCrashHandler();
		}
		return sInstance;
	}

	public void init(Context context) {
		this.context = context;
		initCrashHandlers();
	}

	private void initCrashHandlers(){
		// Later calls return here, keeping the first saved default handler instead of capturing
		// this object as its own fallback.
		if(isCrashHandlerInited)
			return;
		 //获取系统默认的UncaughtException处理器
        defaultThreadUEHandler = Thread.getDefaultUncaughtExceptionHandler();
        //设置该CrashHandler为程序的默认处理器

        Thread.setDefaultUncaughtExceptionHandler(this);
		//注册监听signalHandler
		registerSignalHandlers();
		isCrashHandlerInited = true;
	}
	public boolean isCrashHandlerInited(){
		return isCrashHandlerInited;
	}
	private void restoreCrashHandlers() {
		//恢复其默认UncaughtExceptionHandler，防止抛出的异常被捕获两次，循环调用
		Thread.setDefaultUncaughtExceptionHandler(this.defaultThreadUEHandler);

		// Also removes the native signal handlers, unlike restoreUncaughtExceptionHandler.
		unregisterSignalHandlers();
	}
	public void restoreUncaughtExceptionHandler(){
	    // Both branches install the saved handler, null included; native signal handlers stay
	    // registered.
	    if(this.defaultThreadUEHandler != null){
            Thread.setDefaultUncaughtExceptionHandler(this.defaultThreadUEHandler);
        }else{
	        Thread.setDefaultUncaughtExceptionHandler(null);
        }
	}

	/**
	 * 当signal类型crash发生时，回调这里
	 */
	static public void dumpSignalCrash(String name,String reason,String stackTrace){
		// Works on the shared instance, so the output file follows whatever init or initialize set
		// earlier.
		NativeCrashHandler handler = NativeCrashHandler.getInstance();
		NativeCrashInfo c = new NativeCrashInfo();
		c.setTime(handler.getUTCTimeStamp());
		c.setType(SIGNAL_CRASH_TYPE);
		c.setName(name);
		c.setReason(reason);
		c.setStackTrace(stackTrace);
		handler.saveCrashInfo(c);
		// Only the Java handler is put back here; the signal handlers remain registered.
		handler.restoreUncaughtExceptionHandler();
	}
	
	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
    public void uncaughtException(Thread thread, Throwable exception) {
    	NativeCrashInfo c = new NativeCrashInfo();
		c.setTime(getUTCTimeStamp());
		c.setType(UNCAUGHT_EXCEPTION_TYPE);
		c.setName(exception.getClass().getName());
		c.setReason(exception.toString());
		// Frames are joined with a newline between them and none after the last, so three frames
		// give "a\nb\nc"; an empty stack gives an empty string.
		StringBuilder builder = new StringBuilder();
		StackTraceElement[] stackTrace = exception.getStackTrace();

		for (int i = 0; i < stackTrace.length; i++) {
			builder.append(stackTrace[i].toString());
			if (i != stackTrace.length - 1) {
				builder.append('\n');
			}
		}
		c.setStackTrace(builder.toString());
		saveCrashInfo(c);
		// The order is save, then restore, then forward, so the record is on disk before the
		// default handler runs.
		restoreCrashHandlers();
        if(defaultThreadUEHandler != null){
        	defaultThreadUEHandler.uncaughtException(thread, exception);
        }
    }

    /**
     * 将Crash信息写到本地文件
     */
    private void saveCrashInfo(final NativeCrashInfo c) {
		try {
			JSONObject crashJSONObj = new JSONObject();
			crashJSONObj.put("time", c.getTime());
			crashJSONObj.put("type", c.getType());
			crashJSONObj.put("name", c.getName());
			crashJSONObj.put("reason", c.getReason());
			crashJSONObj.put("stackTrace", c.getStackTrace());

			File crashFile = null;
			// Context wins, and the file is mtcrash.log in the app's external files directory; the
			// path in crashFile is used only without a Context.
			if(this.context != null)
				crashFile = new File(this.context.getExternalFilesDir(null), "mtcrash.log");
			else if(!this.crashFile.isEmpty())
			    crashFile = new File(this.crashFile);
			if(crashFile != null) {
				Log.i("NativeCrashTracker","--------------save crash info to file " + crashFile.getAbsolutePath());
				// FileWriter truncates, so the file holds only the most recent crash record.
				try (FileWriter fw = new FileWriter(crashFile)) {
					fw.write(crashJSONObj.toString());
				}
			}
		} catch (Exception e) {
			// JSON and I/O failures are printed and dropped, so callers still go on to restore the
			// handlers.
			e.printStackTrace();
		}
    }

	/**
	 * C代码中触发一个Signal错误
	 */
	public native void testSignalCrashJNI();

	public native void registerSignalHandlers();

	public native void unregisterSignalHandlers();

	private long getUTCTimeStamp(){
		Calendar cal = Calendar.getInstance();
		// For example, 1700000000123 ms becomes 1700000000 s, because integer division drops the
		// milliseconds.
		return cal.getTimeInMillis() / 1000;  // S not ms
	}

	/**
	 * Installs the handlers before crashFile is assigned, and leaves context unset so
	 * saveCrashInfo uses this path.
	 */
	public static void initialize(String crashFile){
		NativeCrashHandler handler = NativeCrashHandler.getInstance();
		handler.initCrashHandlers();
		handler.crashFile = crashFile;
	}
	public static boolean isCrashHandlerInitedStatic() {
		NativeCrashHandler handler = NativeCrashHandler.getInstance();
		return handler.isCrashHandlerInited();
	}
	public static void testUnCaughtException(){
		final Thread.UncaughtExceptionHandler ueh = Thread.getDefaultUncaughtExceptionHandler();
		if(ueh != null)
			Log.i("NativeCrashHandler", "current default ueh is " + ueh.getClass().getName());
		else
			Log.i("NativeCrashHandler", "No default ueh.");
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

                // Throwing null raises a NullPointerException on this thread, which reaches the
                // default handler; it is thrown even if the sleep is interrupted.
                throw null;

			}
		});
		thread.start();
	}
	public static void testSignalCrash(){
		NativeCrashHandler handler = NativeCrashHandler.getInstance();
		handler.testSignalCrashJNI();
	}
}
