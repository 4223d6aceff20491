/*
 * Holds static descriptive data for a JDBC driver: its names, URL prefix, lists of connection
 * property keys marked as password, sensitive, hidden or ignored, the supported filter operators
 * and a capability string. getOperators and getCapabilities build their results on the first call
 * and cache them in static fields, so later calls return the same array or string. getProperty
 * maps a case-insensitive key to a literal or to a value fetched from other classes, and returns
 * null for unknown keys. The settings table is read as a flat array with stride slots per setting.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Driver information. 
 */
public class DriverInfo2 {
    
        /**
         * Number of array slots each setting occupies in settings; indexOfSetting reads only the
         * first slot of each group as the setting's name.
         */
        private static int stride = 5;

            public static int mode = 1;

            public static int level = 4;

            /**
             * A flat table with stride slots per setting; it is empty here, so indexOfSetting
             * returns -1 for any key.
             */
            public static String[] settings = 
            {
                          
            };

            public static String productId = "9539";

            public static String namespace = "cdata.jdbc.xbase";

            public static String productCode = "BXRMV";

            // The names LicenseActivator uses; productId is the build, the third part of the Version.
            public static final String PRODUCT_CODE = productCode, PRODUCT_BUILD = productId, NAMESPACE = namespace;

            public static String dataSourceName = "xBase";

            public static String urlPrefix = "jdbc:xbase:";

            public static String helpUrl = "https://cdn.vendorco.example/help/BXM/jdbc/default.htm";

            public static String copyrightHolder = "Vendorco Ltd.";

            public static String website = "www.vendorco.example";

            public static String rightsNotice = "All rights reserved.";

            public static Boolean debugFlag = false;

            public static String jarName = "cdata.jdbc.xbase.jar";

            public static String protocol = "jdbc";

            public static String[] suffixes = {
                            "_jdbc",
                            "_synch",
                            "_enthubh",
                            "_datahubh"
                        };

            /**
             * Returned by getPasswordKeys, and placed after the sensitive keys by
             * getAllSensitiveKeys.
             */
            private static String[] passwordKeys = { "OdaPassword", "Password", "PWD" };

            private static String[] sensitiveKeys = { "OAuthEncryptKey", "OEMKey", "PLI", "SSLCert" };

            private static String[] hiddenKeys  = { };

            private static String[] ignoredKeys = { };

                    private static String[] operators = null;
                    /**
                     * Builds the array on the first call and caches it in operators. Every caller
                     * receives that same array instance, so a change made by one caller is seen by
                     * all later calls.
                     */
                    public static String[] getOperators() {
                      if (operators == null) {
                List<String> list = new ArrayList<String>();
                list.add("=");
                list.add(">");
                list.add("<");
                list.add(">=");
                list.add("<=");
                list.add("<>");
                list.add("!=");
                list.add("LIKE");
                list.add("NOT LIKE");
                list.add("IN");
                list.add("NOT IN");
                list.add("IS NULL");
                list.add("IS NOT NULL");
                list.add("AND");
                list.add("OR");
                list.add("CONTAINS");
                operators = list.toArray(new String[0]);
                      }
                      return operators;
                    }

            private static String capabilityList = null;
            /**
             * Joins lower-case capability names with commas, leaving a trailing comma after
             * 'select'. The string is assembled once and kept in capabilityList.
             */
            public static String getCapabilities() {
              if (capabilityList == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("joinsfull,");
                sb.append("aggs,");
                sb.append("count,");
                sb.append("orderby,");
                sb.append("limit,");
                sb.append("like,");
                sb.append("groupby,");
                sb.append("groupbynorelation,");
                sb.append("subqueriesfull");
                sb.append("," + "having");
                sb.append("," + "select");
                sb.append(",");
            capabilityList = sb.toString();
              }
              return capabilityList;
            }

        
        /**
         * Looks up the handler registered for the given type name.
         */
        public static StringBatchCursor lookupHandler(String typeName) {
            // Delegates entirely to DriverRegistry.lookup; nothing is cached here.
            return DriverRegistry.lookup(typeName);
        }

        
        /**
         * Returns an array of password keys
         * 
         * @return password keys
         */
        public static String[] getPasswordKeys() {
          // Returns the internal array itself, so changes made by a caller persist.
          return passwordKeys;
        }
        
                /**
         * Returns an array of sensitive keys
         * 
         * @return sensitive keys
         */
        public static String[] getSensitiveKeys() {
          return sensitiveKeys;
        }
        
                    /**
         * Returns the index of a setting in the known settings
         *
         * @param key The name of the setting
         *
         * @return The index of the setting
         */
        public static int indexOfSetting(String key) {
                        int returnValue = -1;
                        // Visits indices 0, stride, 2*stride and so on. With stride 5, a match on
                        // the third setting returns 10: the result is the slot index, not the
                        // setting's ordinal.
                        for (int i = 0; i < settings.length; i += stride) {
                            if (StringUtil.equalsIgnoreCase(key, settings[i])) {
                              returnValue = i;
                              break;
                            }
                        }
                        return returnValue;
                    }
        
