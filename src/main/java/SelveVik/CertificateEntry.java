package SelveVik;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wraps one certificate store entry and the store it came from. The entry is held in certHolder
 * and its store in store. A pkcs12Container is built beside them for most store types. Setters
 * that change the source throw once loaded is true.
 */
public class CertificateEntry extends StoreConfigBase
{

    /**
     *  Constant array for certificate key usage flag values
     */
    protected static final int keyUsageValues[] = 
        {
            128,
            64,
            32,
            16,
            8,
            4,
            2,
            1
        };

    /**
     *  Constant array for certificate key usage display names
     */
    protected static final String keyUsageNames[] = 
        {
            "Digital Signature",
            "Non-Repudiation",
            "Key Encipherment",
            "Data Encipherment",
            "Key Agreement",
            "Certificate Signing",
            "CRL Signing",
            "Encipher Only",
            "Decipher Only"
        };

    /**
     *  Field for encoded certificate bytes
     */
    private byte encodedCertificate [ ] = EMPTY_BYTES;

    /**
     *  Source data/file
     */
    private byte keyData [ ] = StringUtil.encodeString("MY");

    /**
     *  Alias/password value
     */
    private String alias = "";

    /**
     *  Original location value
     */
    private String originalLocation = "";

    /**
     *  Password value
     */
    private String password = "";

    /**
     *  Default location value
     */
    private String location = "";

    /**
     *  Key algorithm cache
     */
    private int keyAlgorithmCache = -1;

    /**
     *  Type of store of provider
     */
    private int storeType = 0;

    /**
     *  Certificate holder
     */
    private CertificateDetails certHolder = null;

    /**
     *  Extension field storage list
     */
    private Vector extensions = null;

    /**
     *  Certificate store in use
     */
    private CertificateStore3 store = null;

    /**
     *  Certificate container
     */
    private CertificateContainer pkcs12Container = null;

    /**
     *  Writable flag
     */
    private boolean writable = false;

    /**
     *  Loaded flag
     */
    private boolean loaded = false;

    /**
     *  DN output format (0-attribute order, 1-standard order)
     */
    private int dnFormat = 0;


    /**
     *  <i>True</i> Use internal security API to support certificate store
     *  <br><i>False</i> Use the default system java security provider
     */
    private boolean useInternalApi = ! CryptoConfigBase.usePlatformSecurityApi;


    /**
     *  <i>True</i><br></i>- Persist PFX private key (Default)
     *  <br>
     *  <i>False</i> - Don't persist private key
     */
    private boolean persistKey = true;


    /**
     *  Load any PFX key
     */
    private boolean loadAnyKey = false;
    


    /**
     *  Thumbprint to use for selecting certificate
     */
    private String thumbprint = "";
    /**
     * Holds the last text passed to loadConfig, including any thumbprint line moved there from the
     * alias.
     */
    private String configText = "";
    
    /**
     *  Initialize a certificate store at startup
     */
    private boolean initStore = true;
    

    /**
     *  Default constructor
     */
    public CertificateEntry()
        {
            // A config built by the default constructor can be edited, so extension setters work
            // on it. Every other constructor clears this flag after calling this().
            writable = true;
            // Starts with an empty holder so the getters that dereference certHolder do not fail
            // before anything is loaded.
            certHolder = new CertificateDetails();
        }


    /**
     *  Constructor
     *  @param  typeValue      Type value
     *  @param  keyFile        Key file
     *  @param  passwordValue  Password value
     *  @param  aliasValue     Alias value
     *  @param  encodedBytes   Enocded bytes
     */
    public CertificateEntry(int typeValue, 
                           byte keyFile[], 
                           String passwordValue,
                           String aliasValue,
                           byte encodedBytes[]) {
        // Passes an empty config string, so loadConfig returns at once and the defaults stay in
        // force.
        this(typeValue, 
             keyFile, 
             passwordValue,
             aliasValue,
             encodedBytes,
             "");
    }




    /**
     *  Constructor
     *  @param  typeValue      Type value
     *  @param  keyFile        Key file
     *  @param  passwordValue  Password value
     *  @param  aliasValue     Alias value
     *  @param  encodedBytes   Enocded bytes
     *  @param  configValue    Configuration value
     */
    public CertificateEntry(int typeValue, 
                           byte keyFile[], 
                           String passwordValue,
                           String aliasValue,
                           byte encodedBytes[],
                           String configValue)
        {
            // Runs the default constructor first so that certHolder is set. It then turns off
            // writing, because a loaded certificate must not have its extensions changed.
            this();
            writable = false;

            // Check for pfx
            if(typeValue == 99)
                {
                    // Failures here are swallowed. The type then stays 99 and the internal API
                    // flag keeps its default.
                    try
                        {
                            // Load container
                            CertificateContainer container = new CertificateContainer();
                            // Reads the bytes as a container with the given password so that the
                            // real store type can be found.
                            container.loadBytes(keyFile, true, passwordValue);
                            // The sniffed index replaces 99, so the initialize call below never
                            // sees 99 as a type.
                            typeValue = container.getMatchIndex();

                            // If has certificate with private key, use internal security API
                            if(container.hasCertChain() && 
                                (container.currentKey().isPrivate() || container.currentKey().isPublic()))
                                {
                                   // Forces the internal API when the container holds a chain with
                                   // a usable key. A UseInternalSecurityAPI line in the config can
                                   // still override this, because loadConfig runs afterwards.
                                   useInternalApi = true;
                                } // if

                        }
                    catch(Exception ex)
                        {
                        } // try

                } // if

            // Check if thumbprint parameter
            if(aliasValue.replace(" ", "").trim().toLowerCase().startsWith("thumbprint="))
                {
                    // An alias such as "thumbprint = AB CD" is moved into the config text. Spaces
                    // are removed only for the prefix test, and the text is kept as given, so
                    // loadConfig parses it as a Thumbprint property.
                    configValue = aliasValue + "\n" + configValue;
                    // The alias becomes the wildcard, so the thumbprint alone selects the entry.
                    aliasValue = "*";
                } // if

            // Initialize configuration
            loadConfig(configValue, false);
            
            // Initialize store
            initialize(typeValue, 
                       keyFile, 
                       passwordValue,
                       aliasValue,
                       encodedBytes);
        }




    /**
     *  Constructor
     *  @param  typeValue      Type value
     *  @param  keyFile        Key file
     *  @param  passwordValue  Password value
     *  @param  aliasValue     Alias value
     */
    public CertificateEntry(int typeValue, 
                           byte keyFile[], 
                           String passwordValue,
                           String aliasValue)
        {
            // Uses empty encoded bytes and no config text.
            this(typeValue, 
                 keyFile, 
                 passwordValue,
                 aliasValue,
                 EMPTY_BYTES);
        } // cstor




    /**
     *  Constructor
     *  @param  typeValue      Type value
     *  @param  keyFile        Key file
     *  @param  passwordValue  Password value
     *  @param  aliasValue     Alias value
     *  @param  configValue    Config text
     */
    public CertificateEntry(int typeValue, 
                           byte keyFile[], 
                           String passwordValue,
                           String aliasValue,
                           String configValue)
        {
            // Uses empty encoded bytes together with the given config text.
            this(typeValue, 
                 keyFile, 
                 passwordValue,
                 aliasValue,
                 EMPTY_BYTES, 
                 configValue);
        } // cstor




    /**
     *  Constructor
     *  @param  typeValue   Type value
     *  @param  keyFile     Key file
     *  @param  keyPass     Key password value
     *  @param  aliasValue  Alias value
     */
    public CertificateEntry(int typeValue, 
                           String keyFile, 
                           String keyPass,
                           String aliasValue)
        {
            // Turns the key file string into bytes and passes no config.
            this(typeValue, 
                 StringUtil.stringToBytes(keyFile), 
                 keyPass,
                 aliasValue,
                 EMPTY_BYTES);
        }




    /**
     *  Constructor
     *  @param  typeValue   Type value
     *  @param  keyFile     Key file
     *  @param  keyPass     Key password value
     *  @param  aliasValue  Alias value
     *  @param  configValue  Config text
     */
    public CertificateEntry(int typeValue, 
                           String keyFile, 
                           String keyPass,
                           String aliasValue,
                           String configValue)
        {
            // Same as the previous constructor, but passes the config text through.
            this(typeValue, 
                 StringUtil.stringToBytes(keyFile), 
                 keyPass,
                 aliasValue,
                 EMPTY_BYTES, 
                 configValue);
        }




    /**
     *  Constructor
     *  @param  keyFile     Key file
     */
    public CertificateEntry(byte keyFile[])
        {
            // Treats the bytes as store type 9, with no password and the wildcard alias.
            // buildChain relies on this constructor to wrap each encoded certificate in a
            // container.
            this(9,
                 keyFile,
                 "",
                 "*",
                 EMPTY_BYTES);
        } // constructor




