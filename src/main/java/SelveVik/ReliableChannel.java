/*
 * Contract for a channel that sends and receives element lists, configured with timeout, retry and
 * byte-limit values plus a peer and a listener. Each default method forwards a cursor-facing name
 * to one channel method.
 */
package SelveVik;

import java.util.List;

public interface ReliableChannel {
	void configure(int keepAliveTimeout, int responseTimeout, int maxRetries, int maxBytes);

	RowCollection getBatchRows();

	void sendPacket(SessionApi element, int mode, ColumnDescriptor[] srcPort) throws Exception;

	void setBlocking(boolean isClient) throws Exception;

	void setPeer(ReliableChannel peerInstance);

	boolean tryFlush(boolean isClient) throws Exception;

	List<ElementList> sendAll(List<ElementList> elementList) throws Exception;

	List<ElementList> receiveAll() throws Exception;

	int getWindowSize();

	ResultColumnInfo[] getKeys();

	boolean tryReceive(boolean isClient) throws Exception;

	boolean isClosed();

	boolean isConnected();

	void setListener(RowCursorListener listener);

	ElementList prepareSend(ElementList element) throws Exception;

	void setConfig(TableSource config) throws Exception;

	JoinType getJoinType();

	void send(SessionApi element) throws Exception;

	// the names the result cursor reads the channel by
	default boolean fetchNext(boolean first) throws Exception { return tryFlush(first); }

	/**
	 * Passes its flag to setBlocking unchanged.
	 */
	default void close(boolean all) throws Exception { setBlocking(all); }

	/**
	 * The ResultColumnInfo array is returned as ColumnDescriptor[] through array covariance, so
	 * storing any other descriptor type into it throws ArrayStoreException.
	 */
	default ColumnDescriptor[] getColumns() { return getKeys(); }

	default int getColumnCount() { return getWindowSize(); }
}
