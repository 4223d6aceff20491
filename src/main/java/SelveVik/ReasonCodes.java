/*
 * Static, stateless helpers for a file-transfer protocol's numeric codes. They cover two-digit
 * formatting with 99 as the fallback, and lookup tables that turn abort, file-reject, file-error
 * and general reason codes and command codes into text. They also map certificate operation names
 * to numbers, reserve temporary file paths, choose buffer sizes and delete files quietly.
 */
package SelveVik;

import java.io.File;

class ReasonCodes {
   /**
    * Pads 1 to 9 to two digits (7 becomes "07") and keeps 10 to 12 as they are. Everything else,
    * including 0 and negatives, maps to "99".
    */
   public static String formatMonth(int code) {
      if (code >= 1 && code <= 9) {
         return "0" + code;
      } else {
         return code >= 10 && code <= 12 ? "" + code : "99";
      }
   }

   public static String abortReason(int code, String message) {
      // A non-empty message overrides the code text. A null or empty message falls back to the
      // table, where 99 and every unlisted code share the same text.
      if (message != null && message.length() > 0) {
         return message;
      } else {
         switch(code) {
         case 1:
            return "Command not recognised.";
         case 2:
            return "Protocol violation.";
         case 3:
            return "User code not known.";
         case 4:
            return "Invalid password.";
         case 5:
            return "Local site emergency close down.";
         case 6:
            return "Command contained invalid data.";
         case 7:
            return "Exchange Buffer size error.";
         case 8:
            return "Resources not available.";
         case 9:
            return "Time out.";
         case 10:
            return "Mode or capabilities incompatible.";
         case 11:
            return "Invalid challenge response.";
         case 12:
            return "Secure authentication requirements incompatible.";
         case 99:
            return "Unspecified Abort code.";
         default:
            return "Unspecified Abort code.";
         }
      }
   }

   public static String formatErrorCode(int code) {
      try {
         // Same padding as formatMonth, but for 1 to 6 and 10 to 20. 7 to 9 fall to "99", so
         // formatErrorCode(3) gives "03" and formatErrorCode(8) gives "99".
         if (code >= 1 && code <= 6) {
            return "0" + code;
         } else {
            return code >= 10 && code <= 20 ? "" + code : "99";
         }
      } catch (Exception e) {
         return "99";
      }
   }

   public static String reasonFor(String code) {
      // A null or empty code is read as 99, giving "Unspecified reason.". Leading zeros parse
      // away, so "03" yields "Invalid origin.". Text that is not an integer, such as "X1", is
      // returned unchanged, and an unlisted number such as "8" yields an empty string.
      if (code == null || code.length() == 0) {
         code = "99";
      }

      try {
         return describeFileReject(Integer.parseInt(code));
      } catch (Exception e) {
         return code;
      }
   }

   public static String describeFileReject(int code) {
      // Covers 1 to 6, 10 to 20 and 99; every other code returns an empty string.
      switch(code) {
      case 1:
         return "Invalid filename.";
      case 2:
         return "Invalid destination.";
      case 3:
         return "Invalid origin.";
      case 4:
         return "Storage record format not supported.";
      case 5:
         return "Maximum record length not supported.";
      case 6:
         return "File size is too big.";
      case 10:
         return "Invalid record count.";
      case 11:
         return "Invalid byte count.";
      case 12:
         return "Access method failure.";
      case 13:
         return "Duplicate file.";
      case 14:
         return "File direction refused.";
      case 15:
         return "Cipher suite not supported.";
      case 16:
         return "Encrypted file not allowed.";
      case 17:
         return "Unencrypted file not allowed.";
      case 18:
         return "Compression not allowed.";
      case 19:
         return "Signed file not allowed.";
      case 20:
         return "Unsigned file not allowed.";
      case 99:
         return "Unspecified reason.";
      default:
         return "";
      }
   }

