/*
 * Implements the platform factory with plain JDK calls for socket and datagram buffers, datagram
 * sockets, packet data, temporary files, filesystem roots and preallocated random-access files. It
 * keeps no state, so each method works only on its arguments.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

class DefaultPlatformIo implements FileSocketFactory {

	@Override
	public boolean isOpen(DatagramSocket ds) {
		// Always reports a datagram socket as not open, whatever its real state.
		return false;
	}

	@Override
	public void setSocketReceiveBuffer(Socket socket, int bufSize)
			throws SocketException {
		// Sizes of 2048 or less are ignored and leave the default buffer in place; the three other
		// buffer setters use the same threshold.
		if (bufSize > 2048) {
			socket.setReceiveBufferSize(bufSize);
		}
	}

	@Override
	public void setSocketSendBuffer(Socket socket, int bufSize)
			throws SocketException {
		if (bufSize > 2048) {
			socket.setSendBufferSize(bufSize);
		}
	}

	@Override
	public DatagramSocket createDatagramSocket(InetAddress localAddr,
			int localPort, boolean mcastMode) throws IOException {
		return new DatagramSocket(localPort, localAddr);
	}

	@Override
	public void connectDatagramSocket(DatagramSocket ds, InetAddress remoteAddr,
			int remotePort) throws IllegalArgumentException, SecurityException {
		ds.connect(remoteAddr, remotePort);
	}

	@Override
	public void setDatagramReceiveBuffer(DatagramSocket socket, int bufSize)
			throws SocketException {
		if (bufSize > 2048) {
			socket.setReceiveBufferSize(bufSize);
		}
	}

	@Override
	public void setDatagramSendBuffer(DatagramSocket socket, int bufSize)
			throws SocketException {
		if (bufSize > 2048) {
			socket.setSendBufferSize(bufSize);
		}
	}

	@Override
	public void setPacketData(DatagramPacket packet, byte[] buf, int offset,
			int length) {
		packet.setData(buf, offset, length);
	}

	@Override
	public File getTempDirectory() throws ProviderException {
		// No directory is passed, so the temporary file is created in the JVM's default temporary
		// location.
		return getFile((String) null);
	}

	@Override
	public File getFile(String tempPath) throws ProviderException {
		try {
			File parentFile = null;
			// A null, empty or nonexistent tempPath falls back to the default temporary location
			// instead of failing.
			if (tempPath != null && tempPath.length() > 0) {
				parentFile = new File(tempPath);
				if (!parentFile.exists())
					parentFile = null;
			}
			return File.createTempFile("ipw", null, parentFile);
		} catch (IOException e) {
			String msg = "Error creating temporary file: " + ProviderException.describe(e);
			// I/O failures become a ProviderException with code 285 and a description of the
			// cause.
			throw new ProviderException(285, msg);
		}
	}

	@Override
	public File[] listFiles() {
		return File.listRoots();
	}

	@Override
	public RandomAccessFile openRandomAccessFile(String path, long fileSize)
			throws IOException {
		RandomAccessFile rf = new RandomAccessFile(path, "rw");
		// Seeking to fileSize and then setting the length leaves the file exactly fileSize bytes
		// long, truncated or extended, with the pointer at its end; fileSize 0 empties it.
		rf.seek(fileSize);
		rf.setLength(fileSize);
		return rf;
	}

}
