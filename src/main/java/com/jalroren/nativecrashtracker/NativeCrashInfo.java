package com.jalroren.nativecrashtracker;

/**
 * One crash record, as NativeCrashHandler saves it: time in seconds, type, name, reason and the
 * stack trace as text.
 */
public class NativeCrashInfo {
	private long time;
	private String type;
	private String name;
	private String reason;
	private String stackTrace;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
}