    /**
     *  Constructor
     *  @param  configValue  Configuration text
     */
    public CertificateEntry(String configValue)
        {
            // Treats the text as store type 8 content. getSshFingerprint uses this constructor to
            // rebuild a public key from PEM text.
            this(8,
                 StringUtil.stringToBytes(configValue),
                 "",
                 "*",
                 EMPTY_BYTES);
        } // constructor



    /**
     *  Set configuration properties
     */
    private void loadConfig(String configValue, boolean updateStore)
        {
            // The text is recorded even when it is empty, so configText always reflects the last
            // call.
            configText = configValue;

            // Check for no name=value pairs
            if(StringUtil.isEmpty(configValue))
                {
                    // Empty text leaves every option at its current value.
                    return;
                } // if
            
            // Extract lines            
            String lines[] = StringUtil.split(configValue, "\n", true, false);
            for(int lp = 0; lp < lines.length; lp ++)
                {
                    // Created property object
                    String line = lines[lp];
                    
                    // Fix trailing \r
                    if(line.endsWith("\r"))
                        {
                            // Removes the carriage return from CRLF input so that the value parses
                            // cleanly.
                            line = line.substring(0, line.length() - 1);
                        } // if
                    
                    // Create property object
                    ConfigSetting property = new ConfigSetting(line);

                    // Check for persist PFX key
                    if(property.matchesName("PersistPFXKey"))
                        {
                            persistKey = property.getBoolean();
                        }
                    
                    // Check for match
                    else if(property.matchesName("UseInternalSecurityAPI"))
                        {
                            useInternalApi = property.getBoolean();
                        }
                    
                    // Check for match
                    else if(property.matchesName("DNFormat"))
                        {
                            dnFormat = property.getInt();
                        }

                    // Check init store flags
                    else if(property.matchesName("InitMyCertStore"))
                        {
                            initStore = property.getBoolean();
                        }
                    
                    // Check thumbprint value
                    else if(property.matchesName("Thumbprint"))
                        {
                            thumbprint = property.getValueString();
                        }
                    
                    // Check load any flag
                    else if(property.matchesName("LoadAnyPFXKey"))
                        {
                            loadAnyKey = property.getBoolean();
                        }                    
                    else
                        {
                            // Any name not listed above stops the whole load with error 202. Lines
                            // parsed before the bad one keep their effect.
                            throw new ProviderException(
                                    202,
                                    "Unknown config property name \"" + property.getName() + "\".");
                        } // if
                } // for
            
            
            // Check for update storage
            if(updateStore)
                {
                    // Reloads with the stored source. Because location is passed as the subject, a
                    // changed thumbprint or flag takes effect on the existing data.
                    initialize(this.storeType,
                               this.keyData,
                               this.password,
                               this.location,
                               this.encodedCertificate);
                } // if
        } // loadConfig
    



    /**
     *  Initialize certificate store
     *  @param  typeValue      Type value
     *  @param  keyFile        Key file
     *  @param  passwordValue  Password value
     *  @param  subjectName    Subject name
     *  @param  encodedBytes   Encoded buffer
     */
    private void initialize(int typeValue, 
                            byte keyFile[], 
                            String passwordValue,
                            String subjectName,
                            byte encodedBytes[])
        {
            // Set storage fields
            this.storeType = typeValue;
            // Copies the caller's arrays so that later changes to them do not alter the stored
            // source.
            this.keyData = StringUtil.copyBytes(keyFile);
            this.password = passwordValue;
            this.location = subjectName;
            this.encodedCertificate = StringUtil.copyBytes(encodedBytes);
            // The alias field is given the password, not the alias argument. exportContainer and
            // getPrivateKey pass this value as the key password.
            this.alias = passwordValue;

            // "*" (SSLAcceptServerCert: accept any server certificate, see
            // SecureTcpClient.checkServerCertificate) is kept as the key data and not loaded as a store.
            if(StringUtil.matchesBytes(this.keyData, TlsConstants.WILDCARD))
                {
                    return;
                } // if
            
            
            // Load certificate
            selectStore();

            
            // Check if thumbprint 
            if((thumbprint != null) && (thumbprint.length() > 0))
                {
                    // A non-empty thumbprint takes precedence over the subject name and encoded
                    // bytes when choosing the entry.
                    certHolder = store.findByThumbprint(thumbprint);
                }
            else
                {
                    certHolder = store.findBySubject(subjectName, encodedBytes);
                } // if

            
            // Check for store types that need a container
            if(initStore && (typeValue != 0) && (typeValue != 1) && 
               (typeValue != 4) && (typeValue != 5))
                {
                    // Create certificate store
                    pkcs12Container = new CertificateContainer();
                    // The second argument tells loadBytes whether typeValue is a known algorithm
                    // id.
                    pkcs12Container.loadBytes(keyFile, CertUtil.isKnownAlgorithmId(typeValue), passwordValue);
                    pkcs12Container.selectSubject(subjectName);

                    // Check for any public/private key
                    if(loadAnyKey)
                        {
                            // With LoadAnyPFXKey set, the subject selection is cleared so that any
                            // key in the container can be used.
                            pkcs12Container.resetSelection();
                        } // if
                } // if
              
            // Store selection location
            this.originalLocation = subjectName;

            // Set loaded
            loaded = true;
        } // initialize
    


    /**
     *  Select certificate store
     */
    private void selectStore()
        {
            // Check for platform security API
            boolean noApi = ! (isInternalApiEnabled() && (storeType != 5) && (storeType != 4));
            
            
            // Check for PKCS#7 store types
            if((this.storeType == 11) ||
               (this.storeType == 12))
                {
                    // Create pkcs7 cert loader
                    store = new Pkcs7CertLoader();
                } 
            
            // Check for platform security API
            else if(noApi)
                {
                    // Create new certificate store
                    store = new JdkKeyStoreProvider();
                    
                    // Check for FIPS PKCS#12 store
                    if(CryptoConfigBase.fipsCompliantApi)
                        {
                            // With the FIPS option set, types 2 and 3 use the internal PKCS#12
                            // store even on the platform path.
                            if((this.storeType == 3) || 
                               (this.storeType == 2))
                                {
                                    // Create new certificate store
                                    store = new Pkcs12Store(this.loadAnyKey);
                                } // if
                            
                        } // if                
                } 
            
            // Check for internal API
            else
                {
                    // Check for non-PKCS12 store
                    if(this.storeType >= 6)
                        {
                            // On the internal path, types 6 and above (except 11 and 12, handled
                            // above) go to the generic store. Types 2 and 3 use PKCS#12, and every
                            // other type is rejected.
                            store = new CertificateStore();
                        } 
                    
                    // Check for PKCS12-direct
                    else if((this.storeType == 3) || (this.storeType == 2))
                        {
                            store = new Pkcs12Store(this.loadAnyKey);
                        }
                    else
                        {
                            // On the internal path this is reached for types 0, 1, 4 and 5, but
                            // only when storeType equals 4 or 5 does noApi stay false, so here it
                            // catches the remaining low types.
                            throw new ProviderException(271, "Store type not supported.");
                        } // if
                } // if


            // Load certificate 
            store.load(storeType, keyData, password);
        } // selectStore    




    /**
     *  Load certificate
     *  @param  locationValue  Location value
     *  @param  aliasValue     Alias value
     */
    public void loadCertificate(String locationValue, String aliasValue)
        {
            // Replaces the selected entry. Cached extensions and the key algorithm are not cleared
            // here.
            certHolder = store.findByIssuerSerial(locationValue, aliasValue);
        } // loadCertificate




    /**
     *  Get list of aliases
     *  @return  List of alias values
     */
    public Hashtable getStoreAttributes()
        {
            // Check for available store
            if(store == null)
                {
                    // Returns a fresh empty table rather than null when no store exists.
                    return new Hashtable();
                } // if

            // Return aliases field
            return store.getAliases();
        } // getStoreAttributes




    /**
     *  Get writable property value
     *  @return  Writable property value
     */
    public boolean isWritable()
        {
            return writable;
        } // isWritable




    /**
     *  Set writable property value
     *  @param  writableValue  Property value
     */
    public void setWritable(boolean writableValue)
        {
            writable = writableValue;
        } // setWritable




    /**
     *  Get key data property value
     *  @return  Key data property value
     */
    public byte [] getKeyData()
        {
            return keyData;
        } // getKeyData




    /**
     *  Get password property value
     *  @return  Password property value
     */
    public String getAlias()
        {
            // Returns the password field, which setAlias and initialize keep as the same value as
            // alias.
            return password;
        } // getAlias