                    /**
         * Returns all sensitive keys of the connection
         * 
         * @return sensitive keys
         */
        public static String[] getAllSensitiveKeys() {
          // Puts the sensitive keys first and the password keys after them: four plus three, seven
          // entries in total, in a new array on each call.
          String[] allkeys = new String[sensitiveKeys.length
                + passwordKeys.length];
          System.arraycopy(sensitiveKeys, 0, allkeys, 0,
                sensitiveKeys.length);
          System.arraycopy(passwordKeys, 0, allkeys, sensitiveKeys.length,
                passwordKeys.length);

          return allkeys;
        }
        
                    /**
         * Returns an array of hidden keys
         * 
         * @return hidden keys
         */
        public static String[] getHiddenKeys() {
          return hiddenKeys;
        }
        
                    /**
         * Returns an array of ignored keys
         * 
         * @return ignored keys
         */
        public static String[] getIgnoredKeys() {
          return ignoredKeys;
        }
            
                    /**
         * Enables the FIPS compliant API.
         */
        public static void enableFipsMode() {
              // Passes the FIPS option as a single name=value string to SslClientWrapper.getValue
              // and discards the returned value.
              new SslClientWrapper().getValue("UseFIPSCompliantAPI=true");
          }
  
        /**
         * Returns a specific String-based property of the data provider.
         * 
         * @param key
         *            The category of information to be returned (product, version, etc)
         * @return specific String-based property
         */
            public static String getProperty(String key) {
                        // Keys are compared case-insensitively, so 'version' and 'VERSION' both
                        // match. Most keys return fixed literals, while a few call MachineId,
                        // LicenseChecker or the JVM.
                        if ("Product".equalsIgnoreCase(key)) {
                            return "Vendorco JDBC Driver for xBase 2025";
                        } else if ("Edition".equalsIgnoreCase(key)) {
                            return "JDBC";
                        } else if ("Version".equalsIgnoreCase(key)) {
                            return "25.0.9539.0";
                        } else if ("Datasource".equalsIgnoreCase(key)) {
                            return dataSourceName;
                        } else if ("NodeId".equalsIgnoreCase(key)) {
                            return MachineId.getHostKey();
                        } else if ("HelpURL".equalsIgnoreCase(key)) {
                            return helpUrl;
                        } else if ("SKU".equalsIgnoreCase(key)) {
                            return "BXM";
                        } else if ("Lang".equalsIgnoreCase(key)) {
                            return "en";
                        } else if ("License".equalsIgnoreCase(key)) {
                            return LicenseChecker.describeLicense();
                        } else if ("Location".equalsIgnoreCase(key)) {
                            // Path of the JAR or class directory this class was loaded from, taken
                            // from the code source of its protection domain.
                            return DriverInfo2.class.getProtectionDomain().getCodeSource().getLocation().getPath();
                        } else if ("Environment".equalsIgnoreCase(key)) {
                            // Reports the Java version of the running JVM, passing null to
                            // StringUtil.getSystemProperty as the default.
                            return StringUtil.getSystemProperty("java.version", null);
                        } else if ("DataSyncVersion".equalsIgnoreCase(key)) {
                            return "Standard";
                        } else if ("DataSyncCategory".equalsIgnoreCase(key)) {
                            return "Source";
                        } else if ("AppCfg".equalsIgnoreCase(key)) {
                            return "";
                        } else if ("DefaultLocation".equalsIgnoreCase(key)) {
                            return getDefaultLocation();
                        } else if ("EnterpriseHubVersion".equalsIgnoreCase(key)) {
                            return "";
                        } else if ("RealDB".equalsIgnoreCase(key)) {
                            return "false";
                        } else if ("MarketingCategory".equalsIgnoreCase(key)) {
                            return "Other";
                        } else if ("WhiteLabel".equalsIgnoreCase(key)) {
                            return "false";
                        } else if ("SNO".equalsIgnoreCase(key)) {
                            try {
                                // Passes three null output arguments. Any exception while reading
                                // the serial number becomes a null result instead of propagating.
                                return LicenseChecker.readSerialNumber((boolean[]) null, (boolean[]) null, (int[]) null);
                            } catch (Exception e) {
                return null;
                            }
                        } else {
            // Any key not listed above yields null.
            return null;
                        }
    }
            
                    public static String getDefaultValue(int settingIndex) {
                        // No setting has a default here, so every index gives null.
                        return null;
                    }
                    
        
        public static RemoteCheckReporter getConnectionInfo() {
          return LicenseChecker.getLicenseInfo();
        }
        private static String getDefaultLocation() {
            // A Windows-style path returned with the %APPDATA% variable unexpanded.
            return "%APPDATA%\\Vendorco\\xBase Data Provider\\Schema";
        }

    }
