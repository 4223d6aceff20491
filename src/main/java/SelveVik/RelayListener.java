/*
 * Callback interface that relays user session activity: connect and disconnect, commands and
 * replies, file transfers, listings, uploads, downloads, renames, moves, stores and deletes, plus
 * status, log, blob, data and auth notifications. Implementations receive each call with the raw
 * values.
 */
package SelveVik;

public interface RelayListener {
    public void relayReply(String user, String group, String cmd, String extra[]);
    public void relayConnect(String user);
    public void relayCommand(String scheme, int status, boolean[] isPart);
    public void relayTransfer(String user, String targetPath, String filename, boolean recursive, int[] deletePerms, String[] grants);
    /**
     * relayTransferStatus, relayListingStatus and relayDeleteStatus share one shape: user, target
     * path, a recursive flag, an int array and a String array.
     */
    public void relayTransferStatus(String user, String targetPath, boolean recursive, int[] status, String[] error);
    public void relayListing(String user, String targetPath, String filename, boolean recursion, String[] workDir, String[] waitFor, int[] perms, String[] grants);
    public void relayListingStatus(String user, String targetPath, boolean recursive, int[] status, String[] error);
    public void relayDisconnect(String user);
    public void relayMessage(String user, String targetPath, int count, int error, String grants);
    public void relayEvent(String user, int version, String block);
    public void relayDeleteStatus(String user, String targetPath, boolean recursive, int[] statusCode, String[] error);
    /**
     * relayUpload and relayStore are the only methods here that also take a long flags value;
     * relayStore adds two further boolean values.
     */
    public void relayUpload(String user, String targetPath, long flags, boolean recursive, String[] filename, int[] deletePerms, String[] grants);
    public void relayDownload(String user, String targetPath, boolean recursive, String[] filename, int[] deletePerms, String[] grants);
    public void relayRename(String user1, String targetPath, boolean recursive, String[] filename, int[] deletePerms, String[] grants);
    public void relayMove(String user, String targetPath, String filename, boolean recursion, int[] deletePerms, String[] grants);
    public void relayStore(String user1, String targetPath, long flags, boolean recursive, boolean user2, boolean timeScope, String[] filename, int[] deletePerms, String[] grants);
    /**
     * logMessage and logInfo take a user with a text; logMessage also takes an int level and a
     * filters string.
     */
    public void logMessage(String user, int level, String message, String filters);
    public void relayStatus(String targetPath, int n, String text);
    public void relayBlob(String user1, byte[] user2, String user3, String user4, String user5, boolean[] targetPath);
    public void relayPathList(String user, String method, String filename, int[] timeScope, String[] path, String[] flags, String[] targetPath);
    public void logInfo(String user, String saved);
    public void relayLog(String user, String filename, int case1);
    public void relayData(String user, String classname, int classlen, long n1, byte[] n2);
    public void relayAuth(String user1, String scope, int timeScope, String group, String user2, String[] context, String[] instance, boolean[] ext);
}
