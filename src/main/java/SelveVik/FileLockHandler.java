/*
 * Reads and writes an encrypted value at one fixed path, and writeInt polls every 50 ms until
 * SystemUtil.acquireLock returns a non-empty handle for that path. The modification time of the
 * ".lock" file drives the wait. A lock file older than the timeout is deleted before polling, a
 * lock file touched after the current window began restarts the window, and a window that runs out
 * deletes the lock file and starts a new one. removeValue deletes that lock file. Every method
 * ignores its table name and acts on the path given to the constructor.
 */
package SelveVik;

import java.io.File;

/**
 * Stores an encrypted value in a file and guards access with a companion ".lock" file.
 */
class FileLockHandler implements StorageAccess
{
    /**
     * Static, so every instance waits on this one monitor between lock attempts.
     */
    private static final Object LOCK_MONITOR = new Object();
    private String path = "";
    
    FileLockHandler(String filePath)
    {
        path = filePath;
    }

    /**
     * The lock file is the data path plus ".lock"; for example, "data/store.bin" gives
     * "data/store.bin.lock".
     */
    private String lockPath()
    {
        return path + ".lock";
    }

    /**
     * Creates only the last directory level, through mkdir. A path with no parent returns at once.
     */
    private void ensureParentDirectory()
    {
        File file = new File(path);
        String pathName = file.getParent();
        if (SystemUtil.isEmpty(pathName))
            return;

        File dir = new File(pathName);
        if (!SystemUtil.fileExists(dir))
            dir.mkdir();
    }

    /**
     * Returns true for any table name without looking at the file.
     */
    @Override
    public boolean exists(String tableName) throws Exception
    {
        return true;
    }

    @Override
    public String readValue(String tableName) throws Exception
    {
        String payload = null;
        // When SystemUtil.exists reports no file, null is returned and nothing is read.
        if (SystemUtil.exists(path))
            payload = ProtectedFileIO.readEncrypted(EncryptionSettings.DEFAULT, path, 2);
        
        return payload;
    }

    @Override
    public void writeInt(String tableName, int timeout) throws Exception
    {
        ensureParentDirectory();
        String lockPath = lockPath();    
        // The first attempt comes before any waiting. An empty handle means the lock was not
        // obtained, and the polling loop starts.
        String handle = SystemUtil.acquireLock((String)null, path);
        long startTime = System.currentTimeMillis();
        long deadline = System.currentTimeMillis() + timeout;
        // A lock file untouched for a whole timeout counts as abandoned. With timeout 5000 and a
        // start of 100000, a lock file last modified before 95000 is deleted.
        if (SystemUtil.getLastModified(lockPath) < startTime - timeout)
            SystemUtil.deleteIfExists(lockPath);
        while (handle.equals(""))
        {
            // Waits up to 50 ms on the shared monitor before each check.
            SystemUtil.waitFor(LOCK_MONITOR, 50, true);
            
            long now = System.currentTimeMillis();
            if (SystemUtil.getLastModified(lockPath) > startTime) //delay update lock file to extend trial time
            {
                startTime = now;
                deadline = System.currentTimeMillis() + timeout;
            }
            else if (now > deadline)
            {
                // When nobody touched the lock file for the whole window, the file is removed and
                // a fresh window starts. Acquisition is retried on a later pass.
                SystemUtil.deleteIfExists(lockPath);
                startTime = now;
                deadline = System.currentTimeMillis() + timeout;
            }
            else
                handle = SystemUtil.acquireLock((String)null, path);
        }        
    }

    @Override
    public void writeValue(String buffer, String textData) throws Exception
    {
        // The buffer argument is not used. The parent directory must exist before the encrypted
        // text is written to the path.
        ensureParentDirectory();
        ProtectedFileIO.writeEncrypted(EncryptionSettings.DEFAULT, textData, path, 2, false);
    }

    @Override
    public void removeValue(String tableName) throws Exception
    {
        // Deletes only the companion lock file, never the data file.
        SystemUtil.deleteIfExists(lockPath());
    }
}
