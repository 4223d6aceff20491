/*
 * Gives per-session collaborators, the current user, a readiness flag, settings keyed by path, and
 * attribute lookup within a Context.
 */
package SelveVik;

public interface SessionContext {

    ScriptHostRequest getParser();

    IndexedStore getEvaluator();

    ReservedMarker getWriter();

    String getCurrentUser();

    boolean isReady();

    boolean isSet(String path);

    String getSetting(String path);

    Attribute lookup(String path, Context context);
}
