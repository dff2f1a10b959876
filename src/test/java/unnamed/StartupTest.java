/*
 * Opens and closes a server socket to get a port that nothing listens on, starts the emulator
 * against it, and checks that the hall reaches mode 205 with the network-error message and the
 * EXITERR result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class StartupTest {
	/** No server: the start-up handshake fails and the hall shows its network-error dialog. */
	@Test
	public void handshakeFailureShowsNetworkError() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		GameView v = Emulator.start("http://127.0.0.1:" + port + "/yz");
		Emulator.waitMode(205, 15000);
		assertEquals("网络发生错误请重新登录!", Emulator.get(v, "dialogMessage"));
		assertEquals("EXITERR", Emulator.get(v, "resultCode"));
	}
}