    /**
     *  Get store type property value
     *  @return  Store type property value
     */
    public int getStoreType()
        {
            return storeType;
        } // getStoreType




    /**
     *  Set type property value
     *  @param  typeValue  Type value
     */
    public void setStoreType(int typeValue)
        {
            // Changes are refused once loaded, because store and container were already built from
            // the old value.
            if(loaded != false)
                {
                    throw new ProviderException(290, 
                        "This field cannot be set if a certificate is already loaded.");
                } // if

            // Set property
            storeType = typeValue;
        } // setStoreType




    /**
     *  Set source file property value
     *  @param  sourceFile  Source file property value
     */
    public void setKeyData(byte sourceFile[])
        {
            // Same lock as setStoreType.
            if(loaded != false)
                {
                    throw new ProviderException(290, 
                        "This field cannot be set if a certificate is already loaded.");
                } // if

            // Set property
            keyData = StringUtil.copyBytes(sourceFile);
        } // setKeyData




    /**
     *  Set entry alias property value
     *  @param  aliasValue  Entry alias property value
     */
    public void setAlias(String aliasValue)
        {
            if(loaded != false)
                {
                    throw new ProviderException(290, 
                        "This field cannot be set if a certificate is already loaded.");
                } // if

            // Set property
            this.password = aliasValue;
            // The password and alias are always set to the same value.
            this.alias = aliasValue;
            
            // Load certificate
            selectStore();
        } // setAlias




    /**
     *  Set subject name that include key
     *  @param  locationValue  Subject name that include key
     */
    public void setLocation(String locationValue)
        {
            if(loaded != false)
                {
                    throw new ProviderException(290, 
                        "This field cannot be set if a certificate is already loaded.");
                } // if

            // Load certificate
            location = locationValue;


            // Check for no selected store
            if(this.store == null)
                {
                    // Builds the store only when none exists yet, so a store built earlier is
                    // reused.
                    selectStore();
                } // if

            // Load certificate
            certHolder = store.findBySubject(locationValue, encodedCertificate);
            
            // Selected container location
            if(initStore && (storeType != 0) && (storeType != 1) )
                {
                    // Create certificate store
                    pkcs12Container = new CertificateContainer();
                    // Uses the stored key data and password, since setLocation takes no source of
                    // its own.
                    pkcs12Container.loadBytes(keyData, CertUtil.isKnownAlgorithmId(this.storeType), password);
                    pkcs12Container.selectSubject(locationValue);

                    // Check for any public/private key
                    if(loadAnyKey)
                        {
                            pkcs12Container.resetSelection();
                        } // if
                } // if            

            // Set loaded property
            loaded = true;
        } // setLocation




    /**
     *  Get certificate chain
     *  @return  Matching certificates
     */
    public Certificate [ ] getCertificateChain()
        {
            // Chec for store not available
            if(store == null)
                {
                    // Returns null, not an empty array, when no store exists.
                    return null;
                } // if

            // Return certificate chain
            return store.getCertificateChain(certHolder.getAlias());
        } // getCertificateChain




    /**
     *  Export certificate to container
     *  @return  Certificate container
     */
    public CertificateContainer exportContainer()
        {
            // check for no container
            if(pkcs12Container == null)
                {
                    // Create container from certificate store
                    pkcs12Container = new CertificateContainer();

                    // Check for JDK store
                    if(store instanceof JdkKeyStoreProvider)
                        {
                            // Cast to JDK-store
                            JdkKeyStoreProvider jdkStore = (JdkKeyStoreProvider) store;

                            // Check for certioficate exists
                            try
                                {
                                    // Set key password
                                    jdkStore.setKeyPassword(alias);
                                    
                                    // Export certificate as PKCS#12 file
                                    byte container [ ] = jdkStore.exportPkcs12(this.password);

                                    // Load store from encoded bytes
                                    pkcs12Container.loadBytes(container,
                                                              false,
                                                              password); 
                                    
                                    // Select entry
                                    pkcs12Container.selectSubject(location);

                                    // Return container
                                    return pkcs12Container;
                                }

                            // Certificate exception
                            catch(Exception ex)
                                {
                                    // Check for export to encoded-PEM                                    
                                    try
                                        {
                                            // Export certificate as PEM                            
                                            String pem = jdkStore.exportCertificate();

                                            // Load store from string
                                            pkcs12Container.loadBytes(
                                                StringUtil.decodeString(pem),
                                                 false,
                                                 ""); 

                                            // Select entry
                                            pkcs12Container.selectSubject(this.location);
                                            
                                            // Return container
                                            return(pkcs12Container);
                                        }

                                    // Certificate exception
                                    catch(Exception ex2)
                                        {
                                            // Check for export to encoded-PEM
                                            try
                                                {
                                                    // Export certificate as PEM
                                                    String pem = jdkStore.exportPrivateKey();

                                                    // Load store from string
                                                    pkcs12Container.loadBytes(
                                                        StringUtil.decodeString(pem),
                                                        false, 
                                                        ""); 

                                                    // Return container
                                                    return(pkcs12Container);
                                                }

                                            // Bad entry
                                            catch(Exception ex3)
                                                {
                                                    // Unable to export
                                                    ;

                                                } // try

                                        } // try
                                } // try

                        } // if

                    // Unable to export certificate
                    throw new ProviderException(288, "Cannot export certificate.");

                } // if

            // Return container
            return pkcs12Container;
        } // exportContainer




    /**
     *  Build certificate chain
     *  @param  availableCertificates Available certificates
     *  @return  Matching certificates
     */
    public CertificateEntry [ ] buildChain(Vector availableCertificates)
        {
            // Check for no container
            if(pkcs12Container == null)
                {
                    // Return store chain
                    return getStoredChain();
                } // if

            // Try to build certificate chain
            try
                {
                    // Create local vectors
                    Vector certificates = new Vector();
                    // buildCertificatePath fills this vector with the chain it builds.
                    Vector result = new Vector();

                    // Initialize local vectors
                    Vector containerCerts = pkcs12Container.getCertificates();

                    // Iterate through container certificates
                    for(int j = 0; j < containerCerts.size(); j ++)
                        {
                            // Get related certificate
                            EncodedKey eKey = (EncodedKey) containerCerts.get(j);

                            // Add to certificate list
                            certificates.add(new CertStoreConfig(eKey.getEncoded()));
                        } // for

                    // Check for additional certificates
                    if((availableCertificates != null) && (availableCertificates.size() > 0))
                        {
                            // Iterate through input certificates
                            for(int j = 0; j < availableCertificates.size(); j ++)
                                {
                                    // Add to certificate list
                                    certificates.add((CertificateEntry) availableCertificates.get(j));
                                } // for
                        } // if
                    
                    
                    // Build certificate path
                    CertUtil.buildCertificatePath(this, certificates, result);

                    // Return chain
                    return (CertificateEntry [ ]) result.toArray(new CertificateEntry[0]);
                }
            catch(Exception ex)
                {
                    // Every failure is reported as error 274, with the cause described in the
                    // message.
                    throw new ProviderException(274, 
                        "Unable to retrieve certificate chain: " + ProviderException.describe(ex));

                } // try

        } // buildChain




    /**
     *  Get certificate chain
     *  @return  Matching certificates
     */
    public CertificateEntry [ ] getStoredChain()
        {
            // Chec for store not available
            if(store == null)
                {
                    // Returns null when no store exists. getPkcs7Bytes would then fail on
                    // certs.length.
                    return null;
                } // if

            // Return certificate chain
            try
                {
                    // Wraps store errors as error 274.
                    return store.getCertificateEntryChain(certHolder.getAlias());
                }
            catch(Exception e)
                {
                    throw new ProviderException(274,
                                                "Unable to retrieve certificate chain: "
                          + ProviderException.describe(e));
                } // try
        } // getStoredChain




    /**
     *  Get certificate bytes for certificate/CSR
     *  @return  Encoded certificate/csr value
     */
    public byte [ ] getEncodedBytes()
        {
            // Check output mode
            if(CertUtil.counter == 1)
                {
                    // When CertUtil.counter is 1, returns the XML form with the private key
                    // instead of the certificate.
                    return getPublicBytes();
                } // if
            
            // Get certificate value
            return getCertificateBytes();
        } // getEncodedBytes




    /** getEncodedBytes as text (the PEM form of a certificate). */
    public String getEncodedText()
        {
            return StringUtil.bytesToString(getEncodedBytes());
        }

