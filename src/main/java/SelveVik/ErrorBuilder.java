package SelveVik;

/**
 * Utility class for ErrorChainException creation in one chain of method calls.
 *
 */
public class ErrorBuilder extends ErrorChainFactory {

   /**
    * Same as the full form with error code 0.
    */
   public static ErrorChainException create(ErrorCategory category, String format, Object ... parameters ) {
      return create(category,0,format,parameters);
   }

   public static ErrorChainException create(ErrorCategory category, int errorCode, String format, Object ... parameters ) {
      ErrorDetails error = new ErrorDetails.Builder().setFormattedMessage(format, parameters).
                        setCategory(category).setCode(errorCode).build();
      return create(error);
   }

   /**
    * No error code is set here; the cause exception is joined with the formatted message.
    */
   public static ErrorChainException createFromException(ErrorCategory category, Exception ex, String format, Object ... parameters ) {
      ErrorDetails error = new ErrorDetails.Builder().setFormattedMessage(format, parameters).setCategory(category).build();
      return toSqlException(ex, error);
   }

   public static ErrorChainException fromDetails(ErrorDetails details) {
      return create(details);
   }

   public static ErrorChainException withDetails(Exception cause, ErrorDetails details) {
      return toSqlException(cause, details);
   }

   /**
    * A coded exception is returned as it is; anything else is wrapped under the given category.
    */
   public static CodedException2 wrap(Exception cause, ErrorCategory category) {
      return toSqlException(cause, category);
   }

   public static CodedException2 createFromException(Exception cause, ErrorCategory category) {
      return wrap(cause, category);
   }

   public static String getErrorCode(ErrorDetails details, Throwable ex) {
      return SqlExceptions.getExceptionCode(details, ex);
   }

   /**
    * Whether an error must reach the caller rather than be handled by a fallback.
    */
   public static boolean shouldPropagate(Exception e) {
      return SqlExceptions.isTerminalError(e);
   }

}