   public static String describeFileError(int code) {
      // Uses the same texts as describeFileReject for the shared codes, plus 21 to 23 for
      // signature, decryption and decompression failures. Unlisted codes return an empty string.
      switch(code) {
      case 1:
         return "Invalid filename.";
      case 2:
         return "Invalid destination.";
      case 3:
         return "Invalid origin.";
      case 4:
         return "Storage record format not supported.";
      case 5:
         return "Maximum record length not supported.";
      case 6:
         return "File size is too big.";
      case 10:
         return "Invalid record count.";
      case 11:
         return "Invalid byte count.";
      case 12:
         return "Access method failure.";
      case 13:
         return "Duplicate file.";
      case 14:
         return "File direction refused.";
      case 15:
         return "Cipher suite not supported.";
      case 16:
         return "Encrypted file not allowed.";
      case 17:
         return "Unencrypted file not allowed.";
      case 18:
         return "Compression not allowed.";
      case 19:
         return "Signed file not allowed.";
      case 20:
         return "Unsigned file not allowed.";
      case 21:
         return "Invalid file signature.";
      case 22:
         return "File decryption failure.";
      case 23:
         return "File decompression failure.";
      case 99:
         return "Unspecified reason.";
      default:
         return "";
      }
   }

   public static String describeReason(int code) {
      // Uses its own numbering: the file name through file size texts sit at 11 to 16, and record
      // count through unsigned file at 20 to 30, ten above their describeFileReject codes. So
      // describeReason(13) and describeFileReject(3) both describe an invalid origin. Unlisted
      // codes produce text such as "Unknown reason(7)".
      switch(code) {
      case 3:
         return "User code not known";
      case 4:
         return "Invalid password";
      case 9:
         return "Unspecified reason";
      case 11:
         return "Invalid file name";
      case 12:
         return "Invalid destination";
      case 13:
         return "Invalid origin";
      case 14:
         return "Invalid storage record format.";
      case 15:
         return "Maximum record length not supported.";
      case 16:
         return "File size too big.";
      case 20:
         return "Invalid record count.";
      case 21:
         return "Invalid byte count.";
      case 22:
         return "Access method failure.";
      case 23:
         return "Duplicate file.";
      case 24:
         return "File direction refused.";
      case 25:
         return "Cipher suite not supported.";
      case 26:
         return "Encrypted file not allowed.";
      case 27:
         return "Unencrypted file not allowed.";
      case 28:
         return "Compression not allowed.";
      case 29:
         return "Signed file not allowed.";
      case 30:
         return "Unsigned file not allowed";
      case 31:
         return "File signature not valid.";
      case 32:
         return "File decompression failed.";
      case 33:
         return "File decryption failed.";
      case 34:
         return "File processing failed.";
      case 35:
         return "Not delivered to recipient.";
      case 36:
         return "Not acknowledged by recipient.";
      case 50:
         return "Transmission stopped by the operator.";
      case 90:
         return "File size incompatible with recipient's protocol version.";
      case 99:
         return "Unspecified reason.";
      default:
         return "Unknown reason(" + code + ")";
      }
   }

   public static int certificateOperationCode(String name) {
      // Names are compared exactly and case-sensitively. name must be non-null, and any other name
      // yields -1.
      if (name.equals("ODETTE_CERTIFICATE_REQUEST")) {
         return 0;
      } else if (name.equals("ODETTE_CERTIFICATE_REPLACE")) {
         return 1;
      } else {
         return name.equals("ODETTE_CERTIFICATE_DELIVER") ? 2 : -1;
      }
   }