    /**
     *  Get certificate bytes for certificate/CSR
     *  @return  Encoded certificate value
     */
    public byte [ ] getCertificateBytes()
        {
            // Chec for not loaded
            if((encodedCertificate == null) || (encodedCertificate.length == 0))
                {
                    // Get certificate data
                    byte certData[] = getRawCertificate();
                    
                    // Get certificate type flag
                    if((storeType == 13) || (storeType == 10))                           
                        {
                            // Set certificate data
                            encodedCertificate = certData;
                        }
                    else
                        {
                            // Set encoded certificate bytes
                            if(certData.length > 0)
                                {
                                    encodedCertificate = StringUtil.encodePem(certData, "CERTIFICATE");
                                } // if

                        } // if
                } // if

            // Return encoded certificate
            return encodedCertificate;
        } // getCertificateBytes




    /**
     *  Export certificates from certificate store as PKCS#7 encoded bytes
     *  @return  Encoded PKCS#7 buffer
     */
    public byte [ ] getPkcs7Bytes()
        {
            // Get certificate chain
            CertificateEntry certs[] = getStoredChain();

            // Create encoder
            ContentInfoParser blob = Pkcs7CertLoader.newPkcs7Blob();

            // Iterate through certificates
            for(int j = 0; j < certs.length; j++)
                {
                    // Adds each chain certificate in its raw form, so the order of the chain is
                    // kept.
                    Pkcs7CertLoader.appendCertificate(blob, certs[j].getRawCertificate());

                } // for

            // Return PKCS#7 encoded bytes
            return blob.getEncoded();
        } // getPkcs7Bytes




    /**
     *  Get CSR bytes for certificate
     *  @return  Encoded CSR value
     */
    public byte [ ] getPublicBytes()
        {
            // Always includes the private key when one is available.
            return getXmlBytes(true);
        } // getPublicBytes




    /**
     *  Get CSR bytes for certificate
     *  @param  privateKeyValue  <i>True</i> Include private key (default)
     *  @return                  Encoded CSR value
     */
    public byte [ ] getXmlBytes(boolean privateKeyValue)
        {
            // Check for not available
            if(certHolder == null)
                {
                    // Returns no bytes only when no holder exists.
                    return EMPTY_BYTES;
                } // if

            // Get raw certificate bytes
            byte stream [ ] = getRawCertificate();

            // Initialize output buffer
            StringBuilder sb = new StringBuilder();
            
            // Check for empty request
            if(certHolder.isNullable() || StringUtil.isEmpty(getSubjectName()))
                {
                    // Check for private key
                    if(privateKeyValue)
                        {
                            // Get private key as XML
                            sb.append(getPrivateKeyXml());
                        } // if
                    
                    
                    // Check for unable to read XML key
                    if(StringUtil.isEmpty(sb.toString()))
                        {
                            // Get private key as PEM
                            sb.append(getPrivateKeyPem());                            
                        } // if
                } // if
                
            
            // Write certificate data
            else
                {
                    // Append X509 data header
                    sb.append("<X509Data>");

                    // Append X509 certificate header
                    sb.append("<X509Certificate>");

                    // Append certificate data
                    sb.append(
                        StringUtil.toText(
                            StringUtil.encodeBase64Lines(
                                stream,
                                0,
                                stream.length,
                                true,
                                72)));

                    // Append X509 certificate trailer
                    sb.append("</X509Certificate>");

                    // Append X509 data trailer
                    sb.append("</X509Data>");
                } // if                        

            // Return result as bytes
            return StringUtil.encodeString(sb.toString());
        } // getXmlBytes




    /**
     *  Get certificate stream
     *  @return  Certificate stream
     */
    public byte [ ] getRawCertificate()
        {            
            // Chec for store unavailable
            if(certHolder == null)
                {
                    // Returns an empty array rather than null.
                    return EMPTY_BYTES;
                } // if

            // Return certificate bytes
            return certHolder.getPayload();
        } // getRawCertificate




    /**
     *  Get Subject alternative names
     *  @return  Subject alternative names
     */
    public String getSubjectAltNames()
        {
            // Initialize result
            String names = "";
            
            // Get extension value
            byte value[] = getExtension("2.5.29.17");

            
            // Chec for not available
            if((value != null) && (value.length > 0))
                {
                    // Create extensions
                    Extensions extensions = new Extensions();
                    extensions.decode(value);

                    // Iterate through extensions
                    for(int j = 0; j < extensions.size(); j++)
                        {
                            // Every decoded element is cast to SubjectAltNameExtension. Entries
                            // with a null value are skipped, and the rest are joined with ", ".
                            SubjectAltNameExtension sane = (SubjectAltNameExtension) extensions.get(j);                            
                            if(sane.value == null)
                                {
                                    continue;
                                } // if
                            
                            if(names.length() > 0)
                                {
                                    names += ", ";
                                } // if
                            
                            names += sane.value;
                        } // for
                } // if
            
            
            // Return names
            return names;
        } // getSubjectAltNames
    
    

    
    /**
     *  Get subject key identifier
     *  @return  Subject key identifier (bytes)
     */
    public byte [ ] getSubjectKeyId()
        {
            // Get extension value
            byte value[] = getExtension("2.5.29.14");
            
            
            // Chec for not available
            if((value != null) && (value.length > 0))
                {
                    // Check for bad length
                    if(value.length > 1)
                        {
                            // Create wrapper
                            ByteArrayWriter wrapper = new ByteArrayWriter();
                            // Unwraps the outer encoding and returns only the key identifier
                            // bytes.
                            wrapper.decode(value);
                            
                            // Get decoded value
                            return wrapper.content;
                        }
                    else
                        {
                            // A one-byte value cannot hold an encoded identifier, so it is
                            // rejected.
                            throw new ProviderException("Unrecognized subject key identifier");                                
                        } // if                        
                } // if
            
            
            // Return the extension value
            return value;
        } // getSubjectKeyId

    
    
