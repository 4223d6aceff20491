package SelveVik;

import java.util.UUID;

/**
 * Identifies a running task with a random UUID, plus the database and user taken from the routine
 * when it is created.
 */
public class TaskDescriptor {
    public final String id;
    private final Object source;
    public final DateTime options;
    public boolean running;
    public long startTime;
    public final String database;
    public final String user;

    public TaskDescriptor(final BaseStatement routine,
            final DateTime options) {
        this(routine, routine.getConnBaseLogger().getConnectionId(), routine.getConnBaseLogger().getUserId(),
                newUuid(), options, false, 0L);
    }

    private TaskDescriptor(final Object source, final String database,
            final String user, final String id,
            final DateTime options, final boolean running,
            final long startTime) {
        this.source = source;
        this.id = id;
        this.options = options;
        this.running = running;
        this.startTime = startTime;
        this.database = database;
        this.user = user;
    }

    public Object getSource() {
        return this.source;
    }

    /**
     * Shallow copy that keeps the same id, source and options references.
     */
    public TaskDescriptor copy() {
        return new TaskDescriptor(this.source, this.database, this.user,
                this.id, this.options, this.running, this.startTime);
    }

    private static String newUuid() {
        return UUID.randomUUID().toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
