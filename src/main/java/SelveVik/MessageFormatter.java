package SelveVik;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * This class is a context dependent helper class that returns the localized version of the requested message plus the arguments dynamic
 * values.
 */
public class MessageFormatter
{
   /*
    * Supported language codes.
    */
   public static String defaultLanguage = "en";
   /**
    * The code is "jp" and not the ISO code "ja"; setLanguage compares against this exact literal.
    */
   public static String japaneseLanguage = "jp";

   /** The language the shared MessageCatalog translates into; format consults it only off the default. */
   public static final String LOCALE = "jp";

   /**
    * Shared by all callers, because language and locale are static.
    */
   private static String currentLanguage = defaultLanguage;
   private static Locale locale = Locale.ENGLISH;

   /**
    * Sets the language used to retrieve resources.
    *
    * @param language
    *           The language code.
    */
   public static void setLanguage(String language)
   {
      // Locks on the current String, which is replaced inside the block, so two callers may hold
      // different locks and the lock does not keep them apart.
      synchronized (currentLanguage)
      {
         currentLanguage = language;

         if (currentLanguage.equals("jp"))
         {
            // The locale is never set back to English, so switching from "jp" back to "en" keeps
            // the Japanese locale.
            locale = Locale.JAPANESE;
         }
      }
   }

   private static String formatWithArgs(String fullmsg, Object[] args)
   {

      String result = "";

      if (!StringUtil.isEmpty(fullmsg))
      {
         // Single quotes are doubled so that MessageFormat prints them literally; for example
         // "don't {0}" still fills {0}.
         String message = fullmsg.replaceAll("\'", "\'\'");
         MessageFormat fmt = new MessageFormat(message, locale);
         result = fmt.format(args);
      }

      return result;
   }

   /**
    * Static function for extracting localized strings from embedded resources.
    *
    * @param msgSrc
    *           The source of localized messages.
    * @param msgid
    *           The message to localize.
    * @param args
    *           The message arguments.
    * @return The localized error message, based on the current language and any arguments.
    */
   public static String format(PropertyResolver msgSrc, String msgid, Object[] args)
   {
      String fullmsg = msgid;

      // Locate localized version of the message
      if ((msgSrc != null) && (currentLanguage.equals(defaultLanguage) == false))
      {
         fullmsg = msgSrc.resolve(currentLanguage, msgid);
      }

      // args must not be null; with no args the text is returned unformatted, so a message like
      // "{0}" stays as is.
      if (args.length > 0)
      {
         fullmsg = formatWithArgs(fullmsg, args);
      }

      return fullmsg;
   }

   public static FunctionException createException(PropertyResolver msgrc,
                                                   String errorcode,
                                                   String msg,
                                                   Object[] args)
   {
      return createException(msgrc, errorcode, msg, null, args);
   }

   public static FunctionException createException(PropertyResolver msgrc,
                                                   String errorcode,
                                                   String msg,
                                                   Throwable t,
                                                   Object[] args)
   {
      // The message is localized and formatted with the args; the error code is passed through
      // unchanged.
      String frostmsg = format(msgrc, msg, args);
      FunctionException fle = new FunctionException(errorcode, frostmsg, t);

      if (t != null)
      {
         // With a cause, the full message is the cause's stack trace.
         fle.setFullMessage(StringUtil.getStackTraceString(t));
      }

      return fle;
   }
}