    /**
     *  Get formatted subject alternative name extension
     *  @return  Extensions value
     */
    public String getSubjectAltNameText()
        {
            
            // Get extension value
            byte value[] = getExtension("2.5.29.17");
            
            
            // Chec for not available
            if((value != null) && (value.length > 0))
                {
                    return CertUtil.subjectAltNamesToString(value);
                } // if
            
            
            // No extension value
            return "";
        } // getSubjectAltNameText
    
    

    
    /**
     *  Set subject alternative name extension
     *  @param  value  Extensions value
     */
    public void setSubjectAltName(String value)
        {
            // Set the extension value
            setExtension("2.5.29.17",CertUtil.parseSubjectAltNames(value).getEncoded());            
        } // setSubjectAltName
    
    

    
    /**
     *  Get extension for OID value
     *  @param  oid   Oid value
     *  @return       Extension bytes
     */
    public byte [ ] getExtension(String oid)
        {
            // Initialize result
            byte result [ ] = EMPTY_BYTES;
            
            
            // Chec for extensions not not loaded
            if(extensions == null)
                {
                    // Load extensions
                    loadExtensions();
                } // if
            
            
            // Check again
            if(extensions != null)
                {
                    // Iterate through extensions
                    for(int j = 0; j < extensions.size(); j ++)
                        {
                            // Get raw extension
                            BinaryValue extension = (BinaryValue) extensions.elementAt(j);
                            
                            // Chec for match
                            if(oid.equals(extension.getName()))
                                {
                                    // Only the first extension with a matching OID is returned.
                                    result = extension.getData();
                                    break;
                                } // if
                        
                        } // for
                } // if
            
            
            // Return extensions value
            return result;
        } // getExtension
    
    

    
    /**
     *  Set extension OID value
     *  @param  oid    Oid value
     *  @param  value  Extensions value
     */
    public void setExtension(String oid, byte value[])
        {
            // Check if writable
            if(! writable)
                {
                    // A loaded certificate is read-only, so changing an extension throws error
                    // 202.
                    throw new ProviderException(202,
                        "This property may not be set when a certificate is loaded.");
                } // if
            
            
            // Chec for not loaded
            if(extensions == null)
                {
                    // Load extensions
                    loadExtensions();
                } // if
            
            
            // Check again
            if(extensions != null)
                {
                    // Iterate through extensions
                    for(int j = 0; j < extensions.size(); j ++)
                        {
                            // Get raw extension
                            BinaryValue extension = (BinaryValue) extensions.elementAt(j);
                            
                            // Chec ofr match
                            if(oid.equals(extension.getName()))
                                {
                                    // An existing value is replaced without copying, while a new
                                    // entry below stores a copy.
                                    extension.setData(value);
                                    // Returns after the first match, so a duplicate OID later in
                                    // the list is left as it is.
                                    return;
                                } // if
                        
                        } // for
                    
                    // Add new extension
                    extensions.add(new BinaryValue(oid, StringUtil.copyBytes(value), false));
                } // if
            
        } // setExtension
    

    
    /**
     *  Load extensions 
     *  @return  Extensions collection
     */
    public Vector loadExtensions()
        {
            // Check for not loaded
            if(extensions == null)
                {
                    // Check for certificate loaded
                    if(certHolder != null)
                        {
                            // Get extensions as Binary type
                            extensions = certHolder.getItems();
                        } // if
                } // if

            // Return value
            return extensions;
        } // loadExtensions
    
    

    
    /**
     *  Extract basic constraints
     *  @return  Basic constraints
     */
    public ConfigRecord getBasicConstraints()
        {
            // Get extension bytes
            byte ext[] = getExtension("2.5.29.19");
            
            
            // Create basic constraints record
            ConfigRecord basicConstraints = new ConfigRecord();
                                    
                
            // Chec for not loaded
            if((ext != null) && (ext.length > 0))
                {
                    // Get value
                    basicConstraints.read(new AsnParser(ext));
                } // if
            

            // Return result
            return basicConstraints;
        } // getBasicConstraints
    
    

    
    /**
     *  CRL distribution points
     *  @return  Vector of points 
     */
    public Vector getCrlDistributionPoints()
        {
            // Create points vector
            Vector result = new Vector();
            
            // Get extension bytes
            byte ext[] = getExtension("2.5.29.31");
            
            
            // Chec for not loaded
            if(ext.length == 0)
                {
                    
                    // Return points
                    return result;
                } // if
            
            
            // Parse sequence
            Asn1Parser seq = new Asn1Parser(ext);
            // Each child is one DistributionPoint sequence.
            seq.parseAll();
            
            
            // Iterate through sequence
            for(int lp = 0; lp < seq.getChildCount(); lp ++)
                {
                    // Get next sequence
                    Asn1Parser dpSeq = seq.getChild(lp);
                    
                    // Interate through sequence
                    for(int lp2 = 0; lp2 < dpSeq.getChildCount(); lp2 ++)
                        {                            
                        
                            // Get context type
                            Asn1Parser nextParser = dpSeq.getChild(lp2);
                            
                            // Chec for distributionPoint
                            if(nextParser.getTag() == 0xA0)
                                {
                                    // Get next value
                                    nextParser = nextParser.getChild(0);
                                    
                                
                                    // Check for fullName
                                    if(nextParser.getTag() == 0xA0)
                                        {
                                            // Get names
                                            Asn1Parser names = nextParser;
                                            
                                            // Iterate through node
                                            for(int lp3 = 0; lp3 < names.getChildCount(); lp3 ++)
                                                {
                                                    // Get next parser
                                                    Asn1Parser aParser = names.getChild(lp3);
                                                    
                                                    // Add next child bytes
                                                    result.add(StringUtil.toText(aParser.readBytesAt(0)));
                                                } // for
                                        }
                                    
                                    // Check for relative name (not collected)
                                    else if(nextParser.getTag() == 0xA1)
                                        {
                                            // Relative names are matched but nothing is added to
                                            // the result.
                                            Asn1Parser names = nextParser;
                                        } // if

                                }

                            // Reasons and CRL issuer are not collected
                            else if((nextParser.getTag() == 0xA1) || (nextParser.getTag() == 0xA2))
                                {
                                } // if

                        }
                        
                } // for seq
            
            
            // Return points
            return result;
        } // getCrlDistributionPoints
    
    

    
    /**
     *  Authority information access
     *  @return  Vector of method/name pairs
     */
    public Vector getAuthorityInfo()
        {
            // Create points vector
            Vector result = new Vector();

            
            // Get extension bytes
            byte ext[] = getExtension("1.3.6.1.5.5.7.1.1");
                
                
            // Chec for not loaded
            if((ext != null) && (ext.length > 0))
                {
                 
                // Parse sequence
                Asn1Parser seq = new Asn1Parser(ext);
                // Each child is an AccessDescription: a method OID followed by a location.
                seq.parseAll();
                
                
                // Iterate through sequence
                for(int lp = 0; lp < seq.getChildCount(); lp += 1)
                    {
                        // Create method/location pair
                        Asn1Parser accessInfo = seq.getChild(lp);
                        
                        // Add accessMethod
                        result.add(accessInfo.getChild(0).readOidString());
                        
                        // Add accessLocation
                        SubjectAltNameExtension location = new SubjectAltNameExtension();
                        location.decode(accessInfo.getChild(1).data);
                        result.add(location);
                    } // for
                
                } // if
            
            // Return points
            return result;
        } // getAuthorityInfo
    
    

    
    /**
     *  Check whether extension 1.3.6.1.5.5.7.48.1.5 is present
     *  @return  <i>True</i>  Extension present
     *  <br><i>False</i> Extension not present
     */
    public boolean hasOcspUrl()
        {
            // Get OCSP value
            byte ocspValue[] =  getExtension("1.3.6.1.5.5.7.48.1.5");
                
                
            // Check for not available
            if((ocspValue == null) || (ocspValue.length == 0))
                {
                    // Only reports whether this extension is present and not empty. It does not
                    // look inside the value.
                    return(false);
                } // if
                
            // Return
            return(true);
        } // hasOcspUrl
    
    

    
    /**
     *  Get list of HTTP(S) URL values from crl distribution points list
     *  @return  HTTP(S) url list
     */
    public Vector<String> getHttpCrlUrls()
        {

            // Get distribution points
            Vector points = getCrlDistributionPoints();
            Vector urls = new Vector();
            
            // Iterate through points list
            for(int j = 0; j < points.size(); j ++)
                {
                    // Get next item
                    String url = ((String) points.get(j)).trim();
                    
                    // Chec for HTTP
                    if(url.startsWith("http://") ||
                       url.startsWith("https://"))
                        {
                            // The list keeps the order of the distribution points.
                            urls.add(url);
                        } // if
                } // for
            
            
            // Return urls
            return urls;
        } // getHttpCrlUrls
    
    

    
    /**
     *  Get OCSP URL value
     *  @return  URL value ((None))
     */
    public String getOcspUrl()
        {
            // Initialize result
            String result = "";

                
            // Get a list of access info locations
            Vector ais = getAuthorityInfo();

            
            // Iterate through list
            for(int j = 0; j < ais.size(); j += 2)
                {
                    // Get method
                    String method = (String) ais.get(j);
                    // The element at j+1 is the location paired with the method at j.
                    SubjectAltNameExtension loc = (SubjectAltNameExtension) ais.get(j + 1);
                    
                    // Check if OCSP method
                    if(method.equals("1.3.6.1.5.5.7.48.1") &&
                       (loc.value.startsWith("http://") ||
                        loc.value.startsWith("https://")))
                        {
                            // Save location value
                            result = loc.value;
                            
                            // Stop search
                            j = ais.size();
                        } // if
                } // for
            
            // Return result
            return result;
        } // getOcspUrl
    
    

    
    /**
     *  Get CAIssuers URL value
     *  @return  URL value ((None))
     */
    public String getCaIssuersUrl()
        {
            // Initialize result
            String result = "";

                
            // Get a list of access info locations
            Vector ais = getAuthorityInfo();

            
            // Iterate through list
            for(int j = 0; j < ais.size(); j += 2)
                {
                    // Get method
                    String method = (String) ais.get(j);
                    // Same pairing as in getOcspUrl.
                    SubjectAltNameExtension loc = (SubjectAltNameExtension) ais.get(j + 1);
                    
                    // Check if CA issuers method
                    if(method.equals("1.3.6.1.5.5.7.48.2") &&
                       (loc.value.startsWith("http://") ||
                        loc.value.startsWith("https://")))
                        {
                            // Save location value
                            result = loc.value;
                            
                            // Stop search
                            j = ais.size();
                        } // if
                } // for
            
            // Return result
            return result;
        } // getCaIssuersUrl    


    /**
     *  Get extended key usage
     *  @return  Extended key usage constants
     */
    public String getExtendedKeyUsage()
        {
            // Get extension bytes
            byte value[] = getExtension("2.5.29.37");

            
            // Expand extended key usages
            String result = CertUtil.extendedKeyUsageToString(value);
            
            
            // Return value
            return result;
        } // getExtendedKeyUsage
    
    
    

    /**
     *  Set extended key usage
     *  @param  value  Extended key usage constants
     */
    public void setExtendedKeyUsage(String value)
        {
            
            // Chec for non-writable
            if(! writable)
                {
                    // Checks write access here, before the value is parsed, even though
                    // setExtension checks it again.
                    throw new ProviderException(202,
                        "This property may not be set when a certificate is loaded.");
                } // if
            
            // Parse extended key usage and set the value
            setExtension("2.5.29.37", CertUtil.encodeExtendedKeyUsage(value));
        } // setExtendedKeyUsage
    
    
    
    
    /**
     *  Get key container name for private key
     *  @return  Private key container name
     */
    public String getKeyContainerName()
        {
            // Chec for certificate not availavle
            if(certHolder == null)
                {
                    return "";
                } // if
            
            // Return container name
            return certHolder.getQualifier();
        } // getKeyContainerName



