package SelveVik;

/**
 * Copy of another exception with the same error code and messages.
 *
 */
class CopiedException extends CodedException2 {

  /**
   * Keeps the code, message and full message of the given exception. The cause and stack trace are
   * not copied.
   */
  public CopiedException(CodedException2 p_copyFrom) {
    super(p_copyFrom.getErrorCode(), p_copyFrom.getMessage(), p_copyFrom.getFullMessage());
  }

}
