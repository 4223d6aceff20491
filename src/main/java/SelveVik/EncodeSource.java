package SelveVik;

/**
 * What an EOF packet reports about the answer it ends: the warning count and the server status
 * flags (MySQL protocol).
 */
interface EncodeSource {
    int getWarnings();

    int getStatus();
}