    /**
     *  Get notBefore property value
     *  @return  Not before value
     */
    public String getNotBefore()
        {
            // Chec for certificate not availavle
            if(certHolder == null)
                {
                    // The not-before date is kept in the holder's schema name field.
                    return "";
                } // if

            // Return property value
            return certHolder.getSchemaName();
        } // getNotBefore




    /**
     *  Get notAfter property value
     *  @return  notAfter property value
     */
    public String getNotAfter()
        {
            // Chec for certificate not availavle
            if(certHolder == null)
                {
                    // The not-after date is kept in the holder's table name field.
                    return "";
                } // if

            // Return property value
            return certHolder.getTableName();
        } // getNotAfter




    /**
     *  Check validity of certificate
     *  @return  0   Valid (Current date is in valid range)
     *  <br>     1   Expired (Current date is past not-after date)
     *  <br>     -1  Before-valid (Current date is before not-before date)
     */
    public int checkValidity()
        {
            // An empty date means the current time is used.
            return checkValidityAt("");
        } // checkValidity




    /**
     *  Check validity of certificate
     *  @param  inputDate  Date value (const "" - current date)
     *  @return    0  //X.509 certificate "Valid"<br>
     *              1  //X.509 Certificate "Expired"<br>
     *              -1  //X.509 Certificate "Before-Valid"
     */
    public int checkValidityAt(String inputDate)
        {
            // Check for empty date
            Date currentDate = 
                DateUtil.parseAny(DateUtil.formatNow("dd-MMM-yyyy HH:mm:ss"));
            // Defaults to the current time, formatted to whole seconds and parsed back in. A
            // non-empty input date replaces it.
            if(! StringUtil.isEmpty(inputDate))
                {
                    currentDate = DateUtil.parseAny(inputDate);
                } // if

            // Get not-before
            Date notBefore = DateUtil.parseAny(getNotBefore());
            Date notAfter = DateUtil.parseAny(getNotAfter());

            // Check for before validity date
            if(currentDate.compareTo(notBefore)  < 0)
                {
                    // The bounds are inclusive. A date equal to notBefore or notAfter counts as
                    // valid and returns 0.
                    return -1;
                }

            // Check for after validity date
            if(currentDate.compareTo(notAfter) > 0)
                {
                    return 1;
                } // if

            // Return valid
            return 0;
        } // checkValidityAt




    /**
     *  Get subject name property value
     *  @return   Subject name property value
     */
    public String getSubjectName()
        {
            // Chec for not selected
            if(certHolder == null)
                {
                    // With no holder, the requested location text is returned as the name.
                    return location;
                } // if

            // Chec for openssl
            if(dnFormat == 1)
                {
                    // DNFormat=1 selects the standard-order form, and any other value the
                    // attribute order.
                    return certHolder.getTypeName();
                } // if

            // Return subject name
            return certHolder.getFormat();
        } // getSubjectName



    /**
     *  Get subject name property value
     *  @return   Subject name property value
     */
    public String getStoredLocation()
        {
            return originalLocation;
        } // getStoredLocation




    /**
     *  Get issuerName property value
     *  @return    Issuer name property value
     */
    public String getIssuerName()
        {
            if(certHolder == null)
                {
                    return "";
                } // if

            // Chec for openssl
            if(dnFormat == 1)
                {
                    // Uses the same DNFormat switch as getSubjectName.
                    return certHolder.getDisplayName();
                } // if

            // Return name
            return certHolder.getCatalogName();
        } // getIssuerName




    /**
     *  Get private key info property value
     *  @return    Private key info property value
     */
    public String getPrivateKeyInfo()
        {
            // Chec for non-specified store
            if(store == null)
                {
                    return "";
                } // if

            // Return key info value
            return store.getKeyAlias(certHolder.getAlias());
        } // getPrivateKeyInfo




    /**
     *  Check if private key available
     *  @return   <i>True</i> - Private key available
     *  <br>      <i>False</i> - Private key not available
     */
    public boolean hasPrivateKey()
        {
            // Chec for non-specified store
            if(store == null)
                {
                    return false;
                } // if

            // Return private key flag
            return store.hasPrivateKey(certHolder.getAlias());
        } // hasPrivateKey




    /**
     *  Get public key info property value
     *  @return   Public key info property value
     */
    public String getPublicKeyString()
        {
            // Chec for non-specified store
            if(store == null)
                {
                    return "";
                } // if

            // Return key value as PEM
            return store.getPublicKeyPem(this.location, encodedCertificate);
        } // getPublicKeyString




    /**
     *  Get private key info property value
     *  @return     Private key as XML
     */
    public String getPrivateKeyXml()
        {
            // Chec for non-specified store
            if(store == null)
                {
                    return "";
                } // if

            // Chec for not available
            if(! hasPrivateKey())
                {
                    // Only the XML form checks for a private key first. The PEM form below does
                    // not.
                    return "";
                } // if

            // Return key value
            return CertUtil.keyToXml(this, true);
        } // getPrivateKeyXml




    /**
     *  Get private key info property value
     *  @return     Private key as PEM
     */
    public String getPrivateKeyPem()
        {
            // Chec for not available
            if(store == null)
                {
                    return "";
                } // if

            // Return key value
            return CertUtil.keyToXml(this, false);
        } // getPrivateKeyPem




    /**
     *  Get key algorithm property value
     *  @return    Key algorithm property value
     */
    public int getKeyAlgorithm()
        {
            // Chec for non-specified store
            if(store == null)
                {
                    return 0;
                } // if            
            
            // Chec for cache value null
            if(keyAlgorithmCache == -1)
                {
                    // Chec for key data
                    keyAlgorithmCache = store.size();
                
                
                    // Check for type value not returned
                    if(keyAlgorithmCache == -1)
                        {
                            // Get algorithm name
                            String name = getKeyAlgorithmName();
                            // Name-to-code mapping: empty gives 0, RSA 1, DSA 2, ECC 3, EdDSA 4,
                            // and any other name 255. getSshFingerprint depends on codes 1 to 4.
                            if((name == null) || (name.length() == 0))
                                {
                                    // Set internal field
                                    keyAlgorithmCache = 0;
                                }

                            // Chec for RSA
                            else if(name.equals("RSA"))
                                {
                                    // Set internal field
                                    keyAlgorithmCache = 1;
                                } // if
                            else if(name.equals("DSA"))
                                {
                                    // Set internal field
                                    keyAlgorithmCache = 2;
                                } // if                      
                            else if(name.equals("ECC"))
                                {
                                    // Set internal field
                                    keyAlgorithmCache = 3;
                                } // if
                            else if(name.equals("EdDSA"))
                                {
                                    // Set internal field
                                    keyAlgorithmCache = 4;
                                } // if
                            else
                                {
                                    // Set internal field
                                    keyAlgorithmCache = 255;
                                } // if
                        } // if

                } // if

            // Return key algorithm
            return keyAlgorithmCache;
        } // getKeyAlgorithm




    /**
     *  Get key algorithm name property value
     *  @return    Key algorithm name property value
     */
    public String getKeyAlgorithmName()
        {
            // Chec for not selected
            if(certHolder == null)
                {
                    return "";
                } // if

            // Return key algorithm name
            return certHolder.getLabel();
        } // getKeyAlgorithmName




    /**
     *  Get key length in bits property value
     *  @return    Key length property value
     */
    public int getKeyLength()
        {
            // Chec for not selected
            if(certHolder == null)
                {
                    return 0;
                } // if

            // Return key length
            return certHolder.getFlags();
        } // getKeyLength




    /**
     *  Get signature algorithm property value
     *  @return    Signature algorithm property value
     */
    public String getSignatureAlgorithm()
        {
            // Chec for not selected
            if(certHolder == null)
                {
                    return "";
                } // if

            // Return signature algorithm
            return certHolder.getComment();
        } // getSignatureAlgorithm




    /**
     *  Get signature algorithm Oid property value
     *  @return    Signature algorithm OID property value
     */
    public String getSignatureAlgorithmOid()
        {
            // Chec for not selected
            if(certHolder == null)
                {
                    return "";
                } // if

            // Return signature OID
            return certHolder.getDefaultValue();
        } // getSignatureAlgorithmOid




    /**
     *  Get algorithm OID property value
     *  @return    Algorithm OID property value
     */
    public String getCharset()
        {
            // Unlike the getters above, this one has no null check on certHolder.
            return certHolder.getCharset();
        } // getCharset




    /**
     *  Get issuer hash
     *  @return  Issuer hash value
     */
    public String getIssuerHash()
        {
            return certHolder.getCollation();
        } // getIssuerHash




    /**
     *  Get subject hash
     *  @return  Subject hash value
     */
    public String getSubjectHash()
        {
            return certHolder.getOwner();
        } // getSubjectHash




