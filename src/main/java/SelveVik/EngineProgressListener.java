package SelveVik;

/**
 * What the EC crypto component (Engine) reports to its facade: log lines and progress. The
 * first commit called it ProgressListener, a name the tree gives another interface.
 */
public interface EngineProgressListener {
    void onLog(int level, String message);

    void onProgress(long bytesDone, int percent);
}
