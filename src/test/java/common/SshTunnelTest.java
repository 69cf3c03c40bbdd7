/*
 * Starts an in-process SSH server that accepts one user and password and allows all port
 * forwarding, plus a one-shot loopback server that upper-cases a line.
 * ConnectionSetting.sshSetting is asked to forward a free local port through SSH to that server,
 * and a line written to the local port must come back upper-cased.
 */
package common;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.Test;

public class SshTunnelTest {

	@Test
	public void bytesSentToTheLocalPortReachTheRemoteHost() throws Exception {
		// Port 0 picks a free port; backlog 1 and loopback only, since one connection is expected.
		final ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Serves exactly one connection and one line, then closes the socket.
		Thread upper = new Thread(() -> {
			try (Socket s = target.accept()) {
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
				s.getOutputStream().write((line.toUpperCase() + "\n").getBytes("UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		upper.start();

		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "tunnel".equals(user) && "secret".equals(password));
		// Without a filter that accepts forwarding, the server refuses the tunnel request.
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.start();

		int lport;
		// Finds a free port by opening and closing a socket; another process could take it before
		// sshSetting binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			lport = free.getLocalPort();
		}
		try {
			// Arguments: user, password, SSH host and port, local port, then the target host and
			// port behind the tunnel.
			ConnectionSetting.sshSetting("tunnel", "secret", "127.0.0.1", sshd.getPort(), lport, "127.0.0.1", target.getLocalPort());
			try (Socket client = new Socket("127.0.0.1", lport)) {
				OutputStream out = client.getOutputStream();
				out.write("through the tunnel\n".getBytes("UTF-8"));
				out.flush();
				assertEquals("THROUGH THE TUNNEL",
						new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8")).readLine());
			}
		} finally {
			sshd.stop(true);
			target.close();
		}
	}
}