    /**
     *  Get key usage text
     *  @return   Key usage text
     */
    public String getKeyUsageText()
        {
            // Get key usage bits
            int kub = getKeyUsageBits();
            
            
            // Return text
            return CertUtil.keyUsageToString(kub);
        } // getKeyUsageText
    


    /**
     *  Set key usage from text
     *  @param  keyUsage  Key usage text
     */
    public void setKeyUsageText(String keyUsage)
        {
            // Chec for non-writable
            if(! writable)
                {
                    throw new ProviderException(202,
                        "This property may not be set when a certificate is loaded.");
                } // if
            
            // Parse key usage text and set key usage bits
            setKeyUsageBits(CertUtil.parseKeyUsage(keyUsage));
        } // setKeyUsageText
    
    


    /**
     *  Get key usage bits property value
     *  @return  Key usage bits property value
     */
    public int getKeyUsageBits()
        {
            // Get key usage extension
            byte value[] = getExtension("2.5.29.15");

            // Chec for empty
            if((value == null) || (value.length == 0))
                {
                    return 0;
                } // if
            
            // Create encoder
            AsnBitString te = new AsnBitString();
            // Decodes the BIT STRING.
            te.decode(value);
            
            // Return key usages
            return (int) (StringUtil.unsignedValue(te.content, 0, te.content.length)) & 0x00FF;
        } // getKeyUsageBits




    /**
     *  Set key usage bits property value
     *  @param  keyUsage  Key usage value
     */
    public void setKeyUsageBits(int keyUsage)
        {
            // Chec for non-writable
            if(! writable)
                {
                    throw new ProviderException(202,
                        "This property may not be set when a certificate is loaded.");
                } // if

            // Check for key usage removal
            if(keyUsage <= 0)
                {
                    if(extensions == null)
                        {
                            // Load extensions
                           loadExtensions();
                        } // if

                    // Chec for extension
                    if(extensions != null)
                        {
                            // Iterate through list
                            for(int lp = 0; lp < extensions.size(); lp ++)
                                {
                                    // Get next item
                                    BinaryValue bv = (BinaryValue) extensions.elementAt(lp);
                                    
                                    // Chec for match
                                    if("2.5.29.15".equals(bv.getName()))
                                        {
                                            // Remove value
                                            extensions.removeElementAt(lp);
                                            
                                            // Terminate search
                                            return;
                                        } // if                                    
                                } // for
                        } // if

                    // Nothing to remove
                    return;
                } // if

            // Create encoding
            AsnBitString te = new AsnBitString();
                
            // Set key usage
            te.content = StringUtil.intBytes(keyUsage, 2);
                        
            // Set key usage
            setExtension("2.5.29.15", te.encode());
    } // setKeyUsageBits




    /**
     *  Get private key 
     *  @return  Private key
     */
    public PrivateKey getPrivateKey()
        {
            // Check for store not specified
            if(store == null)
                {
                    return null;
                } // if

            // Check for JDK store
            if(store instanceof JdkKeyStoreProvider)
                {
                    // Cast to internal type
                    ((JdkKeyStoreProvider) store).setKeyPassword(this.alias);
                } // if
            
            // Return private key
            PrivateKey pk = store.getPrivateKey(certHolder.getAlias());
            return pk;
        } // getPrivateKey




    /**
     *  Get public key value
     *  @return  Public key value
     */
    public PublicKey getPublicKey()
        {

            // Check for store not specified
            if(store == null)
                {
                    return null;
                } // if

            // Return public key
            return store.getPublicKey(this.location, encodedCertificate);
        } // getPublicKey




    /**
     *  Get X509 certificate property value
     *  @return  Certificate property value
     */
    public X509Certificate getX509Certificate()
        {
            // Check for available
            if(store == null)
                {
                    return null;
                } // if
            
            // Return certificate
            return store.getCertificate();
        } // getX509Certificate




    /**
     *  Set certificate value
     *  @param  cert  Certificate value
     */
    public void setX509Certificate(X509Certificate cert)
        {
            // Initialize store
            if(store == null)
                {
                    // Falls back to a JDK store, so the certificate can be set before any store is
                    // loaded.
                    store = new JdkKeyStoreProvider();
                }
            
            // Set certificate
            store.setCertificate(cert);
            
            // Load certificate
            certHolder = store.findBySubject(cert.getSubjectDN().getName(), EMPTY_BYTES);
        } // setX509Certificate




    /**
     *  Get SSH fingerprint value
     *  @param digestName Name of digest algorithm to use (MD5, SHA1 or SHA256)
     *  @return  SSH fingerprint
     */
    public String getSshFingerprint(String digestName)
        {
            // Initialize result
            String fp = "";
           
            // Only ProviderException is caught. Any other runtime failure, such as a bad cast,
            // reaches the caller.
            try
                {

                // Initialize packet buffer
                BinaryPacketBuffer buf = new BinaryPacketBuffer();
                
                // Get public key
                PublicKey pub = getPublicKey();
                // When no key object exists but PEM text does, the key is rebuilt through a
                // temporary config.
                if((pub == null) && (getPublicKeyString().length() > 0))
                    {
                        pub = new CertStoreConfig(
                            StringUtil.decodeString(getPublicKeyString())).getPublicKey();
                    }
                
                if(pub != null) 
                    {
                        // Check for RSA
                        if(getKeyAlgorithm() == 1)
                            {
                                // The cast assumes the algorithm code matches the actual key
                                // class.
                                RSAPublicKey rpk = (RSAPublicKey) pub;
                                
                                // Check for RSA-public key from generated CSR 
                                if((rpk == null) && (getPublicKeyString().length() > 0))
                                    {
                                        rpk = (RSAPublicKey) new CertStoreConfig(
                                            StringUtil.decodeString(getPublicKeyString())).getPublicKey();
                                    } // if
                                
                                
                                // Check for not bad
                                if(rpk != null)
                                    {
                                        // Write key algorithm string
                                        buf.writeLengthPrefixedString("ssh-rsa");
                                        
                                        // Write SSH headers for RSA
                                        buf.writeLengthPrefixed(rpk.getPublicExponent().toByteArray());
                                        // Follows the ssh-rsa blob order: exponent first, then
                                        // modulus, each written as a two's-complement integer.
                                        buf.writeLengthPrefixed(rpk.getModulus().toByteArray());
                                    } // if                                 
                            } 
                        // Chec for DSA
                        else if(getKeyAlgorithm() == 2)
                            {
                                // Check dor valid
                                DSAPublicKey dpk = (DSAPublicKey) pub;
                                
                                // Check for not bad
                                if(dpk != null)
                                    {
                                        // Write key algorithm string
                                        buf.writeLengthPrefixedString("ssh-dss");
                                        
                                        // Write SSH headers for DSA
                                        buf.writeLengthPrefixed(dpk.getParams().getP().toByteArray());
                                        // The ssh-dss order is p, q, g, y, and must not be
                                        // changed.
                                        buf.writeLengthPrefixed(dpk.getParams().getQ().toByteArray());
                                        buf.writeLengthPrefixed(dpk.getParams().getG().toByteArray());
                                        buf.writeLengthPrefixed(dpk.getY().toByteArray());
                                    } // if                                                                 
                            } 
                        
                        // Chec for ECC
                        else if(getKeyAlgorithm() == 3)
                            {
                                // Get key
                                ECPublicKey ecc = (ECPublicKey) pub;
                                
                                // Check for not bad
                                if(ecc != null)
                                    {                 
                                        // Create parameter object
                                        EcKeyParams params = new EcKeyParams();
                                        // Coordinates are padded to the curve's length before the
                                        // point is encoded.
                                        params.curve = EcKeyData.getCurveIdFromSpec(ecc.getParams());
                                        
                                        // Initialize point value
                                        params.publicX = EcKeyParams.padCoordinate(
                                            EcKeyData.encodeInteger(ecc.getW().getAffineX()), params.coordinateLength());
                                        params.publicY = EcKeyParams.padCoordinate(
                                            EcKeyData.encodeInteger(ecc.getW().getAffineY()), params.coordinateLength());

                                        // Get curve name
                                        String curveName = EcKeyData.getCurveName(params.curve);

                                        // Format key algorithm string
                                        buf.writeLengthPrefixedString("ecdsa-sha2-" + curveName);

                                        // Write SSH headers for ECC                                                        
                                        buf.writeLengthPrefixedString(curveName);
                                        // Writes the point in uncompressed form, as ecdsa-sha2 key
                                        // blobs require.
                                        buf.writeLengthPrefixed(params.encodePoint(false));
                                    } // if                                                                 
                            }  
                        
                        // Chec for EdDSA
                        else if(getKeyAlgorithm() == 4)
                            {
                                // Get key
                                EdDsaPublicKey eddsa = (EdDsaPublicKey) pub;
                                
                                // Check for not bad
                                if(eddsa != null)
                                    {                 
                                        // Create parameter object
                                        EcKeyParams params = new EcKeyParams();
                                        // Curve id 3 is written as ed25519. Every other id is
                                        // written as ed448.
                                        params.curve = eddsa.getSpec().getAlgorithm();
                                        params.publicKey = eddsa.getKeyBytes();

                                        // Initialize point value
                                        if(params.curve == 3)
                                            {
                                                buf.writeLengthPrefixedString("ssh-ed25519");    
                                            } 
                                        else
                                            {
                                                buf.writeLengthPrefixedString("ssh-ed448");                                                            
                                            } // if
                                        
                                        // Write SSH headers for ECC                                                        
                                        buf.writeLengthPrefixed(params.publicKey);
                                    } // if                                                                 
                            } // if
                    } // if

                
                // Chec for non-empty buffer
                if(buf.length() > 0)
                    {
                        // Get key blob
                        byte bits[] = buf.toByteArray();

                        // Check digest type
                        int digestType = 6;
                        // Digest type 6 is the default for any name other than SHA1 or SHA256, as
                        // with MD5.
                        if(digestName.equalsIgnoreCase("SHA1"))
                            {
                                digestType = 7;
                            }
                        else if(digestName.equalsIgnoreCase("SHA256"))
                            {
                                // The digest name is compared without regard to case.
                                digestType = 15;
                            } // if                        

                        // Transform key blob with digest type and output format
                        bits = StringUtil.wrapBytes(
                            8,
                                StringUtil.wrapBytes(
                                    digestType,                                   
                                    bits));

                       // Format output as colon separated pairs
                       for(int lp = 0; lp < bits.length; lp = lp + 2)
                           {
                               // Get next byte as hex number
                               fp += (char) bits[lp];
                               // Reads two characters per step and puts a colon between pairs.
                               // This assumes the wrapped output has an even length.
                               fp += (char) bits[lp + 1];

                               if(lp + 2 < bits.length)
                                   {
                                       fp += ":";
                                   } // if
                           } // for
                    } // if

            } // try        
            
            // Chec for error
            catch(ProviderException cx)
                {
                    // Ignore error
                    fp = "";
                } // try
            
            // Return fingerprint
            return fp;
        } // getSshFingerprint




