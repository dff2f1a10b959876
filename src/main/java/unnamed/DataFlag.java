/*
 * A global flag that StringUtil.login sets and StringUtil.exitRoom clears through disconnect.
 */
package unnamed;

/**
 * Whether the user is logged in: set by a successful login, cleared on logout.
 */
public final class DataFlag {
	public static boolean connected = false;

	public static void disconnect() {
		connected = false;
	}
}
