/*
 * Collects stateless static helpers that mostly forward to the JDK: clock and array copy, monitor
 * wait and notify, host and address lookup, Map access, socket endpoints, file moves, path joining
 * and reader creation. Many methods are alternative names for one implementation, e.g. get,
 * getValue and mapGet all end in Map.get, so a change to that implementation reaches every alias.
 * The address helpers chain: localHostAddress resolves the local host name, then resolveAddress
 * picks the first address of the wanted family.
 */
package SelveVik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

/// <summary>
/// Static helpers for time, threads, addresses, maps, sockets and files.
/// </summary>
class HashtableUtil {

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static void copyBytes(byte[] src, int _srcOffset, byte[] dest, int _destOffset, int length) {
		System.arraycopy(src, _srcOffset, dest, _destOffset, length);
	}

	public static Thread currentThread() {
		return Thread.currentThread();
	}

	/**
	 * notifyAll here and wait in waitLock both require the caller to hold the monitor of lock,
	 * otherwise Java throws IllegalMonitorStateException.
	 */
	public static void notifyLock(Object lock) {
		lock.notifyAll();
	}

	public static void signal(Object lock) {
		notifyLock(lock);
	}
 
	/**
	 * Waits up to time milliseconds, where 0 waits until notified; an interrupt is swallowed and,
	 * only when detectThreadInterrupt is set, recorded in threadInterruptedFlag so callers can
	 * check it afterwards.
	 */
	public static void waitLock(Object lock, int time) {
		try {
			lock.wait(time);
		} catch (InterruptedException e) {
			if (CryptoConfigBase.detectThreadInterrupt.get().booleanValue()) {
				CryptoConfigBase.threadInterruptedFlag.set(Boolean.TRUE);
			}
		}
	}