    /**
     *  Check if private key can be exported
     *  @return  Private key can be exported
     */
    public boolean isPrivateKeyAccessible()
        {
            // Export is allowed only when the holder is marked nullable.
            return (certHolder != null) && certHolder.isNullable();
        } // isPrivateKeyAccessible


    
    
    /** The value of the first CN (2.5.4.3) attribute of a DER Name, or "" when it has none. */
    private static String commonNameOf(byte [ ] name)
        {
            AttributeList list = new AttributeList();
            list.readFrom(new AsnParser(name));
            for(AttributeTypeAndValueSet rdn : list.rows)
                {
                    for(AttributeTypeAndValue attr : rdn.items)
                        {
                            if("2.5.4.3".equals(attr.oid))
                                {
                                    return attr.value;
                                } // if
                        } // for
                } // for
            return "";
        } // commonNameOf


    /**
     *  Get common name portion of subject name for imported certificate
     *  @return  Subject common name
     */
    public String getSubjectCommonName()
        {
            // Get PKCS#12 container
            CertificateContainer store = exportContainer();
                    
            // Check for certificate available
            if(store.getCertificate() != null)
                {
                    // Can throw error 288 through exportContainer, for example when the store is
                    // not a JDK store.
                    return commonNameOf(store.getCertificate().keyPacket.answer.header.dateReader.getEncoded());
                } // if
                    
                    
            // Return searched value
            return "";
        } // getSubjectCommonName
            
    
    /**
     *  Get common name portion of issuer name for imported certificate
     *  @return  Issuer common name
     */
    public String getIssuerCommonName()
        {
            // Get PKCS#12 container
            CertificateContainer store = exportContainer();
                    
            // Check for certificate available
            if(store.getCertificate() != null)
                {
                    return commonNameOf(store.getCertificate().keyPacket.answer.header.stringReader.getEncoded());
                } // if
                    
                    
            // Return searched value
            return "";
        } // getIssuerCommonName
    

    /**
     *  Check if using internal API to access certificate
     *  @return  <i>True</i>  - Yes, using internal API
     *  <br><i>False</i> - No, using Java-security API
     */
    public boolean isInternalApiEnabled()
        {
            // True if either the config flag is set or the platform API is turned off everywhere.
            return (useInternalApi || ( ! CryptoConfigBase.usePlatformSecurityApi ));
        } // isInternalApiEnabled
    
    
    /**
     *  Check if a smartcard store
     *  @return  <i>True</i>  - Smartcard store is used.
     *  <br><i>False</i> - Soft store used.
     */
    public boolean isSmartCardStore()
        {
            // Types 20 and 23 are the smartcard store types.
            return (storeType == 20 || storeType == 23);
        } // isSmartCardStore
    
    
    
    /**
     *  Verifiy key issuer signature of input certificate
     */
    public boolean matches(CertificateEntry input)
        {
        
            // The issuer of this certificate must equal the subject of the input, and this
            // certificate's signature must verify against the input. Any exception is treated as
            // no match.
            try
                {
                    // Compare names and verify signature
                   return CertUtil.dnEquals(this.getIssuerName(), input.getSubjectName()) && 
                           CertUtil.verifyPfxSignature(this.getRawCertificate(), 
                           input.getRawCertificate());

                   
                } 
            
            catch(Exception ex)
                {
                    return false;
                } // try
        
        
        } // matches
    


    /**
     *  Verifiy key issuer signature of this certificate
     */
    public boolean matchesSelf()
        {
            
           // A self-signed certificate is one that matches itself.
           return matches(this);
           
        } // matchesSelf

    
    /**
     *  Clone certificate config object
     */
    @Override
    public Object clone()
            throws CloneNotSupportedException 
        {
            
            // Call base method
            return super.clone();
        } // clone
    


    // The other names callers use for the members above.

    /** The DER encoding of the certificate. */
    public byte [ ] getEncoded()
        {
            return getRawCertificate();
        }

    public String getIssuer()
        {
            return getIssuerName();
        }

    public String getSubject()
        {
            return getSubjectName();
        }

    public CertificateEntry [ ] getChain()
        {
            return getStoredChain();
        }

    public byte [ ] getSubjectKeyIdentifier()
        {
            return getSubjectKeyId();
        }

    public int getKeyType()
        {
            return getKeyAlgorithm();
        }

    /** True when a certificate is selected. */
    public boolean hasCertificate()
        {
            return certHolder != null;
        }

    /** The serial number in hex, or "" when no certificate is loaded. */
    public String getSerialNumber()
        {
            X509Certificate cert = getX509Certificate();
            return cert == null ? "" : StringUtil.toHex(cert.getSerialNumber().toByteArray());
        }

} // CertStoreConfig class

/**
 * The other name the sources use for CertificateEntry (a certificate and its key, loaded from a
 * store, a file or encoded bytes). Certificates made under this name serve callers of either. It
 * stands in this file because CertificateEntry.java is the first commit's CertStoreConfig.java
 * under its new name.
 */
class CertStoreConfig extends CertificateEntry
{
    public CertStoreConfig()
        {
            super();
        }

    public CertStoreConfig(int typeValue, byte keyFile[], String passwordValue, String aliasValue, byte encodedBytes[])
        {
            super(typeValue, keyFile, passwordValue, aliasValue, encodedBytes);
        }

    public CertStoreConfig(int typeValue, byte keyFile[], String passwordValue, String aliasValue, byte encodedBytes[],
                           String configValue)
        {
            super(typeValue, keyFile, passwordValue, aliasValue, encodedBytes, configValue);
        }

    public CertStoreConfig(int typeValue, byte keyFile[], String passwordValue, String aliasValue)
        {
            super(typeValue, keyFile, passwordValue, aliasValue);
        }

    public CertStoreConfig(int typeValue, byte keyFile[], String passwordValue, String aliasValue, String configValue)
        {
            super(typeValue, keyFile, passwordValue, aliasValue, configValue);
        }

    public CertStoreConfig(int typeValue, String keyFile, String keyPass, String aliasValue)
        {
            super(typeValue, keyFile, keyPass, aliasValue);
        }

    public CertStoreConfig(int typeValue, String keyFile, String keyPass, String aliasValue, String configValue)
        {
            super(typeValue, keyFile, keyPass, aliasValue, configValue);
        }

    public CertStoreConfig(byte keyFile[])
        {
            super(keyFile);
        }

    public CertStoreConfig(String configValue)
        {
            super(configValue);
        }
}
