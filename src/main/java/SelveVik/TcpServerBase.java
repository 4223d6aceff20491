package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TCP listener: accepts connections on the local port, gives each one a string key and a reader
 * thread, and reports connect, data, error and disconnect events to the subclass by that key.
 */
abstract class TcpServerBase {
	/** Send error code for a key that names no open connection. */
	protected static final int ERROR_INVALID_CONNECTION = 1117;

	private final Hashtable<String, Connection> connections = new Hashtable<>();

	private final AtomicLong nextId = new AtomicLong();

	private ServerSocket serverSocket;

	private Thread acceptThread;

	private int localPort = 0;

	private int maxConnections = 0;

	private int inBufferSize = 65536;

	private int outBufferSize = 0;

	private boolean keepAlive = false;

	/** Keep-alive idle time and probe interval, in milliseconds. */
	private int keepAliveTime = 0;

	private int keepAliveInterval = 0;

	public int getLocalPort() {
		return this.serverSocket != null ? this.serverSocket.getLocalPort() : this.localPort;
	}

	public void setLocalPort(int port) throws CodedException {
		if (isListening())
			throw new CodedException("The local port cannot be changed while listening.");
		this.localPort = port;
	}

	public boolean isListening() {
		return this.serverSocket != null && !this.serverSocket.isClosed();
	}

