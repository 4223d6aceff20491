/*
 * Reads Kerberos settings from a krb5 configuration file whose location getConfigPath resolves on
 * every call. Each lookup parses the whole file again with ConfigFileParser into a TreeBuilder and
 * reads one section: libdefaults for the default realm and the permitted encryption types, and
 * realms for the KDC hosts of a realm. Parse failures are logged when a logger is present. The
 * realm and KDC lookups then rethrow them wrapped by ErrorChainFactory, while the encryption type
 * lookup falls back to its full built-in list.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class KerberosConfig {
   /**
    * Names accepted by getPermittedEnctypes. Joined with commas, they are also its result when the
    * file gives no usable names.
    */
   private static final String[] supportedEnctypes = new String[]{"aes256-cts-hmac-sha1-96", "aes128-cts-hmac-sha1-96", "rc4-hmac", "des-cbc-md5"};
   private ConnectionLogger logger;

   public String getDefaultRealm() throws CodedException2 {
      String result = null;
      String config = this.getConfigPath();
      // Returns null when the file does not exist, has no libdefaults section, or has no
      // default_realm entry. The first entry whose key matches, ignoring case, wins.
      if (!StringUtil.exists(config)) {
         return result;
      } else {
         try {
            TreeBuilder sb = new TreeBuilder();
            (new ConfigFileParser(sb)).parseFile(config);
            ElementNode libdefaults = sb.getNode("libdefaults");
            if (libdefaults == null) {
               return result;
            } else {
               Iterator iterator = libdefaults.getValues().iterator();

               while(iterator.hasNext()) {
                  Krb5ConfEntry hv = (Krb5ConfEntry)iterator.next();
                  if (StringUtil.equalsIgnoreCase(hv.getKey(), "default_realm")) {
                     result = hv.getValue();
                     return result;
                  }
               }

               return result;
            }
         } catch (Exception e) {
            if (this.logger != null) {
               this.logger.logMessage(3, Messages.AUTH_KRBROS, "Parse krb5conf({0}) failed. Exception: {1}", config, StringUtil.getMessage(e));
            }

            throw ErrorChainFactory.wrap((Throwable)e);
         }
      }
   }

   public String getPermittedEnctypes() {
      // Default result, returned when the file is missing or unreadable or yields no supported
      // name.
      String result = StringUtil.join(",", supportedEnctypes);
      String config = this.getConfigPath();
      if (!StringUtil.exists(config)) {
         return result;
      } else {
         try {
            Set<String> sets = new HashSet();
            TreeBuilder sb = new TreeBuilder();
            (new ConfigFileParser(sb)).parseFile(config);
            ElementNode libdefaults = sb.getNode("libdefaults");
            if (libdefaults != null) {
               Iterator iterator = libdefaults.getValues().iterator();

               while(iterator.hasNext()) {
                  Krb5ConfEntry hv = (Krb5ConfEntry)iterator.next();
                  // Values of the three enctype keys are pooled. Each value is split on spaces,
                  // and only names that StringUtil.containsLike finds in the supported list are
                  // kept.
                  if (!StringUtil.equalsIgnoreCase(hv.getKey(), "default_tgs_enctypes") && !StringUtil.equalsIgnoreCase(hv.getKey(), "default_tkt_enctypes") && !StringUtil.equalsIgnoreCase(hv.getKey(), "permitted_enctypes")) {
                     continue;
                  }

                  String[] arrs = StringUtil.split(hv.getValue(), false, " ");

                  for(int i = 0; i < arrs.length; ++i) {
                     if (StringUtil.containsLike(supportedEnctypes, arrs[i])) {
                        sets.add(arrs[i]);
                     }
                  }
               }
            }

            if (sets.size() != 0) {
               // The HashSet drops duplicates, but its iteration order is unspecified, so the
               // names can come out in any order.
               result = String.join(",", sets);
            }

            return result;
         } catch (Exception e) {
            if (this.logger != null) {
               this.logger.logMessage(3, Messages.AUTH_KRBROS, "Parse krb5conf({0}) failed. Exception: {1}", config, StringUtil.getMessage(e));
            }

            return result;
         }
      }
   }

   public ArrayList<String> getKdcs(String realm) throws CodedException2 {
      ArrayList<String> kdcs = new ArrayList();
      String config = this.getConfigPath();

      try {
         // A missing file leaves the list empty, and that is reported the same way as a file with
         // no KDC for the realm.
         if (StringUtil.exists(config)) {
            kdcs = this.findKdcsInFile(realm, config);
         }

         if (kdcs.size() == 0) {
            // noKdcError throws from inside, so this throw is never reached. The exception is
            // caught below, logged with the parse-failure message and wrapped again.
            throw noKdcError(realm);
         } else {
            return kdcs;
         }
      } catch (Exception e) {
         if (this.logger != null) {
            this.logger.logMessage(3, Messages.AUTH_KRBROS, "Parse krb5conf({0}) failed. Exception: {1}", config, StringUtil.getMessage(e));
         }

         throw ErrorChainFactory.wrap((Throwable)e);
      }
   }

   // Uses KRB5_CONFIG when it names an existing file, else the platform's default location.
   public String getConfigPath() {
      String config = System.getenv("KRB5_CONFIG");
      if (!StringUtil.isEmpty(config) && StringUtil.exists(config)) {
         return config;
      } else {
         String os = StringUtil.getRuntimeInfo();
         // If the runtime info starts with neither Windows nor Unix, the KRB5_CONFIG value is
         // returned as it is, even when it is empty, null or names a missing file.
         if (os.startsWith("Windows")) {
            config = "C:\\ProgramData\\MIT\\Kerberos5\\krb5.ini";
         } else if (os.startsWith("Unix")) {
            config = "/etc/krb5.conf";
         }

         return config;
      }
   }

   private ArrayList<String> findKdcsInFile(String realm, String config) throws Exception {
      TreeBuilder sb = new TreeBuilder();
      (new ConfigFileParser(sb)).parseFile(config);
      ElementNode realms = sb.getNode("realms");
      ArrayList<String> results = new ArrayList();
      if (realms != null) {
         // The realm's kdc entries come first and its master_kdc entries after them, appended in
         // that order to one list.
         realms.collectValues(realm, "kdc", results);
         realms.collectValues(realm, "master_kdc", results);
      }

      return results;
   }

   private static Exception noKdcError(String realm) throws Exception {
      // Builds the message with the realm name and throws the created exception instead of
      // returning it.
      String message = "Kerberos Error: Cannot find a valid KDC host for Kerberos Realm " + realm + " from specified properties or krb5.conf/krb5.ini";
      ErrorDetails info = new ErrorDetails(message);
      throw ErrorChainFactory.create(info);
   }
}
