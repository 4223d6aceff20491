package SelveVik;

/**
 * The reply to a command that gets none (COM_STMT_CLOSE, COM_STMT_SEND_LONG_DATA): sends nothing
 * and has no result count.
 */
final class NullStream implements Deadline {

    @Override
    public void checkDeadline() throws RuntimeException {
    }

    @Override
    public long remainingMillis() {
        // -1: no result count, so no success line is logged.
        return -1;
    }
}
