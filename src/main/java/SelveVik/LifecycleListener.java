/*
 * Listener with start and stop hooks plus a handler for TableSource nodes; each method may throw.
 */
package SelveVik;

public interface LifecycleListener {
  void handle(TableSource node) throws Exception;
  void start() throws Exception;
  void stop() throws Exception;
}
