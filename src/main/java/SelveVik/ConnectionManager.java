/*
 * Accepts TCP connection events through TcpServerBase callbacks and turns each connection's
 * incoming bytes into work for a per-key Digester made by createConnectionState. onConnected
 * records a pending handle and creates the Digester and a worker queue; activateConnection later
 * moves the handle into the active table; onDisconnected drops all three. onDataIn copies each
 * chunk into a pooled buffer, wraps it in a Task and hands it to a WorkerPool, whose WorkerGroups
 * run threads that take tasks from per-connection TaskQueues and feed them to the Digester. It
 * also keeps a registry of databases, grants and principals, and sends replies in a loop that
 * resumes partial writes.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

abstract class ConnectionManager extends TcpServerBase {
	protected boolean running = false;

	protected final CompositeRegistry registry = new CompositeRegistry();

	protected final ConnectionProvider factory;

	protected RemotingLogger logger;

	protected MetricsSink monitor;

	protected DataVisitor listener;

	protected FlagWriter handler;

	private final String name;

	private long idleTimeout = 0L;

	private long writeTimeout = 0L;

	private int workerInterval = 0;

	private java.util.Timer idleTimer;

	private int bufferSize = 0;

	private int maxConnections = 2;

	private int maxThreads = 20;

	private long keepAliveTime = 30000L;

	private int keepAliveInterval = 0;

	private int outBufferSize = 0;

	private String username = "";

	private String databaseFilter = "*";

	private int packetSize = 4032;

	private LoginAttemptLimiter blockList = null;

	private boolean sslAuthenticateClients = false;

	private Object[] lastResult;

	/**
	 * Handles promoted by activateConnection; the idle sweep and getConnectionInfo look here
	 * before the pending table.
	 */
	private final Hashtable<String, AbstractHandle> activeConnections = new Hashtable<>();

	/**
	 * Handles created by onConnected, kept until activateConnection or onDisconnected removes
	 * them.
	 */
	private final Hashtable<String, AbstractHandle> pendingConnections = new Hashtable<>();

	/**
	 * One Digester per connection key; workers look up each task's key here, so removing it on
	 * disconnect makes queued tasks for that key be skipped.
	 */
	private final Hashtable<String, Digester> connectionsByKey = new Hashtable<>();

	private final OwnerRef ownerRef;

	/**
	 * Built on the first onConnected by initWorkers and cleared by shutdown, after which the next
	 * connection builds a new pool.
	 */
	private WorkerPool workerPool;

	/**
	 * Also made by the first initWorkers and kept across shutdown; onDataIn takes a buffer from it
	 * for every chunk.
	 */
	private BufferPool workerSlots;

	private Statistics statistics;

	protected ConnectionManager(String name) {
		this.name = name;
		this.factory = new ConnectionProviderRouter();
		ContextFactory contextFactory = new ContextFactory();
		// Inner worker classes reach this manager's maps and logger through ownerRef.
		this.ownerRef = contextFactory.create(this);
	}

	public void setLogger(RemotingLogger logger) {
		this.logger = logger;
	}

	public RemotingLogger getLogger() {
		return this.logger;
	}

	public void setListener(DataVisitor listener) {
		this.listener = listener;
	}

	public MetricsSink getMonitor() {
		return this.monitor;
	}

	public void setPort(int value) throws Exception {
		super.setLocalPort(value);
	}

	public void setMaxConnections(int count) {
		if (count > 0) {
			this.maxThreads = count;
			super.config("MaxConnections=" + count);
		}
	}

	public void setMaxThreads(int count) {
		if (count > 0) {
			this.maxConnections = count;
		}
	}

	public void setKeepAliveTime(int value) throws CodedException {
		super.config("KeepAliveTime=" + value);
	}

	public void setKeepAliveInterval(int value) throws CodedException {
		super.config("KeepAliveInterval=" + value);
	}

	@Override
	public void setListening(boolean enabled) throws CodedException {
		super.setListening(enabled);
	}

	public void setIdleTimeout(long timeout) throws Exception {
		this.idleTimeout = timeout;
	}

	public void setWriteTimeout(long timeout) throws Exception {
		this.writeTimeout = timeout;
	}

	public void setWorkerInterval(int interval) {
		this.workerInterval = interval;
	}

	/**
	 * Starts or stops the sweep that, every worker interval, times out the clients idle longer
	 * than the idle timeout (error 700, as a socket timeout).
	 */
	public void setTimerEnabled(boolean enabled) {
		// Any running sweep is cancelled first, so calling this again replaces the timer rather
		// than adding one, and false just stops it.
		if (this.idleTimer != null) {
			this.idleTimer.cancel();
			this.idleTimer = null;
		}
		// Both the idle timeout and the interval must be positive, so set them before enabling;
		// otherwise no timer runs.
		if (!enabled || this.idleTimeout <= 0 || this.workerInterval <= 0)
			return;
		// A daemon timer, so it does not keep the JVM alive. With an interval of 1000 and an idle
		// timeout of 30000, each key is checked every second and times out once more than 30
		// seconds pass since its timestamp.
		this.idleTimer = new java.util.Timer("IdleSweep[" + this.name + "]", true);
		this.idleTimer.schedule(new java.util.TimerTask() {
			@Override
			public void run() {
				timeOutIdle();
			}
		}, this.workerInterval, this.workerInterval);
	}

	private void timeOutIdle() {
		long now = System.currentTimeMillis();
		// Each key is looked up in both tables, so pending connections time out as well as active
		// ones; keys with no handle are skipped.
		for (String key : getConnections()) {
			// A handle's timestamp is set on connect and refreshed by each command.
			AbstractHandle handle = this.activeConnections.get(key);
			if (handle == null)
				handle = this.pendingConnections.get(key);
			if (handle != null && now - handle.getTimestamp() > this.idleTimeout)
				onError(key, 700, "Timeout");
		}
	}

	public void setBufferSize(int size) {
		this.bufferSize = size;
	}

	public void setKeepAliveIntervalValue(int interval) {
		this.keepAliveInterval = interval;
	}

	public void setOutBufferValue(int size) {
		this.outBufferSize = size;
	}

	@Override
	public void onResult(int code, String first, String second, String third) {
		// Only the most recent result is kept; each call replaces the previous array.
		this.lastResult = new Object[] { Integer.valueOf(code), first, second, third };
	}

	public Object[] getLastResult() {
		return this.lastResult;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDatabaseFilter() {
		return this.databaseFilter;
	}

	public void setDatabaseFilter(String filter) {
		// Commas become semicolons, so "a,b" is stored as "a;b".
		this.databaseFilter = StringUtil.replace(filter, ",", ";");
	}

	/** Whether TLS clients must present a certificate (the SSLAuthenticateClients option). */
	public void setSslAuthenticateClients(boolean required) {
		this.sslAuthenticateClients = required;
	}

	public boolean isSslAuthenticateClients() {
		return this.sslAuthenticateClients;
	}

	public int getPacketSize() {
		return this.packetSize;
	}

	public void setPacketSize(int size) {
		this.packetSize = size;
	}

	public String getName() {
		return this.name;
	}

	public int getBufferLength() {
		// Counts the keys getConnections returns, not either handle table.
		return (getConnections()).length;
	}

	public int getActiveConnectionCount() {
		return this.activeConnections.size();
	}

	public boolean isConnectionAllowed(String key) {
		boolean allowed;
		// Both checks run under the manager's monitor so they see one consistent state; sendBytes
		// polls this before each write and after each failure.
		synchronized (this) {
			allowed = (containsConnection(key) && isConnected(key));
		}
		return allowed;
	}

	public void send(String key, KeyBundleFactory bundle) {
		this.factory.send(key, bundle);
	}

	protected void setOutBufferSize(int size) {
		// Non-positive sizes are ignored and never reach the server configuration.
		if (size > 0)
			super.config("OutBufferSize=" + size);
	}

	private void initWorkers() {
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		// Average connections per processor, rounded and at least 1: with maxConnections 2 and 8
		// processors, 2/8 rounds to 0 and becomes 1.
		int max = Math.max(1, (int) Math.round((double) this.ownerRef.manager.maxConnections / availableProcessors));
		// Equal limits give maxThreads groups of one thread; otherwise one group per processor
		// with max threads each. A pool with one thread per group gives each connection a group of
		// its own (see WorkerPool.groupFor).
		if (this.ownerRef.manager.maxConnections == this.ownerRef.manager.maxThreads) {
			this.workerPool = new WorkerPool(this.ownerRef, this.ownerRef.manager.maxThreads, 1);
		} else {
			this.workerPool = new WorkerPool(this.ownerRef, availableProcessors, max);
		}
		// Sized from the input buffer size, its double and its quadruple, and kept once made.
		if (this.workerSlots == null)
			this.workerSlots = new BufferPool(getInBufferSize(), getInBufferSize() * 2, getInBufferSize() * 4);
	}

	protected void setBlockingEnabled(boolean enabled) {
		// Disabling drops the limiter along with every attempt it recorded.
		this.blockList = enabled ? new LoginAttemptLimiter() : null;
	}

	public void reportBlockedIp(String ip) {
		if (this.blockList != null)
			if (this.blockList.recordAttempt(ip)) {
				this.logger.log(1, "", MessageCatalog.formatMessage(
						"Connections from IP address '{0}' will be temporarily blocked due to the number of failed login attempts.",
						new Object[] { ip }));
			}
	}

	@Override
	public void onFlags(String key, int offset, boolean[] flags) {
		if (this.handler != null)
			this.handler.writeIndexed(key, offset, flags);
		if (this.listener != null)
			this.listener.putBooleans(key, offset, flags);
	}

	@Override
	public void onConnected(String key, int offset, String value) {
		if (this.monitor != null)
			this.monitor.putInt(this.name, getBufferLength());
		if (this.listener != null)
			this.listener.putString(key, offset, value);
		// The handle's timestamp starts the idle clock for this key.
		PendingConnectionHandle node = new PendingConnectionHandle(key, this);
		node.setTimestamp(System.currentTimeMillis());
		this.pendingConnections.put(key, node);
		// The Digester must exist before data for the key arrives, since workers drop tasks whose
		// key has none.
		this.connectionsByKey.put(key, createConnectionState(key));
		// Workers are built on the first connection, and onDataIn uses workerSlots and workerPool
		// without a null check, so it relies on this having run.
		if (this.workerPool == null)
			initWorkers();
		this.workerPool.addConnection(key);
	}

	@Override
	public void onDisconnected(String key, int offset, String value) {
		if (this.listener != null)
			this.listener.putStringOptional(key, offset, value);
		// Removing the key from the Digester map makes workers drop any tasks still queued for it.
		if (this.activeConnections.containsKey(key))
			this.activeConnections.remove(key);
		if (this.pendingConnections.containsKey(key))
			this.pendingConnections.remove(key);
		if (this.connectionsByKey.containsKey(key))
			this.connectionsByKey.remove(key);
		if (this.monitor != null)
			this.monitor.setInt(this.name, getBufferLength());
		// Frees the key's queue, or in one-thread-per-group mode its whole group.
		if (this.workerPool != null)
			this.workerPool.removeConnection(key);
	}

	@Override
	public void onError(String key, int offset, String value) {
		if (this.listener != null)
			this.listener.putStringAlt(key, offset, value);
		// Only error 700 on a known and still allowed key disconnects; other codes are just passed
		// to the listener.
		if (offset == 700 && (this.pendingConnections.containsKey(key) || this.activeConnections.containsKey(key)) && isConnectionAllowed(key))
			disconnect(key);
	}

	@Override
	public void onDataIn(String key, byte[] data, boolean flag) {
		ByteBufferWriter buffer = null;
		Task task;
		try {
			// The data is copied into a pooled buffer before queueing, so the Task holds its own
			// bytes. If taking or filling the buffer fails, the listener gets the message and the
			// chunk is dropped.
			buffer = this.workerSlots.get(data.length);
			buffer.append(data, 0, data.length);
			task = new Task();
			task.key = key;
			task.data = buffer;
			task.enqueuedAt = System.currentTimeMillis();
		} catch (Exception e1) {
			if (this.listener != null)
				this.listener.putStringAlt(key, 0, StringUtil.getMessage(e1));
			return;
		}
		this.workerPool.dispatch(task);
	}

	@Override
	public void onReset(String key) {
		// Valid only between onConnected and onDisconnected; outside that span no Digester exists
		// for the key.
		Digester decoder = this.connectionsByKey.get(key);
		decoder.reset();
	}

	public void activateConnection(String key, AbstractHandle handle) {
		// The idle sweep and getConnectionInfo find the handle in either table, so it moves rather
		// than being copied.
		if (this.pendingConnections.containsKey(key))
			this.pendingConnections.remove(key);
		this.activeConnections.put(key, handle);
		if (this.monitor != null)
			this.monitor.addInt(this.name, getActiveConnectionCount());
	}

	/**
	 * Get the information of the current connection.
	 * @param key [in] Key.
	 * @return Connection information.
	 */
	public ConnectionDetails getConnectionInfo(String key) {
		// Parsing parameter.
		if (key == null || key.length() == 0) {
			return null;
		}

		if (!containsConnection(key)) {
			return null;
		}

		// Get the handle and return Connection information.
		AbstractHandle handle = findActiveConnection(key);
		// Only active handles supply a description; a pending connection still gets host and port
		// with an empty description.
		if (handle != null) {
			return new ConnectionDetails(getRemoteHost(key), getRemotePort(key), handle.getDescription());
		}
		return new ConnectionDetails(getRemoteHost(key), getRemotePort(key), "");
	}

	/**
	 * Find active connection.
	 * @param key [in] Key.
	 * @return Connection handle.
	 */
	public AbstractHandle findActiveConnection(String key) {
		return this.activeConnections.get(key);
	}

	/**
	 * Find pending connection.
	 * @param key [in] Key.
	 * @return Connection handle.
	 */
	public AbstractHandle findPendingConnection(String key) {
		return this.pendingConnections.get(key);
	}

	/**
	 * Find database.
	 * @param name [in] Name.
	 * @return Database.
	 */
	public Endpoint findDatabase(String name) {
		return this.registry.getDatabase(name);
	}

	/**
	 * Grant privilege.
	 * @param database [in] Database.
	 * @param account [in] Account.
	 * @param privilege [in] Privilege.
	 * @exception Exception
	 */
	public void grantPrivilege(String database, String account, Privilege privilege)
			throws Exception {
		// A null database makes the grant server-wide through the two-argument registry call.
		if (null == database) {
			this.registry.grant(account, privilege);
			return;
		}

		this.registry.grant(database, account, privilege);
	}

	/**
	 * Grant privilege.
	 * @param database [in] Database.
	 * @param account [in] Account.
	 * @param privilege [in] Privilege.
	 * @exception Exception
	 */
	public void grantPrivilege(String database, String account, int privilege)
			throws Exception {
		// Same routing as the Privilege overload: null means server-wide.
		if (null == database) {
			this.registry.grant(account, privilege);
			return;
		}

		this.registry.grant(database, account, privilege);
	}

	/**
	 * Create database.
	 * @param name [in] Name.
	 * @param account [in] Account.
	 * @param password [in] Password.
	 * @exception Exception
	 */
	public void createDatabase(String name, String account, String password)
			throws Exception {
		// Empty and duplicate names are rejected before any driver is opened.
		if (name == null || name.length() == 0) {
			throw new CodedException(MessageCatalog.formatMessage(
					"The database name cannot be empty."));
		}

		Endpoint database = findDatabase(name);
		if (database != null) {
			throw new CodedException(MessageCatalog.formatMessage(
					"The database '{0}' already exists.", new Object[] { name }));
		}

		UserAccount profile = new UserAccount(name, password, account);

		// The manager's own name picks the database type; a name other than TDS, MySQL or PgSQL
		// leaves it unset.
		if (getName().equals("TDS")) {
			profile.setType(DatabaseType.TDS);
		} else if (getName().equals("MySQL")){
			profile.setType(DatabaseType.MySQL);
		} else if (getName().equals("PgSQL")) {
			profile.setType(DatabaseType.PgSQL);
		}

		AbstractDatabaseDriver driver = this.factory.open(profile);
		// The database is registered only when the factory returned a driver.
		if (driver != null) {
			profile.setDriver(driver);
			this.registry.addDatabase(profile);
		}

		// The INFORMATION_SCHEMA driver is told about the new database only when it implements
		// DatabaseRegistrationListener and a driver was opened.
		AbstractDatabaseDriver schemaDriver = this.factory.open(this.registry.getDatabase("INFORMATION_SCHEMA"));
		if (schemaDriver instanceof DatabaseRegistrationListener && driver != null)
			((DatabaseRegistrationListener) schemaDriver).onEvent(name, driver);
	}

	/**
	 * Create server role.
	 * @param account [in] Account.
	 * @param password [in] Password.
	 * @exception Exception
	 */
	public void createServerRole(String account, String password) throws Exception {
		PasswordHasher encryptor = new PasswordHasher(null);
		// Only the result of transform is stored, not the given password.
		String encrypted = encryptor.transform(password);

		Option principal;
		// An account named admin in any letter case gets an AdminPrincipal.
		if (StringUtil.equalsIgnoreCase("admin", account)) {
			principal = new AdminPrincipal(encrypted);

		} else {
			principal = new AccountPrivileges(account, encrypted);
		}

		this.registry.addPrincipal(principal);
	}

	@Override
	public void shutdown() {
		this.pendingConnections.clear();
		this.activeConnections.clear();
		try {
			// A failure closing the factory is logged and shutdown carries on.
			this.factory.close();
		} catch (Exception e1) {
			this.logger.log(0, null, StringUtil.getMessage(e1));
		} 

		// The idle timer is stopped and worker threads told to stop; dropping the pool makes a
		// later connection rebuild it.
		setTimerEnabled(false);
		if (this.workerPool != null) {
			this.workerPool.stopAll();
			this.workerPool = null;
		} 
		super.shutdown();
		this.running = false;
	}

	@Override
	public void sendBytes(String key, byte[] data, int offset, int length) {
		// i counts bytes already accepted in this call; each write resumes at offset + i with
		// length - i left.
		int i = 0;
		while (isConnectionAllowed(key)) {
			attempt: {
				try {
					super.sendBytes(key, data, offset + i, length - i);
				} catch (ErrorCodeException e1) {
					if (!isConnectionAllowed(key)) {
						this.logger.log(1, key,
								LocalizedMessages.format("Invalid connection. The current connection could be disconnected or not be available.{0},{1}",
										new Object[] { e1.getErrorCode() + "", e1.getMessage() }));
						return;
					}
					// Code 135 is handled as a partial write: the bytes sent so far are added,
					// doEvents is polled until isReadyToSend, and break attempt skips the success
					// bookkeeping to retry the rest. Example: length 1000 with 400 sent before 135
					// leaves i = 400, and the next write sends 600 bytes from offset + 400.
					if (e1.getErrorCode() == 135) {
						i += getBytesSent(key);
						// Wait until the connection is ready to take the rest.
						do {
							if (!isConnectionAllowed(key)) {
								this.logger.log(1, key,
										LocalizedMessages.format("Invalid connection. The current connection could be disconnected or not be available.{0},{1}",
												new Object[] { e1.getErrorCode() + "", e1.getMessage() }));

								return;
							}
							if (isReadyToSend(key))
								break attempt;
							doEvents();
						} while (true);
					}
					// Code 1117 ends the send with a log line; any other coded error is rethrown
					// to the caller.
					if (e1.getErrorCode() == 1117) {
						this.logger.log(1, key,
								LocalizedMessages.format("Invalid connection. The current connection could be disconnected or not be available.{0},{1}",
										new Object[] { e1.getErrorCode() + "", e1.getMessage() }));
						return;
					}
					throw e1;
				} catch (Exception e1) {
					// Other failures are logged and dropped once the connection is gone, otherwise
					// rethrown wrapped in a RuntimeException.
					if (!isConnectionAllowed(key)) {
						this.logger.log(1, key,
								LocalizedMessages.format("Invalid connection. The current connection could be disconnected or not be available.{0},{1}",
										new Object[] { Integer.valueOf(0), e1.getMessage() }));
						return;
					}
					throw new RuntimeException(e1);
				}
				i += getBytesSent(key);
				if (this.statistics != null)
					this.statistics.record(i, key);
			}
			// The outer loop also ends, without an error, as soon as isConnectionAllowed turns
			// false.
			if (length - i <= 0)
				break;
		}
	}

	public void notifyData(String key, byte[] data, int offset, int length) {
		if (this.listener != null)
			this.listener.putBytes(key, data, offset, length);
	}

	@Override
	public void onLog(String key, String value) {
		if (this.listener != null)
			this.listener.putText(key, value);
	}

	/**
	 * A statement that creates, alters or drops databases or users, or grants, ran on a
	 * connection: the listener gets it as a log line, with the database it ran in.
	 */
	public void onCommand(String key, String database, ParsedStatement statement) {
		// Example: database sales with SQL s logs "sales: s"; a null database logs the SQL alone.
		onLog(key, database != null ? database + ": " + statement.getSql() : statement.getSql());
	}

	public void onCommandDone(String key) {
		onLog(key, MessageCatalog.formatMessage("The command is done."));
	}

	protected abstract Digester createConnectionState(String key);

	/**
	 * Loops until stop sets stopped: takes the next ready queue from its group, runs one task from
	 * it, then releases the queue so any thread of the group can take its next task.
	 */
	class WorkerThread implements Runnable {
		public Thread thread;

		public long startTime;

		public WorkerGroup group;

		public boolean stopped;

		final OwnerRef owner;

		public WorkerThread(WorkerGroup group, OwnerRef owner) {
			this.startTime = System.currentTimeMillis();
			this.group = group;
			this.owner = owner;
		}

		public void run() {
			while (!this.stopped) {
				TaskQueue queue = this.group.nextQueue();
				// With no ready queue the thread calls await and tries again; stopped is checked
				// on each pass.
				if (queue == null) {
					this.group.await();
					continue;
				}
				try {
					Task task = queue.poll();
					process(task);
				} finally {
					// release runs even if processing throws, so the queue never stays marked
					// busy.
					queue.release();
				}
			}
		}

		public void stop() {
			this.stopped = true;
		}

		private void process(ConnectionManager.Task task) {
			// No Digester means the key disconnected after the task was queued, so the task is
			// dropped.
			Digester decoder = this.owner.manager.connectionsByKey.get(task.key);
			if (null == decoder)
				return;
			long startedAt = System.currentTimeMillis();
			try {
				decoder.update(task.data.getData(), 0, task.data.getPosition());
			} catch (Throwable error) {
				if (this.owner.manager.logger != null)
					this.owner.manager.logger.log(0, task.key, DatedFileLogger.getStackTraceText(error));
				return;
			} finally {
				if (this.owner.manager.logger != null)
					this.owner.manager.logger.log(2, task.key,
							LocalizedMessages.format("Schedule incoming packet,ts={0}(ms),wait={1}(ms),cost={2}(ms),n={3}.",
									new Object[] { task.enqueuedAt + "", startedAt - task.enqueuedAt + "",
											System.currentTimeMillis() - startedAt + "", this.thread.getName() }));
			}
			return;
		}
	}

	/**
	 * A one-thread group holds at most one queue in singleQueue; a larger group keeps one queue
	 * per key and serves them round-robin, marking each busy while a thread runs it, so one key's
	 * tasks run one at a time in arrival order.
	 */
	class WorkerGroup {
		private WorkerThread[] threads;

		private Hashtable<String, TaskQueue> queuesByKey = new Hashtable<>();

		private List<TaskQueue> queues = new ArrayList<>();

		private Object lock = new Object();

		private int lastIndex = -1;

		public TaskQueue singleQueue = null;

		public final int id;

		public WorkerGroup(int groupId, OwnerRef owner, int threadCount) {
			this.id = groupId;
			this.threads = new WorkerThread[threadCount];
			for (int i = 0; i < threadCount; i++) {
				this.threads[i] = new WorkerThread(this, owner);
				this.threads[i].thread = new Thread(this.threads[i]);
				this.threads[i].thread.setName("WorkerThread[" + groupId + "][" + i + "]");
				this.threads[i].thread.start();
			}
		}

		public void addQueue(String key) {
			synchronized (this.lock) {
				TaskQueue queue = new TaskQueue();
				if (this.threads.length == 1) {
					// A second addQueue on a one-thread group replaces the existing queue.
					this.singleQueue = queue;
				} else {
					this.queuesByKey.put(key, queue);
					this.queues.add(queue);
				}
			}
		}

		public void removeQueue(String key) {
			synchronized (this.lock) {
				if (this.threads.length == 1) {
					this.singleQueue = null;
				} else {
					TaskQueue queue = this.queuesByKey.remove(key);
					this.queues.remove(queue);
				}
			}
		}

		public void enqueue(ConnectionManager.Task task) {
			synchronized (this.lock) {
				TaskQueue queue = null;
				if (this.singleQueue != null) {
					queue = this.singleQueue;
				} else {
					// Requires addQueue for this key beforehand, since the queue is looked up
					// rather than created here.
					queue = this.queuesByKey.get(task.key);
				}
				queue.add(task);
				StringUtil.notifyAll(this.lock);
			}
		}

		public void await() {
			synchronized (this.lock) {
				StringUtil.waitFor(this.lock, 100);
			}
		}

		public void stopThreads() {
			synchronized (this.lock) {
				for (ConnectionManager.WorkerThread t : this.threads)
					t.stop();
			}
		}

		public TaskQueue nextQueue() {
			synchronized (this.lock) {
				// The single queue is returned without acquire, as only one thread serves it.
				if (this.singleQueue != null && this.singleQueue.isReady())
					return this.singleQueue;
				TaskQueue queue = pickNextQueue();
				return queue;
			}
		}

		private TaskQueue pickNextQueue() {
			synchronized (this.lock) {
				if (this.queues.size() == 0) {
					this.lastIndex = -1;
					return null;
				}
				// Scans every queue once, starting just after the last pick: with three queues and
				// lastIndex 1 it tries 2, 0, then 1. The chosen queue is marked busy before it is
				// returned.
				int index = this.lastIndex;
				int size = this.queues.size();
				for (int i = 0; i < size; i++) {
					index = (index + 1) % this.queues.size();
					TaskQueue queue = this.queues.get(index);
					if (queue.isReady()) {
						this.lastIndex = index;
						queue.acquire();
						return queue;
					}
				}
				return null;
			}
		}
	}

	/**
	 * With one thread per group, each connection claims a group of its own, recorded in
	 * groupsByKey; otherwise keys are spread over the groups by hash and share them.
	 */
	class WorkerPool {
		private WorkerGroup[] groups;

		private Hashtable<String, WorkerGroup> groupsByKey;

		private int lastGroup = -1;

		private OwnerRef owner;

		public WorkerPool(OwnerRef owner, int groupCount, int threadsPerGroup) {
			if (threadsPerGroup == 1)
				this.groupsByKey = new Hashtable<>();
			this.owner = owner;
			this.groups = new WorkerGroup[groupCount];
			for (int i = 0; i < groupCount; i++)
				this.groups[i] = new WorkerGroup(i, owner, threadsPerGroup);
		}

		public void addConnection(String key) {
			groupFor(key).addQueue(key);
		}

		public void removeConnection(String key) {
			groupFor(key).removeQueue(key);
			if (this.groupsByKey != null) {
				WorkerGroup group = this.groupsByKey.remove(key);
				// Extra groups made on overflow carry id -1 and are stopped once their key leaves.
				if (group.id == -1)
					group.stopThreads();
			}
		}

		public void dispatch(ConnectionManager.Task task) {
			groupFor(task.key).enqueue(task);
		}

		private ConnectionManager.WorkerGroup groupFor(String key) {
			if (this.groupsByKey != null) {
				if (this.groupsByKey.containsKey(key))
					return this.groupsByKey.get(key);
				// Scans all groups from just after the last pick and keeps a free one, meaning one
				// with no singleQueue yet; when none is free, a new one-thread group with id -1 is
				// made so the key is still served, and a log line asks for larger limits.
				int index = this.lastGroup;
				int length = this.groups.length;
				ConnectionManager.WorkerGroup free = null;
				for (int i = 0; i < length; i++) {
					index = (index + 1) % length;
					ConnectionManager.WorkerGroup candidate = this.groups[index];
					if (candidate.singleQueue == null) {
						free = candidate;
						this.lastGroup = index;
					}
				}
				if (free == null) {
					if (this.owner.manager.logger != null)
						this.owner.manager.logger.log(0, key,
								"Insufficient WorkerGroup. Please set a larger number for MaxThreads and MaxConnections.");
					free = new ConnectionManager.WorkerGroup(-1, this.owner, 1);
				}
				this.groupsByKey.put(key, free);
				return free;
			}
			int groupIndex = indexFor(key);
			return this.groups[groupIndex];
		}

		private int indexFor(String key) {
			// The remainder lies strictly between -length and length, so Math.abs cannot overflow:
			// hash -7 with 4 groups gives -3, hence index 3.
			return Math.abs(key.hashCode() % this.groups.length);
		}

		public void stopAll() {
			// Only sets stop flags; each thread exits when it next checks, after any task it is
			// running.
			for (int i = 0; i < this.groups.length; i++)
				this.groups[i].stopThreads();
			if (this.groupsByKey != null) {
				synchronized (this.groupsByKey) {
					for (ConnectionManager.WorkerGroup group : this.groupsByKey.values())
						if (group.id == -1)
							group.stopThreads();
				}
			}
		}
	}

	/**
	 * acquire sets busy when a thread takes the queue and release clears it, so isReady hides a
	 * queue that is being worked on even while it holds tasks.
	 */
	class TaskQueue {
		private LinkedList<ConnectionManager.Task> tasks = new LinkedList<>();

		private boolean busy = false;

		private Object guard = new Object();

		public ConnectionManager.Task poll() {
			synchronized (this.guard) {
				return this.tasks.poll();
			}
		}

		public void add(ConnectionManager.Task task) {
			synchronized (this.guard) {
				this.tasks.add(task);
			}
		}

		public boolean isReady() {
			synchronized (this.guard) {
				return (!this.busy && this.tasks.size() > 0);
			}
		}

		public void acquire() {
			synchronized (this.guard) {
				this.busy = true;
			}
		}

		public void release() {
			synchronized (this.guard) {
				this.busy = false;
			}
		}
	}

	class Statistics {
		HashMap counts;

		/**
		 * Adds count to both the counter and the byte total for the key, creating a counter
		 * stamped with the current time the first time the key appears.
		 */
		public void record(int count, String key) {
			ConnectionManager.Statistics.Counter counter;
			if (this.counts.containsKey(key)) {
				counter = (ConnectionManager.Statistics.Counter)this.counts.get(key);
			} else {
				counter = new Counter();
				counter.createdAt = System.currentTimeMillis();
				this.counts.put(key, counter);
			}
			counter.count += count;
			counter.bytes += count;
		}

		class Counter {
			public int count;

			public long bytes;

			public long createdAt;
		}
	}

	class OwnerRef {
		final ConnectionManager manager;

		public OwnerRef(ConnectionManager manager) {
			this.manager = manager;
		}
	}

	class Task {
		public ByteBufferWriter data;

		public String key;

		/**
		 * Set when the chunk is queued; the worker's log reports the gap to the start of
		 * processing as wait.
		 */
		public long enqueuedAt;
	}

	class ContextFactory {
		public ConnectionManager.OwnerRef create(ConnectionManager manager) {
			return new ConnectionManager.OwnerRef(manager);
		}
	}
}