   public static String commandName(int code) {
      String name = "" + code;
      // Unlisted codes keep the decimal text set above, so 99 yields "99".
      switch(code) {
      case 50:
         name = "SFPA (Start File Positive Answer)";
         break;
      case 51:
         name = "SFNA (Start File Negative Answer)";
         break;
      case 52:
         name = "EFPA (End File Positive Answer)";
         break;
      case 53:
         name = "EFNA (End File Negative Answer)";
         break;
      case 65:
         name = "AUCH (Authentication Challenge)";
         break;
      case 67:
         name = "CDT (Set Credit)";
         break;
      case 68:
         name = "DATA (Data Exchange Buffer)";
         break;
      case 69:
         name = "EERP (End to End Response)";
         break;
      case 70:
         name = "ESID (End Session)";
         break;
      case 72:
         name = "SFID (Start File)";
         break;
      case 73:
         name = "SSRM (Start Session Ready Message)";
         break;
      case 74:
         name = "SECD (Security Change Direction)";
         break;
      case 78:
         name = "NERP (Negative End Response)";
         break;
      case 80:
         name = "RTR (Ready To Receive)";
         break;
      case 82:
         name = "CD (Change Direction)";
         break;
      case 83:
         name = "AURP (Authentication Response)";
         break;
      case 84:
         name = "EFID (End File)";
         break;
      case 88:
         name = "SSID (Start Session)";
      }

      return name;
   }

   // A fresh empty file in the system temp directory
   private static File newTempFile() throws ProviderException {
      try {
         // A null suffix makes File.createTempFile use ".tmp"; an IOException is rethrown as
         // ProviderException 304.
         return File.createTempFile("tmp", null);
      } catch (java.io.IOException e) {
         throw new ProviderException(304, "Failed to create a temporary file: " + e.getMessage());
      }
   }

   // Reserves a temporary file path, optionally in the given directory and with the given file name
   public static String resolveTempFile(String directory, String fileName, Object lock) throws ProviderException {
      // Holding the caller's lock serialises reservations that share that lock. directory and
      // fileName must be non-null; an empty string means not given.
      synchronized(lock) {
         File file = newTempFile();
         File target;
         if (directory.length() > 0) {
            // Moves the fresh temp file into the requested directory, keeping its generated name.
            // If the move fails, the file is deleted before the exception is thrown.
            target = new File(PathJoiner.join(directory, file.getName()));
            if (!HashtableUtil.moveFile(file, target)) {
               file.delete();
               throw new ProviderException(304, "Failed to create the temporary file \"" + target.getName() + "\" in the directory \"" + directory + "\".");
            }

            file = target;
         }

         if (fileName.length() > 0) {
            // Only the last path component of fileName is used, so "a/b/report.txt" becomes
            // "report.txt", placed beside the current file.
            fileName = (new File(fileName)).getName();
            target = new File(PathJoiner.join(file.getParent(), fileName));
            // Without a directory, an existing file of that name in the temp directory is deleted
            // first. With a directory, an existing file is left to moveFile.
            if (directory.length() == 0 && target.exists()) {
               try {
                  target.delete();
               } catch (Exception e) {
               }
            }

            if (!HashtableUtil.moveFile(file, target)) {
               file.delete();
               throw new ProviderException(304, "Failed to create the temporary file \"" + target.getName() + "\" in the directory \"" + directory + "\".");
            }

            file = target;
         }

         String absolutePath = file.getAbsolutePath();
         // The file itself is removed and only its path is returned, so nothing exists at that
         // path on return.
         file.delete();
         String result;
         if (fileName.length() > 0) {
            result = absolutePath;
         } else {
            // Without a file name, the current time in milliseconds is appended to the generated
            // path, so the result differs from the deleted temp file's path.
            result = absolutePath + System.currentTimeMillis();
         }

         return result;
      }
   }

   public static int resolveBufferSize(int mode, boolean disabled, int size) {
      // Modes 0 and 1 always give 0, and so does disabled for any other mode. Modes 2 and 3 turn a
      // size of 0 into 4096. Every other combination returns size unchanged; for example, mode 4
      // with size 0 gives 0.
      if (mode != 0 && mode != 1) {
         if (disabled) {
            return 0;
         } else if ((mode == 2 || mode == 3) && size == 0) {
            size = 4096;
         }

         return size;
      } else {
         return 0;
      }
   }

   /**
    * Ignores delete's result and any exception, including the one a null path raises.
    */
   public static void deleteQuietly(String path) {
      try {
         (new File(path)).delete();
      } catch (Exception e) {
      }

   }
}
