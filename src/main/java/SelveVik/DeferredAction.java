package SelveVik;

import java.util.LinkedList;

/**
 * Events of a SecureTcpClient raised on an I/O thread while a master thread is set: each is queued
 * here and run by runPending on the master thread, while the raising thread waits in
 * waitForDispatch until the queue is idle.
 */
class DeferredAction {

  private final SecureTcpClient client;

  private final LinkedList<Runnable> pending = new LinkedList<Runnable>();

  private boolean running = false;

  DeferredAction(SecureTcpClient client) {
    this.client = client;
  }

  boolean isIdle() {
    synchronized (this.pending) {
      return !this.running && this.pending.isEmpty();
    }
  }

  /**
   * Runs the queued events in order on the calling thread. Errors are kept on the client, so the
   * waiting thread stops waiting and the master thread rethrows them.
   */
  void runPending() {
    while (true) {
      Runnable action;
      synchronized (this.pending) {
        if (this.running || this.pending.isEmpty()) {
          return;
        }
        action = this.pending.removeFirst();
        this.running = true;
      }
      try {
        action.run();
      } catch (Exception e) {
        this.client.setError(e);
      } finally {
        synchronized (this.pending) {
          this.running = false;
        }
        synchronized (this.client.syncObject) {
          HashtableUtil.notifyMonitor(this.client.syncObject);
        }
      }
    }
  }

  private void schedule(Runnable action) {
    synchronized (this.pending) {
      this.pending.addLast(action);
    }
  }

  void scheduleSetPath(final String message) {
    schedule(() -> this.client.onTlsStatus(message));
  }

  void scheduleBinaryWrite(final byte[] certData, final String subject, final String issuer, final String status, final boolean[] accept) {
    schedule(() -> this.client.checkServerCertificate(certData, subject, issuer, status, accept));
  }

  void scheduleHandshakeDone(final ProviderException error) {
    schedule(() -> this.client.onSslHandshakeDone(error));
  }

  // The I/O thread finishes the socket work itself after the wait; only the status event is
  // raised on the master thread.
  void scheduleUpdate(final ProviderException error, final Object owner, final Object socket) {
    schedule(() -> {
      if (this.client.connection.getOwner() != owner) {
        return;
      }
      if (error != null) {
        this.client.setError(error);
      }
      this.client.reportStatus(error != null ? "SSL connection broken." : "SSL handshake complete.", this.client.exception);
    });
  }

  void scheduleStatus(final String message, final ProviderException error) {
    schedule(() -> this.client.reportStatus(message, error));
  }

  void scheduleConnectDone(final ProviderException error) {
    schedule(() -> this.client.onConnectDone(error));
  }

  void scheduleDisconnect(final ProviderException error) {
    schedule(() -> this.client.onDisconnected(error));
  }
}