	public void setListening(boolean enabled) throws CodedException {
		if (enabled == isListening())
			return;
		if (!enabled) {
			closeServerSocket();
			return;
		}
		try {
			ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(this.localPort));
			this.serverSocket = socket;
		} catch (IOException e) {
			throw new CodedException("Cannot listen on port " + this.localPort + ": " + e.getMessage());
		}
		final ServerSocket listening = this.serverSocket;
		this.acceptThread = new Thread(() -> acceptLoop(listening), "TcpServer[" + listening.getLocalPort() + "]");
		this.acceptThread.setDaemon(true);
		this.acceptThread.start();
	}

	public boolean isKeepAlive() {
		return this.keepAlive;
	}

	public void setKeepAlive(boolean enabled) {
		this.keepAlive = enabled;
	}

	public int getInBufferSize() {
		return this.inBufferSize;
	}

	/**
	 * Sets a setting given as "Name=value" and returns its value; a bare "Name" only reads it.
	 * Unknown names give null.
	 */
	public String config(String setting) {
		int eq = setting.indexOf('=');
		String name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
		String value = eq < 0 ? null : setting.substring(eq + 1).trim();
		if (name.equalsIgnoreCase("MaxConnections")) {
			if (value != null)
				this.maxConnections = Integer.parseInt(value);
			return String.valueOf(this.maxConnections);
		} else if (name.equalsIgnoreCase("KeepAlive")) {
			if (value != null)
				this.keepAlive = Boolean.parseBoolean(value);
			return String.valueOf(this.keepAlive);
		} else if (name.equalsIgnoreCase("KeepAliveTime")) {
			if (value != null)
				this.keepAliveTime = Integer.parseInt(value);
			return String.valueOf(this.keepAliveTime);
		} else if (name.equalsIgnoreCase("KeepAliveInterval")) {
			if (value != null)
				this.keepAliveInterval = Integer.parseInt(value);
			return String.valueOf(this.keepAliveInterval);
		} else if (name.equalsIgnoreCase("InBufferSize")) {
			if (value != null)
				this.inBufferSize = Integer.parseInt(value);
			return String.valueOf(this.inBufferSize);
		} else if (name.equalsIgnoreCase("OutBufferSize")) {
			if (value != null)
				this.outBufferSize = Integer.parseInt(value);
			return String.valueOf(this.outBufferSize);
		}
		return null;
	}

	/** Keys of the open connections. */
	public String[] getConnections() {
		return this.connections.keySet().toArray(new String[0]);
	}

	public boolean containsConnection(String key) {
		return key != null && this.connections.containsKey(key);
	}

	public boolean isConnected(String key) {
		Connection conn = key == null ? null : this.connections.get(key);
		return conn != null && !conn.socket.isClosed() && conn.socket.isConnected();
	}

	public String getRemoteHost(String key) {
		Connection conn = this.connections.get(key);
		return conn == null ? null : conn.socket.getInetAddress().getHostAddress();
	}

	public int getRemotePort(String key) {
		Connection conn = this.connections.get(key);
		return conn == null ? 0 : conn.socket.getPort();
	}

	/** Bytes written by the last sendBytes to this connection. */
	public int getBytesSent(String key) {
		Connection conn = this.connections.get(key);
		return conn == null ? 0 : conn.bytesSent;
	}

	public boolean isReadyToSend(String key) {
		return isConnected(key);
	}

	/** Events arrive on the reader threads, so waiting callers only give up their time slice. */
	public void doEvents() {
		Thread.yield();
	}

	/**
	 * Writes the bytes to the connection, blocking until all are sent.
	 * @exception ErrorCodeException when the key names no open connection or the write fails.
	 */
	public void sendBytes(String key, byte[] data, int offset, int length) {
		Connection conn = this.connections.get(key);
		if (conn == null || conn.socket.isClosed())
			throw new ErrorCodeException(new ProviderException(ERROR_INVALID_CONNECTION, "Invalid connection: " + key));
		synchronized (conn) {
			conn.bytesSent = 0;
			try {
				conn.out.write(data, offset, length);
				conn.out.flush();
				conn.bytesSent = length;
			} catch (IOException e) {
				throw new ErrorCodeException(new ProviderException(e, ERROR_INVALID_CONNECTION, e.getMessage()));
			}
		}
	}

	public void disconnect(String key) {
		Connection conn = this.connections.get(key);
		if (conn != null)
			closeConnection(conn, 0, "Disconnected");
	}

	/** Stops listening and closes every connection. */
	public void shutdown() {
		closeServerSocket();
		for (String key : getConnections())
			disconnect(key);
	}

	public abstract void onConnected(String key, int code, String description);

	public abstract void onDisconnected(String key, int code, String description);

	public abstract void onError(String key, int code, String description);

	public abstract void onDataIn(String key, byte[] data, boolean endOfLine);

	public abstract void onReset(String key);

	public abstract void onFlags(String key, int offset, boolean[] flags);

	public abstract void onResult(int code, String first, String second, String third);

	public abstract void onLog(String key, String message);

	private void closeServerSocket() {
		ServerSocket socket = this.serverSocket;
		this.serverSocket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
				// the accept loop ends on the close either way
			}
		}
	}

	private void acceptLoop(ServerSocket listening) {
		while (!listening.isClosed()) {
			Socket socket;
			try {
				socket = listening.accept();
			} catch (IOException e) {
				if (!listening.isClosed())
					onLog(null, "Accept failed: " + e.getMessage());
				continue;
			}
			String key = String.valueOf(this.nextId.incrementAndGet());
			if (this.maxConnections > 0 && this.connections.size() >= this.maxConnections) {
				onLog(key, "Connection refused: the limit of " + this.maxConnections + " connections is reached.");
				closeQuietly(socket);
				continue;
			}
			Connection conn;
			try {
				applySocketOptions(socket);
				conn = new Connection(key, socket);
			} catch (IOException e) {
				onLog(key, "Connection setup failed: " + e.getMessage());
				closeQuietly(socket);
				continue;
			}
			this.connections.put(key, conn);
			onConnected(key, 0, "OK");
			Thread reader = new Thread(() -> readLoop(conn), "TcpConnection[" + key + "]");
			reader.setDaemon(true);
			reader.start();
		}
	}

	private void applySocketOptions(Socket socket) throws IOException {
		socket.setTcpNoDelay(true);
		if (this.inBufferSize > 0)
			socket.setReceiveBufferSize(this.inBufferSize);
		if (this.outBufferSize > 0)
			socket.setSendBufferSize(this.outBufferSize);
		socket.setKeepAlive(this.keepAlive);
		if (this.keepAlive) {
			try {
				if (this.keepAliveTime > 0)
					socket.setOption(jdk.net.ExtendedSocketOptions.TCP_KEEPIDLE, Math.max(1, this.keepAliveTime / 1000));
				if (this.keepAliveInterval > 0)
					socket.setOption(jdk.net.ExtendedSocketOptions.TCP_KEEPINTERVAL, Math.max(1, this.keepAliveInterval / 1000));
			} catch (UnsupportedOperationException e) {
				// the platform keeps its own keep-alive timing
			}
		}
	}

	private void readLoop(Connection conn) {
		byte[] buffer = new byte[Math.max(1, this.inBufferSize)];
		try {
			int n;
			while ((n = conn.in.read(buffer)) >= 0) {
				if (n > 0)
					onDataIn(conn.key, Arrays.copyOf(buffer, n), false);
			}
			closeConnection(conn, 0, "Connection closed by peer");
		} catch (IOException e) {
			// A read that fails after our own close is the normal end of the loop.
			if (this.connections.get(conn.key) == conn) {
				onError(conn.key, ERROR_INVALID_CONNECTION, e.getMessage());
				closeConnection(conn, ERROR_INVALID_CONNECTION, e.getMessage());
			}
		}
	}

	private void closeConnection(Connection conn, int code, String description) {
		// remove(key, value) lets exactly one closer report the disconnect
		if (!this.connections.remove(conn.key, conn))
			return;
		closeQuietly(conn.socket);
		onDisconnected(conn.key, code, description);
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
			// already closed
		}
	}

	private static final class Connection {
		final String key;

		final Socket socket;

		final InputStream in;

		final OutputStream out;

		int bytesSent;

		Connection(String key, Socket socket) throws IOException {
			this.key = key;
			this.socket = socket;
			this.in = socket.getInputStream();
			this.out = socket.getOutputStream();
		}
	}
}
