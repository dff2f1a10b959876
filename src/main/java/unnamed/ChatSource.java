/*
 * Keeps one shared ChatSource, made on first use, with a first-in first-out queue of text lines
 * and three read-and-clear slots; StringUtil writes errorCode and errorMessage directly when a
 * store call fails.
 */
package unnamed;

import java.util.Vector;

/**
 * The one message and error centre: ticker and chat lines queued for the hall and the games, and
 * the last error a store call posted.
 */
public final class ChatSource {
	private static ChatSource instance;

	// 错误信息与错误代码
	public String errorMessage;
	/**
	 * takeError clears only errorMessage, so getErrorCode still returns the last code after the
	 * message has been taken.
	 */
	public String errorCode;
	public String status;

	private Vector messages = new Vector(5);

	public static synchronized ChatSource getInstance() {
		if (instance == null) {
			instance = new ChatSource();
		}
		return instance;
	}

	// 加入一条信息
	public synchronized void showMessage(String s) {
		messages.addElement(s);
	}

	// 取出下一条信息, 没有则为null
	public synchronized String takeChat() {
		if (messages.isEmpty()) {
			return null;
		}
		String s = (String) messages.elementAt(0);
		messages.removeElementAt(0);
		return s;
	}

	// 取出错误信息, 取后清除
	public synchronized String takeError() {
		String s = errorMessage;
		errorMessage = null;
		return s;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public synchronized String takeStatus() {
		String s = status;
		status = null;
		return s;
	}

	// Nothing counts polls, so no poll is ever skipped.
	public long getPollCounter() {
		return 0;
	}

	public void resetPollCounter() {
	}
}
