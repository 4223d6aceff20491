package SelveVik;

/**
 * Lambda-friendly interface that allows throwing exceptions.
 */
public interface ThrowingRunnable {
  /**
   * Body that may throw checked exceptions.
   */
  void run() throws Exception;
}
