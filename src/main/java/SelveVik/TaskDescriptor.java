package SelveVik;

import java.util.UUID;

/**
 * Identifies a running task with a random UUID, plus the connection id and user taken from the routine
 * when it is created.
 */
public class TaskDescriptor {
    public final String id;
    private final Object source;
    public final DateTime startTime;
    public boolean running;
    public long affectedRows;
    public final String connectionId;
    public final String user;

    public TaskDescriptor(final BaseStatement routine,
            final DateTime startTime) {
        this(routine, routine.getConnBaseLogger().getConnectionId(), routine.getConnBaseLogger().getUserId(),
                newUuid(), startTime, false, 0L);
    }

    private TaskDescriptor(final Object source, final String connectionId,
            final String user, final String id,
            final DateTime startTime, final boolean running,
            final long affectedRows) {
        this.source = source;
        this.id = id;
        this.startTime = startTime;
        this.running = running;
        this.affectedRows = affectedRows;
        this.connectionId = connectionId;
        this.user = user;
    }

    public Object getSource() {
        return this.source;
    }

    /**
     * Shallow copy that keeps the same id, source and startTime references.
     */
    public TaskDescriptor copy() {
        return new TaskDescriptor(this.source, this.connectionId, this.user,
                this.id, this.startTime, this.running, this.affectedRows);
    }

    private static String newUuid() {
        return UUID.randomUUID().toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
