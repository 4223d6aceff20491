package SelveVik;

/**
 * Utility class for ErrorChainException creation in one chain of method calls.
 *
 */
public class ErrorBuilder extends ErrorFactory2 {

   /**
    * Same as the full form with error code 0.
    */
   public static ErrorChainException create(ErrorCategory category, String format, Object ... parameters ) {
      return create(category,0,format,parameters);
   }

   public static ErrorChainException create(ErrorCategory category, int errorCode, String format, Object ... parameters ) {
      ErrorInfo error = MessageFormatter4.format(format, parameters).
                        withCategory(category).withCode(errorCode).build();
      return toChainException(error);
   }

   /**
    * No error code is set here; the cause exception is joined with the formatted message.
    */
   public static ErrorChainException createFromException(ErrorCategory category, Exception ex, String format, Object ... parameters ) {
      ErrorInfo error = MessageFormatter4.format(format, parameters).withCategory(category).build();
      return fromException(ex, error);
   }

}