	public static String localHostName() throws ProviderException {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			throw new ProviderException(e);
		}
	}

	public static boolean isIpv6(InetAddress inet) {
		return inet instanceof Inet6Address;
	}

	/**
	 * The lookup may query DNS; any failure, including an unknown host, gives false instead of an
	 * exception.
	 */
	public static boolean isIpv6Host(String hostname) {
		try {
			InetAddress address = InetAddress.getByName(hostname);
			return address instanceof Inet6Address;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the first address of the requested family in resolver order; lookup failures are
	 * wrapped in ProviderException, and a host with no address of that family throws
	 * ProviderException with code 0 naming the host and family.
	 */
	public static InetAddress resolveAddress(String host, boolean ipv6) {
		try {
			InetAddress address = null;
			InetAddress[] addresses = InetAddress.getAllByName(host);
			for (int i=0; i<addresses.length; i++) {
				if (ipv6 && isIpv6(addresses[i])) {
					return addresses[i];
				} else if (!ipv6 && !isIpv6(addresses[i])) {
					return addresses[i];
				}
			}
		} catch (Exception e) {
			throw new ProviderException(e);
		}
		throw new ProviderException(0, "Could not detect an IPv" + (ipv6 ? "6" : "4") + " address for hostname \"" + host + "\".");
	}

	public static String resolveHostAddress(String hostname, boolean ipv6) throws ProviderException {
		InetAddress inet = resolveAddress(hostname, ipv6);
		return inet.getHostAddress();
	}

	/**
	 * Never returns null: a failed lookup gives a one-element array holding an empty string,
	 * otherwise there is one textual address per resolved address.
	 */
	public static String[] resolveAllAddresses(String hostname) {
		String [] result = new String[] { "" };
		try {
			InetAddress address = null;
			InetAddress[] addresses = InetAddress.getAllByName(hostname);
			if (addresses.length > 0) {
				result = new String[addresses.length];
			}
			for (int i=0; i < addresses.length; i++) {
				result[i] = addresses[i].getHostAddress();
			}
		} catch (Exception e) {
			// do not return a null array
			result = new String[] { "" };
		}
		return result;
	}

    /**
     * Resolves the local host name first and then that name's address of the requested family, so
     * either step can throw ProviderException.
     */
    public static String localHostAddress(boolean ipv6) throws ProviderException {
        return resolveHostAddress(localHostName(), ipv6);
    }
     

    public static String localIpv4Address() {
        return localHostAddress(false);
    }

	public static Object mapGet(Map map, Object key) {
		return map.get(key);
	}

	public static void mapPut(Map map, Object key, Object value) {
		map.put(key, value);
	}

	public static Object get(Map map, Object key) {
		return mapGet(map, key);
	}

	public static void put(Map map, Object key, Object value) {
		mapPut(map, key, value);
	}

	public static Enumerator keys(Map map) {
		return mapKeys(map);
	}

	// The other names callers use for the map helpers above.

	public static Object getValue(Map map, Object key) {
		return mapGet(map, key);
	}

	public static void putValue(Map map, Object key, Object value) {
		mapPut(map, key, value);
	}

	public static boolean containsKey(Map map, Object key) {
		return mapContainsKey(map, key);
	}

	public static boolean hasKey(Map map, Object key) {
		return mapContainsKey(map, key);
	}

	public static void remove(Map map, Object key) {
		mapRemove(map, key);
	}

	public static int size(Map map) {
		return mapSize(map);
	}

	public static Enumerator keysOf(Map map) {
		return mapKeys(map);
	}

	public static void mapRemove(Map map, Object key) {
		map.remove(key);
	}

	public static boolean mapContainsKey(Map map, Object key) {
		return map.containsKey(key);
	}

	/**
	 * A Hashtable is cloned first, so the enumerator walks a snapshot of its keys and later
	 * changes to the table do not reach it; any other Map is enumerated live.
	 */
	public static Enumerator mapKeys(Map map) {
		Map clone = map;
		if (clone instanceof Hashtable) {
			clone = (Map) ((Hashtable) clone).clone();
		}
		return collectionIterator(clone.keySet());
	}

	public static Enumerator collectionIterator(Collection list) {
		return new IteratorEnumerator(list.iterator());
	}

	public static int mapSize(Map map) {
		return map.size();
	}

	/**
	 * A null socket gives port 0 here and an empty host string in the host helpers, so callers can
	 * report endpoints without null checks.
	 */
	public static int serverSocketPort(ServerSocket serverSocket) {
		if (serverSocket == null) {
			return 0;
		}
		return serverSocket.getLocalPort();
	}

	public static String serverSocketHost(ServerSocket serverSocket) {
		if (serverSocket == null) {
			return "";
		}
		return serverSocket.getInetAddress().getHostAddress();
	}

	public static boolean moveFile(File srcFile, File destFile) {
		return moveFile(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
	}

	/**
	 * Tries a rename first, into destPath when it is a directory (keeping the source name) or onto
	 * destPath otherwise; if that fails it copies in 4096-byte chunks and deletes the source, so
	 * true means the source is gone. Any copy error gives false, and both streams are closed in
	 * finally.
	 */
	public static boolean moveFile(String srcPath, String destPath) {
		boolean result = false;
		File destDirectory = new File(destPath);
		File srcFile = new File(srcPath);
		if (destDirectory.isDirectory()) {
			result = srcFile.renameTo(new File(destDirectory, srcFile.getName()));
		} else {
			result = srcFile.renameTo(destDirectory);
		}
		if (!result) {
			FileInputStream leftReader = null;
			FileOutputStream writer = null;
			try {
				leftReader = new FileInputStream(srcFile);
				writer = new FileOutputStream(destDirectory);
				byte[] buffer = new byte[4096];
				int readCount = 0;
				while ((readCount = leftReader.read(buffer)) != -1) {
					writer.write(buffer, 0, readCount);
				}
				result = srcFile.delete();
			} catch (Exception e) {
				result = false;
			} finally {
				if (leftReader != null) {
					try {
						leftReader.close();
					} catch (IOException e) {
						// ignored
					}
				}
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						// ignored
					}
				}
			}
		}
		return result;
	}

	/**
	 * An empty root returns filePath unchanged, an empty filePath returns root, and a filePath
	 * starting with a slash or backslash is returned as is. Otherwise both are normalized to '/',
	 * joined with exactly one '/', then converted to File.separator: root C:\data with a/b.txt
	 * gives C:\data\a\b.txt on Windows and C:/data/a/b.txt elsewhere.
	 */
	public static String joinPath(String root, String filePath){
        if(root != null && root.length() != 0){
            if(filePath != null && filePath.length() != 0){
                if(filePath.startsWith("\\") || filePath.startsWith("/")){
                    filePath = filePath;
                } else{
                	String root0 = root.replaceAll("\\\\", "/");
                	String filePath0 = filePath.replaceAll("\\\\", "/");
                	String result = root0;
                	if(!result.endsWith("/")) {
                		result = result + "/";
                	}
                	result = result + filePath0;
                	// The separator is escaped because a backslash in a replaceAll replacement
                	// string is itself an escape character, so an unescaped Windows separator
                	// would not be inserted literally.
                	result = result.replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\"));
                    filePath = result;
                }
            } else{
                filePath = root;
            }
        }

        return filePath;
    }
	
    public static String socketHost(Socket socket) {
		if (socket == null) {
			return "";
		}
		return socket.getInetAddress().getHostAddress();
	}
	
    public static int socketPort(Socket socket) {
		if (socket == null) {
			return 0;
		}
		return socket.getPort();
	}
	
    /**
     * Any exception while building or checking the File, such as a null name, is reported as
     * false.
     */
    public static boolean fileExists(String fileName) {
		boolean result = false;
		try {
			File file = new File(fileName);
			result = file.exists();
		} catch (Exception e) {
			result = false;
		}
		return result;
    }

    /**
     * Falls back to the platform default charset when the encoding name is not supported, instead
     * of throwing.
     */
    public static BufferedReader openReader(InputStream stream, String encoding) {
    	InputStreamReader reader = null;
    	try {
			reader = new InputStreamReader(stream, encoding);
		} catch (UnsupportedEncodingException e) {
			reader = new InputStreamReader(stream);
		}
    	return new BufferedReader(reader);
    }
    public static String remoteHostOf(Socket socket) {
        return socketHost(socket);
    }

    public static int remotePortOf(Socket socket) {
        return socketPort(socket);
    }

    public static void waitMonitor(Object lock, int time) {
        waitLock(lock, time);
    }

    public static void notifyMonitor(Object lock) {
        notifyLock(lock);
    }

    public static void notifyWaiters(Object lock) {
        notifyLock(lock);
    }

    public static String resolveHost(String hostname, boolean ipv6) throws ProviderException {
        return resolveHostAddress(hostname, ipv6);
    }

    // Host names never contain a colon; IPv6 literals always do.
    public static boolean isIpv6Literal(String host) {
        return host != null && host.indexOf(':') >= 0;
    }
}
