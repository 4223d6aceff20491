/*
 * Reads profiles from a signed archive stored at a local path or at a URL whose scheme starts with
 * http, and checks signatures when asked to. A remote archive is downloaded once to a temp file;
 * every later open reuses that file, and close deletes it. Each public read opens a new
 * ProfileArchive, which collects extracted entry bytes through its ResultSink callbacks into a map
 * keyed by upper-cased name. ManifestReader walks the name: value pairs of .MF and .SF files. list
 * and getProperties cache their results. A validating read checks the manifest digest against the
 * .SF and the entry digest against the manifest before decoding the entry as UTF-8. exists and
 * resolve use the manifest's SensitiveProfileProps list to mask connection values.
 */
package SelveVik;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SignedProfile implements Resolver
{
  /**
   * Canonical spellings of manifest keys. normalizeKey maps case-insensitive matches onto these,
   * so a lookup such as SensitiveProfileProps succeeds whatever case the manifest uses.
   */
  private static String[] KNOWN_KEYS = {
    "AppCfg",
    "ConnectionDefaults",
    "RequiredProperties",
    "SensitiveProfileProps",
    "TestQuery",
    "TestTable",
    "Updated"
  };

  private String location;
  /**
   * Local copy of a downloaded remote archive. It is set only after a download completes, reused
   * by openProfileStream and deleted by close.
   */
  private String tempFilePath;
  /**
   * Names of the top-level .rsd and .rsb entries, cached on the first call to list.
   */
  private List<String> entries;
  /**
   * Manifest main attributes, cached by getProperties or by a validated read.
   */
  private Hashtable<String,String> properties;

  public SignedProfile(String location)
  {
    this.location = location;
  }

  @Override
  public List<String> list() throws Exception
  {
    // The archive is opened and scanned only on the first call; later calls return the same list
    // object.
    if (this.entries == null)
    {
      ProfileArchive jar = new ProfileArchive();
      try
      {
        jar.open(openProfileStream());
        jar.scanEntries();
        this.entries = jar.getSignatureNames();
      }
      finally
      {
        // Errors from close are swallowed so they cannot replace an exception thrown in the try
        // block.
        try { jar.close(); } catch(Exception ex) {}
      }
    }
    return this.entries;
  }

  public Hashtable<String,String> getProperties() throws Exception
  {
    if (this.properties == null)
    {
      ProfileArchive archive = new ProfileArchive();
      try
      {
        archive.open(this.openProfileStream());
        archive.scanEntries();
        String manifestPath = archive.getManifestFile();
        // An archive without a .MF entry yields an empty table, which is cached, so the archive is
        // not reopened on later calls.
        if (StringUtil.isEmpty(manifestPath))
        {
          this.properties = new Hashtable<String,String>();
        }
        else
        {
          // readEntry only returns bytes that have already been extracted, so extraction must come
          // first.
          archive.extractAll(manifestPath);
          byte[] bytes = archive.readEntry(manifestPath);
          this.properties = this.parseProperties(bytes);
        }
      }
      finally
      {
        try { archive.close(); } catch(Exception ex) {}
      }
    }
    return this.properties;
  }

  @Override
  public String describe()
  {
    return this.location;
  }

  @Override
  public String read(String name, boolean validate) throws Exception
  {
    if (StringUtil.isEmpty(name))
    {
      throw ErrorBuilder.create(ErrorCategory.CORE, "The profile name is empty.");
    }

    ProfileArchive archive = new ProfileArchive();
    try
    {
      archive.open(this.openProfileStream());
      byte[] data;
      String signatureBlock = null;
      // Scanning, which is what finds the signature block, happens only when validate is set.
      // Without it, signatureBlock stays null and the unverified branch is taken.
      if (validate)
      {
        archive.scanEntries();
        signatureBlock = archive.getSignatureBlock();
      }

      // An archive with no .RSA or .DSA entry is also read unverified, even when validate is true.
      if (!StringUtil.isEmpty(signatureBlock))
      {
        String signatureFile = archive.getSfFile();
        String manifestFile = archive.getManifestFile();
        if (StringUtil.isEmpty(signatureFile) || StringUtil.isEmpty(manifestFile))
        {
          throw ErrorBuilder.create(ErrorCategory.CORE, "Unable to find the signature file or manifest in the profile archive.");
        }

        // The four names are joined with '|' into a single extraction path, for example
        // 'a.rsd|META-INF/X.RSA|META-INF/X.SF|META-INF/MANIFEST.MF'. Each part is then read
        // separately from the collected entries.
        String entryPath = StringUtil.formatMessage("{0}|{1}|{2}|{3}", new String[] { name, signatureBlock, signatureFile, manifestFile });

        // Read the signature files.
        archive.extractAll(entryPath);
        byte[] digSig = archive.readEntry(signatureBlock);
        byte[] signatureBytes = archive.readEntry(signatureFile);
        byte[] manifestBytes = archive.readEntry(manifestFile);
        if (digSig == null || signatureBytes == null || manifestBytes == null)
        {
          throw ErrorBuilder.create(ErrorCategory.CORE, "Unable to find the signature file, digital signature or manifest file in the profile archive.");
        }

        // Verify signature file.
        if (!this.verifySignatureFile(signatureBytes, digSig))
        {
          throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid signature digest for .SF file.");
        }

        // The checks run in a fixed order: the .SF call, then the whole-manifest digest listed in
        // the .SF, then the entry digest. A manifest that fails is therefore rejected before the
        // entry is read.
        if(this.verifyManifestFile(manifestBytes, signatureBytes))
        {
          data = archive.readEntry(name);
          if (data == null)
          {
            throw ErrorBuilder.create(ErrorCategory.CORE, "Unable to find the '{0}' profile in the profile archive.", new Object[] { name });
          }

          if(!verifyNamedDigest(name, data, signatureBytes, manifestBytes))
          {
            throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid signature digest for '{0}' file.", new Object[] { name });
          }

          // If the properties are not loaded yet, take them from the manifest.
          if(this.properties == null)
          {
            // The manifest bytes are already in memory, so no second archive open is needed to
            // fill the cache.
            this.properties = this.parseProperties(manifestBytes);
          }
        }
        else
        {
          throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid signature digest for .MF file.");
        }
      }
      else
      {
        // No signature block: extract only the requested entry.
        archive.extractAll(name);
        data = archive.readEntry(name);
      }

      // This check catches the unverified branch, where a missing entry leaves data null; the
      // signed branch has already thrown in that case.
      if (data == null)
      {
        throw ErrorBuilder.create(ErrorCategory.CORE, "Unable to find the '{0}' profile in the profile archive.", new Object[] { name });
      }

      return StringUtil.decode(data, "utf-8");
    }
    finally
    {
      try { archive.close(); } catch(Exception ex) {}
    }
  }

  @Override
  public boolean exists(String key)
  {
    try
    {
      // Any failure while loading properties, such as an unreadable archive, makes the key count
      // as not sensitive.
      Hashtable<String,String> props = this.getProperties();
      if (props.containsKey("SensitiveProfileProps"))
      {
        // Keys are compared case-insensitively with each item of the comma-separated list. For
        // example, 'User,Password' makes exists("password") return true.
        String[] sensitiveKeys = StringUtil.split(props.get("SensitiveProfileProps"), ",");
        for (int i=0; i < sensitiveKeys.length; i++)
        {
          if (StringUtil.equalsIgnoreCase(key, sensitiveKeys[i]))
          {
            return true;
          }
        }
        return false;
      }
      else
      {
        return false;
      }
    }
    catch(Exception ex)
    {
      return false;
    }
  }

  @Override
  public String resolve(String value, String defaultValue)
  {
    String newValue = "";
    try
    {
      // Rebuilds the string one pair at a time, ending each pair with ';'. Sensitive keys get
      // defaultValue and other keys get p.getDefaultValue(). For example, with Password sensitive
      // and defaultValue 'x', the Password pair becomes 'Password=x;'.
      ConnectionPair[] pairs = ConnectionStringParser.parsePairs(value);
      for (ConnectionPair p : pairs)
      {
        if (this.exists(p.type))
          newValue += p.type + "=" + defaultValue + ";";
        else
          newValue += p.type + "=" + p.getDefaultValue() + ";";
      }
    }
    catch (Exception ex)
    {
      // A parse failure replaces the whole result with defaultValue rather than returning a
      // partial string.
      newValue = defaultValue;
    }
    return newValue;
  }

  @Override
  public void close()
  {
    // Only a downloaded temp file is deleted; a local archive is left in place, and deletion
    // errors are ignored.
    if (this.tempFilePath != null)
    {
      try
      {
        StringUtil.deleteFile(this.tempFilePath);
      }
      catch(Exception ex) {}
    }
  }

  /**
   * Returns the KNOWN_KEYS spelling of a key that matches ignoring case, so 'testquery' becomes
   * 'TestQuery'. Unknown keys are returned unchanged.
   */
  private static String normalizeKey(String key)
  {
    for (int i=0; i < KNOWN_KEYS.length; i++)
    {
      String knownKey = KNOWN_KEYS[i];
      if (StringUtil.equalsIgnoreCase(knownKey, key))
      {
        return knownKey;
      }
    }

    return key;
  }

  private Hashtable<String,String> parseProperties(byte[] data) throws Exception
  {
    ManifestReader reader = new ManifestReader(data);
    Hashtable<String,String> props = new Hashtable<String,String>();
    while(reader.nextPair())
    {
      // The first 'Name' attribute begins the per-entry sections of a manifest, so only the main
      // attributes before it are kept.
      if(StringUtil.equalsIgnoreCase("NAME", reader.getName()))
      {
        break;
      }

      // For duplicate keys, the last value wins because put overwrites the earlier one.
      props.put(normalizeKey(reader.getName()), reader.getValue());
    }
    return props;
  }

  private InputStream openProfileStream() throws Exception
  {
    String path = this.location;

    if (StringUtil.isEmpty(path))
    {
      throw ErrorBuilder.create(ErrorCategory.CORE, "Unable to open profile package, the 'Location' property is required.");
    }

    // Remote locations are downloaded to a temp file first.
    boolean http = false;
    // A path that URI.create rejects, such as a Windows path with backslashes, is treated as
    // local, and so is a drive-letter scheme such as 'C'.
    try
    {
      URI uri = URI.create(path);
      http = StringUtil.startsWith(uri.getScheme(), "http", true);
    }
    catch (Exception ignore)
    {
    }

    if (http)
    {
      // Download only once and keep the temp file path.
      if (StringUtil.isEmpty(this.tempFilePath))
      {
        // The check is repeated under the instance lock so that concurrent first opens download
        // only once; the outer check avoids taking the lock once the file exists.
        synchronized(this)
        {
          if (StringUtil.isEmpty(this.tempFilePath))
          {
            // The temp file name is a hash of the location, so the same URL always maps to the
            // same file. Any stale copy is deleted before downloading.
            Hash128Builder hash = new Hash128Builder();
            hash.putString(this.location);

            String output = StringUtil.resolvePath(PathUtils.getTempDir(), hash.digest());

            if (StringUtil.exists(output))
            {
              StringUtil.deleteFile(output);
            }

            InputStream in = null;
            OutputStream out = null;

            try
            {
              in = new HttpFileSystem().openInput(path, "r", false);
              out = ProtectedFileIO.openOutput(EncryptionSettings.DEFAULT, output, 2, true);

              byte[] buffer = new byte[10240];
              int len;
              // Copies in chunks of 10240 bytes until read returns 0 or -1.
              while ((len = in.read(buffer, 0, 10240)) > 0)
              {
                out.write(buffer, 0, len);
              }

              // The path is set only after the copy finishes, so a failed download never leaves a
              // partial file cached.
              this.tempFilePath = output;
            }
            catch(Exception ex)
            {
              // Delete file in case of failures.
              try
              {
                StringUtil.deleteFile(output);
              }
              catch(Exception ignore) {}
              throw ex;
            }
            finally
            {
              if (in != null)
              {
                try { in.close(); } catch(Exception ex) {}
              }

              if (out != null)
              {
                try { out.close(); } catch(Exception ex) {}
              }
            }
          }
        }
      }

      path = this.tempFilePath;
    }

    // Both local paths and the downloaded copy are opened through LocalFileService.
    return new LocalFileService(null).openInput(path, "r", false);
  }

  private boolean verifySignatureFile(byte[] signatureFile, byte[] signatureBlock) throws Exception
  {
    // Base64-encodes the .SF bytes and the signature block and passes them to the cipher wrapper
    // as a VerifyMessageSignature request. The method returns true whenever that call returns
    // without throwing.
    TripleDesCipherWrapper cipher = new TripleDesCipherWrapper();
    cipher.decrypt(
      "VerifyMessageSignature=" +
      StringUtil.encodeBase64String(signatureFile) +
      "," +
      StringUtil.encodeBase64String(signatureBlock));
    return true;
  }

  private boolean verifyManifestFile(byte[] manifestFile, byte[] signatureFile) throws Exception
  {
    // Find digest attribute.
    String algorithm = null;
    String digestString = null;

    SignatureDigest digest = null;

    ManifestReader reader = new ManifestReader(signatureFile);
    while(reader.nextPair())
    {
      // Takes the first attribute whose name ends in -DIGEST-MANIFEST, such as
      // 'SHA-256-Digest-Manifest'. Its Base64 value is the digest of the whole manifest.
      if (StringUtil.endsWith(reader.getName(), "-DIGEST-MANIFEST", true))
      {
        algorithm = reader.getName();
        digestString = reader.getValue();
        break;
      }
    }

    if (StringUtil.isEmpty(algorithm) || StringUtil.isEmpty(digestString))
    {
      throw ErrorBuilder.create(ErrorCategory.CORE, "Unable to find the 'DIGEST-MANIFEST' attribute in .SF file.");
    }

    byte[] expected = StringUtil.decodeBase64Bytes(digestString);
    digest = new SignatureDigest();
    digest.name = algorithm;
    digest.digest = expected;

    return this.verifyDigest(digest, manifestFile);
  }

  private boolean verifyNamedDigest(String name, byte[] data, byte[] signatureFile, byte[] manifestFile) throws Exception
  {
    // findEntryDigest first checks the entry's manifest section against the .SF, and only then
    // returns the manifest's digest of the entry. That digest is compared here with the entry
    // bytes.
    SignatureDigest digest = this.findEntryDigest(name, manifestFile, signatureFile);
    if (digest == null || digest.name == null || digest.digest == null)
    {
      throw ErrorBuilder.create(ErrorCategory.CORE, "Unable to find the '{0}' digest in the .MF file", new Object[] { name });
    }
    return this.verifyDigest(digest, data);
  }

  private boolean verifyDigest(SignatureDigest digest, byte[] data) throws Exception
  {
    MessageDigestStreamWrapper hash = new MessageDigestStreamWrapper();

    // The algorithm is chosen from the prefix of the attribute name: 'SHA1-Digest' selects index 0
    // and 'SHA-256-Digest' selects index 2. Any other prefix, such as MD5, is rejected.
    if (StringUtil.startsWith(digest.name, "SHA1", true))
    {
      hash.setAlgorithmIndex(0);
    }
    else if (StringUtil.startsWith(digest.name, "SHA-256", true))
    {
      hash.setAlgorithmIndex(2);
    }
    else
    {
      throw ErrorBuilder.create(ErrorCategory.CORE, "Unsupported algorithm '{0}'.", new Object[] { digest.name });
    }

    hash.update(data, 0, data.length);
    hash.setHmacEnabled(false);
    hash.computeDigest();
    byte[] computedDigest = hash.getDigest();
    // The expected and computed digests must match in length and in every byte.
    return digestEquals(digest.digest, computedDigest);
  }

  private SignatureDigest findEntryDigest(String entryName, byte[] manifestFile, byte[] signatureFile) throws Exception
  {
    byte[] section = this.extractSection(manifestFile, entryName);
    if (section == null)
    {
      throw ErrorBuilder.create(ErrorCategory.CORE, "Unable to find the '{0}' digest in the .MF file", new Object[] { entryName });
    }
    // The .SF digest for an entry covers that entry's manifest section, so the raw section bytes
    // are hashed here rather than the entry data.
    SignatureDigest digest = this.findAttributeDigest(entryName, signatureFile);
    if (digest == null || digest.name == null || digest.digest == null)
    {
      throw ErrorBuilder.create(ErrorCategory.CORE, "Unable find the '{0}' digest in the .SF file.", new Object[] { entryName });
    }

    if(!this.verifyDigest(digest, section))
    {
      throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid signature file digest.");
    }

    // Once the section has checked out, the digest returned is the manifest's own digest of the
    // entry content.
    digest = this.findManifestDigest(entryName, manifestFile);
    return digest;
  }

  private SignatureDigest findAttributeDigest(String name, byte[] signatureBytes) throws Exception
  {
    ManifestReader reader = new ManifestReader(signatureBytes);
    SignatureDigest digest = null;
    while(reader.nextPair())
    {
      // Finds the first pair whose value equals the name, as in 'Name: a.rsd', and takes the next
      // pair as the digest, for example 'SHA-256-Digest: <base64>'. If no pair follows, null is
      // returned.
      if (StringUtil.equalsIgnoreCase(reader.getValue(), name))
      {
        if (reader.nextPair())
        {
          digest = new SignatureDigest();
          digest.name = reader.getName();
          digest.digest = StringUtil.decodeBase64Bytes(reader.getValue());
        }

        break;
      }
    }
    return digest;
  }

  private SignatureDigest findManifestDigest(String name, byte[] manifestBytes) throws Exception
  {
    ManifestReader reader = new ManifestReader(manifestBytes);
    SignatureDigest digest = null;
    while(reader.nextPair())
    {
      // Same lookup as findAttributeDigest, but over the manifest, so the digest found covers the
      // entry's content.
      if (StringUtil.equalsIgnoreCase(reader.getValue(), name))
      {
        if (reader.nextPair())
        {
          digest = new SignatureDigest();
          digest.name = reader.getName();
          digest.digest = StringUtil.decodeBase64Bytes(reader.getValue());
        }
        break;
      }
    }
    return digest;
  }

  private byte[] extractSection(byte[] manifestFile, String entryName) throws Exception
  {
    byte[] content = null;

    // Locate the entry name and return its section, from the start of that line up to the next blank line.
    int index = indexOfIgnoreCase(manifestFile, StringUtil.getBytes(entryName, "utf-8"));
    // The name is matched case-insensitively anywhere in the manifest, so its first occurrence
    // decides which section is used.
    if (index > -1)
    {
      int start = findLineStart(manifestFile, index);
      int end = findLineEnd(manifestFile, index);

      // If no line break follows the name, null is returned and the caller reports a missing
      // digest.
      if (end > -1)
      {
        // end is the index of the line break that closes the section, and it is included, hence
        // the +1. For example, start 10 and end 49 copy 40 bytes.
        content = new byte[end + 1 - start];
        System.arraycopy(manifestFile, start, content, 0, content.length);
      }
    }
    return content;
  }

  private static int findLineStart(byte[] data, int start)
  {
    // Walks back from the match to the byte after the previous CR or LF, or to 0 at the start of
    // the data.
    for (int i=start; i > -1; i--)
    {
      byte b = data[i];
      if (b == 13 || b == 10)
      {
        return i + 1;
      }
    }
    return 0;
  }

  private static int findLineEnd(byte[] data, int start)
  {
    int newStart = start;
    int end = findLineBreak(data, newStart);

    // Moves from one line break to the next and stops when a break is immediately followed by
    // another. It then returns the index of that blank line's break. If the data runs out first,
    // it returns the last break found, or -1.
    while (end != -1 && end + 1 < data.length)
    {
      byte b = data[end + 1];
      newStart = end + 1;
      end = findLineBreak(data, newStart);
      if (b == 13 || b == 10)
      {
        // There is a second line break.
        break;
      }
    }
    return end;
  }

  private static int findLineBreak(byte[] data, int start)
  {
    // Returns the index where a line ends. A CRLF counts as one break at its LF, and a lone CR
    // counts as a break at the CR. Returns -1 if no break remains.
    for (int i=start; i < data.length; i++)
    {
      byte b = data[i];
      if (b == 10)
      {
        return i;
      }
      else if(b == 13)
      {
        if (i + 1 < data.length)
        {
          byte b2 = data[i + 1];
          if (b2 == 10)
          {
            return i + 1;
          }
          else
          {
            return i;
          }
        }
        else
        {
          return i;
        }
      }
    }
    return -1;
  }

  private static int indexOfIgnoreCase(byte[] data, byte[] value)
  {
    if (data == null || value == null)
      return -1;

    if (data.length < value.length)
      return -1;

    // For each start position, a byte mismatch is allowed only when the data byte is an ASCII
    // letter and the pattern byte is the same letter in the other case.
    for (int i=0; i < data.length; i++)
    {
      int j = 0;
      for (; j < value.length; j++)
      {
        // Returns -1 as soon as the pattern would run past the end, because no later start can fit
        // either.
        if (i + j >= data.length)
          return -1;

        byte b1 = data[i + j];
        byte b2 = value[j];
        if(b1 != b2)
        {
          if (b1 >= 97 && b1 <= 122)
          {
            if (b1 - 32 != b2) // Lowercase
              break;
          }
          else if(b1 >= 65 && b1 <= 90)
          {
            if (b1 + 32 != b2) // Uppercase
              break;
          }
          else
          {
            break;
          }
        }
      }

      if (j == value.length)
        return i;
    }
    return -1;
  }

  private static boolean digestEquals(byte[] expected, byte[] actual)
  {
    // Two null digests count as equal; a single null or a difference in length counts as
    // different.
    if (expected == null && actual == null)
    {
      return true;
    }

    if (expected == null || actual == null)
    {
      return false;
    }

    if (expected.length != actual.length)
    {
      return false;
    }

    for (int i=0; i < expected.length; i++)
    {
      if (expected[i] != actual[i])
      {
        return false;
      }
    }

    return true;
  }


  /**
   * Pairs a digest attribute name, which verifyDigest uses to choose the algorithm, with the
   * decoded digest bytes.
   */
  class SignatureDigest
  {
    public String name;
    public byte[] digest;

    public SignatureDigest()
    {
    }
  }

  /**
   * Reads manifest-style 'Name: value' text one pair at a time through nextPair, getName and
   * getValue; position holds the read point between calls.
   */
  class ManifestReader
  {
    private byte[] data;
    private int position;
    private String name;
    private String value;
    private GrowableByteBuffer buffer;

    public ManifestReader(byte[] data)
    {
      this.data = data;
      this.position = 0;
      this.buffer = new GrowableByteBuffer();
    }

    public String getName()
    {
      return this.name;
    }

    public String getValue()
    {
      return this.value;
    }

    public boolean nextPair() throws Exception
    {
      // The name runs up to the first ':'. The value stops only at a 0 byte or at a new line that
      // does not begin with a space, so continuation lines are joined into it.
      this.name = readToken(':');
      if (this.name == null)
      {
        return false;
      }

      this.value = readToken('\0');
      return true;
    }

    private String readToken(char tag) throws Exception
    {
      // Returns null at the end of the data, which makes nextPair report false.
      if (position >= data.length)
        return null;

      int end = -1;
      boolean lineEnd = false;
      this.buffer.reset();

      for (int i=this.position; i < data.length; i++)
      {
        byte ch = data[i];

        // Leading spaces are skipped, such as the one after 'Name:'.
        if (ch == ' ' && buffer.length() == 0)
          continue;

        if (ch == (byte)tag)
        {
          end = i + 1;
          break;
        }
        else if (ch == 13 || ch == 10)
        {
          // The line break itself is not stored; the next byte decides whether the token
          // continues.
          lineEnd = true;
          continue;
        }
        else
        {
          if (lineEnd)
          {
            if (ch != ' ')
            {
              end = i;
              break;
            }
            else
            {
              // A line that begins with a space continues the token: the space is dropped and the
              // rest is appended, so 'abc\r\n def' reads as 'abcdef'.
              lineEnd = false;
            }
          }
          else
          {
            this.buffer.append(ch);
          }
        }
      }

      // If no stop byte appears, the token consumes the rest of the data.
      if (end == -1)
      {
        end = data.length;
      }

      this.position = end;
      return StringUtil.decode(this.buffer.toByteArray(), "utf-8");
    }
  }


  /**
   * Wraps one archive stream in a ManifestArchiveWrapper that reports back through this
   * ResultSink. The sink expects writeFlags before an entry's writeData calls and writeCount after
   * them, and writeCount stores the bytes where readEntry finds them.
   */
  class ProfileArchive implements ResultSink
  {
    private List<String> entries;
    private String sfFile;
    private String signatureFile;
    private String manifestFile;
    /**
     * Maps upper-cased entry names to their extracted bytes.
     */
    private Hashtable<String,byte[]> digests = new Hashtable<String,byte[]>();

    private GrowableByteBuffer buffer;
    private String currentName;
    /**
     * Error recorded by the sink callbacks; extractAll rethrows it, wrapped.
     */
    private Exception error;

    private InputStream stream;
    private ManifestArchiveWrapper session;

    public ProfileArchive()
    {
    }

    public void open(InputStream stream)
    {
      // Only the first open binds a stream; later calls keep the original one.
      if (this.session == null)
      {
        this.session = new ManifestArchiveWrapper(this, this);
        this.session.setIdentity(stream);
        this.stream = stream;
      }
    }

    public void close() throws Exception
    {
      // The wrapper is disconnected before the stream is closed; closing an archive that was never
      // opened does nothing.
      if (this.session != null)
      {
        this.session.disconnect();
      }

      if (this.stream != null)
      {
        this.stream.close();
      }
    }

    public void scanEntries()
    {
      // Scanning runs once per archive and sorts entries by parent folder. Root .rsd and .rsb
      // entries are listed as profiles, and META-INF .sf, .rsa, .dsa and .mf entries fill the
      // signature fields.
      if (this.entries == null)
      {
        this.entries = new ArrayList<String>();
        this.session.connect();
        int count = this.session.getItemCount();
        for (int i=0; i < count; i++)
        {
          String path = this.session.getItemName(i);
          String folderName = StringUtil.getParentPath(path);

          // A root entry may report an empty parent, or a lone slash or backslash, as its parent.
          if (StringUtil.isEmpty(folderName) ||
            StringUtil.equalsIgnoreCase("\\", folderName) ||
            StringUtil.equalsIgnoreCase("/", folderName))
          {
            if (StringUtil.endsWith(path, ".rsd", true) ||
              StringUtil.endsWith(path, ".rsb", true))
            {
              this.entries.add(this.session.getItemName(i));
            }
          }
          else if (StringUtil.equalsIgnoreCase("META-INF", folderName))
          {
            if (StringUtil.endsWith(path, ".sf", true))
            {
              this.sfFile = this.session.getItemName(i);
            }
            else if (StringUtil.endsWith(path, ".rsa", true))
            {
              // A later .rsa or .dsa entry overwrites an earlier one, so the last signature block
              // listed is the one used.
              this.signatureFile = this.session.getItemName(i);
            }
            else if (StringUtil.endsWith(path, ".dsa", true))
            {
              this.signatureFile = this.session.getItemName(i);
            }
            else if (StringUtil.endsWith(path, ".mf", true))
            {
              this.manifestFile = this.session.getCurrentPath();
            }
          }
        }
      }
    }

    public void extractAll(String path) throws Exception
    {
      if (!StringUtil.isEmpty(path))
      {
        // The options are applied before setPath so that they affect this extraction. Errors from
        // the sink are checked only after setPath returns.
        this.session.getRealPath("writetoprogressevent=true");
        this.session.getRealPath("WriteToFile=false");
        this.session.getRealPath("FilenamesCaseSensitive=false");
        this.session.setPath(path);

        if (this.error != null)
        {
          throw ErrorBuilder.create(ErrorCategory.CORE, "Unable to extract the files", this.error);
        }
      }
    }

    public List<String> getSignatureNames()
    {
      return this.entries;
    }

    public String getSignatureBlock()
    {
      return this.signatureFile;
    }

    public String getSfFile()
    {
      return this.sfFile;
    }

    public String getManifestFile()
    {
      return this.manifestFile;
    }

    public byte[] readEntry(String entryName)
    {
      byte[] digest = null;
      if (!StringUtil.isEmpty(entryName))
      {
        // The name is upper-cased to match how writeCount stores keys, so reads ignore case. An
        // empty name, or an entry that has not been extracted, yields null.
        entryName = entryName.toUpperCase();
        if (this.digests.containsKey(entryName))
        {
          digest = this.digests.get(entryName);
        }
      }
      return digest;
    }

    // ************* BEGIN ResultSink Interface ************* //
    @Override
    public void writeData(byte[] data, String name, long position, int flags) {
      this.currentName = name;
      try
      {
        // An entry may arrive in several writeData calls; each chunk is appended to the buffer
        // opened by writeFlags, and any failure is kept for extractAll.
        this.buffer.append(data);
      }
      catch(Exception ex)
      {
        this.error = ex;
      }
    }
    @Override
    public void writeCell(String description, int errorCode, int index, String fileName, boolean[] ignore) {
      // Only the first reported extraction error is kept.
      if (this.error == null)
      {
        this.error =  new Exception(
          StringUtil.formatMessage(
            "Unable to extract '{0}' file. Error[{1}]: {2}.",
            new String[]{fileName, errorCode + "", description}));
      }
    }
    @Override
    public void writeRow(String[] names, boolean[] flags) {}
    @Override
    public void writeFlags(int index, boolean[] flags) {
      this.currentName = null;
      // Starts a new buffer for the next entry; writeData depends on it, because buffer is null
      // before the first call and after each writeCount.
      this.buffer = new GrowableByteBuffer();
    }
    @Override
    public void writeCount(int index) {
      if (!StringUtil.isEmpty(this.currentName))
      {
        // Stores the finished entry under its upper-cased name, replacing any earlier copy, and
        // then clears the name and buffer.
        this.digests.put(this.currentName.toUpperCase(), this.buffer.toByteArray());
      }
      this.currentName = null;
      this.buffer = null;
    }
    // ************* END ResultSink Interface ************* //
  }
}
