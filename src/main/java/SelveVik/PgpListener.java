package SelveVik;

/**
 * Listener interface without members of its own.
 */
public interface PgpListener extends StatementLogger {
}
