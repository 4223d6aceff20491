package SelveVik;
import static SelveVik.CertUtil.*;
import java.util.Vector;

public class CertValidationUtil extends KeyImportUtil {

    // ======================== Key Usage ========================

    public static final int[] KEY_USAGE_BITS = {
        0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01
    };
    public static final String[] KEY_USAGE_NAMES = {
        "Digital Signature", "Non-Repudiation", "Key Encipherment",
        "Data Encipherment", "Key Agreement", "Certificate Signing",
        "CRL Signing", "Encipher Only", "Decipher Only"
    };


    // ======================== Helper Methods ========================

    /**
     * Splits a string containing one or more PEM certificates into individual
     * CertStoreConfig objects. Returns an empty Vector if StringUtil2.isBase64
     * accepts the input.
     */
    public static Vector<CertStoreConfig> splitCertificates(String pemString) {
        Vector<CertStoreConfig> result;

        // Input that StringUtil2.isBase64 accepts yields no entries at all, rather than one entry
        // holding the raw text.
        if (CertParseUtil.isBase64(pemString)) {
            result = new Vector<>();
            return result;
        }

        // Manually scan for the PEM header marker to split concatenated certificates
        Vector<String> certBlocks = new Vector<>();
        String header = "-----BEGIN CERTIFICATE-----";

        int prev = 0;
        int idx = 0;
        // Scanning starts at 0, so a header at offset 0 equals prev and adds no block. Text before
        // the first header, when the header is not at 0, becomes a block of its own. Example:
        // headers at 0 and 50 give [0,50) in the loop and [50,end) after it.
        while (true) {
            idx = pemString.indexOf(header, idx);
            // indexOf returns -1 once no header remains, which is the only way out of the loop.
            if (idx <= prev) {
                if (idx < 0) {
                    break; // no more certificates found
                }
            }
            else {
                // Found a new certificate boundary; extract the previous block
                String certBlock = pemString.substring(prev, idx);
                certBlocks.add(certBlock);
                prev = idx;
            }
            // Stepping one past the match makes the next indexOf find the following header instead
            // of the same one.
            idx = idx + 1;
        }

        // Extract the last certificate block from the last found position to end of string
        if (prev >= 0) {
            String lastBlock = pemString.substring(prev);
            certBlocks.add(lastBlock);
        }

        // Wrap each PEM string in a CertStoreConfig for uniform processing downstream
        result = new Vector<>();
        for (String block : certBlocks) {
            // Every block is wrapped with the same fixed 7, "" and "*" arguments.
            CertStoreConfig csc = new CertStoreConfig(7, block, "", "*");
            result.add(csc);
        }

        return result;
    }


    // ======================== Validation ========================

    /**
     * Short-form validate() — delegates to the overload below with usage=0.
     */
    public static int validate(CertificateEntry cert, String trustPaths, String originalPaths,
                               String defaultTrustPath, int allowedUsage, String[] intermediates, String[] keyUsage) {
        // Passing 0 leaves all revocation mode bits clear.
        return validate(cert, trustPaths, originalPaths, defaultTrustPath, allowedUsage, intermediates, keyUsage, 0);
    }

    /**
     * Short-form validate() with an explicit usage parameter.
     */
    public static int validate(CertificateEntry cert, String trustPaths, String originalPaths,
                               String defaultTrustPath, int allowedUsage, String[] intermediates, String[] keyUsage, int usage) {
        // Defaults: no excluded subjects, include-all-roots enabled, and an empty required
        // purpose.
        return validate(cert, trustPaths, originalPaths, "", defaultTrustPath, allowedUsage, intermediates, keyUsage, usage, true, "");
    }

    /**
     * Full-form validate() — builds a CertChainValidator with all parameters
     * and delegates to the validator's verifyChain().
     */
    public static int validate(CertificateEntry csc, String intermediateFiles, String rootFiles,
                               String operation, String extendedTrustPath, int allowedUsage, String[] intermediates,
                               String[] keyUsage, int usage, boolean useSivo, String purpose)
    {
        // Translate the usage integer from the caller's convention to the CertChainValidator's convention
        int usageFlags = 0;
        // Bit 1 -> 0x100; else bit 2 -> 0x200
        if ((usage & 1) != 0) {
            usageFlags |= 256;
        }
        else if ((usage & 2) != 0) {
            usageFlags |= 512;
        }
        // Bit 4 -> 0x400; else bit 8 -> 0x800
        if ((usage & 4) != 0) {
            usageFlags |= 1024;
        }
        else if ((usage & 8) != 0) {
            usageFlags |= 2048;
        }

        CertChainValidator validator = new CertChainValidator();
        validator.setIntermediatesPath(intermediateFiles);
        validator.setTrustedRootsPath(rootFiles);
        validator.setExcludedSubjects(operation);
        validator.setDefaultStorePath(extendedTrustPath);
        validator.setValidationFlags(allowedUsage);
        validator.setRevocationMode(usageFlags);
        validator.setIncludeAllRoots(useSivo);
        validator.setRequiredPurpose(purpose);
        // The revocation check follows the global AbstractStore setting, not any argument passed
        // here.
        validator.setCheckRevocation(AbstractStore.usePlatformSecurityApi);

        int result = validator.verifyChain(csc, intermediates, keyUsage);

        return result;
    }


    // ======================== getTrustedCertificates ========================

    /**
     * Ignores both parameters and returns the result of getSystemTrustedCertificates().
     *
     * @param devicePaths unused
     * @param error unused
     * @return trusted certificates as a Vector of CertStoreConfig
     */
    public static Vector<CertificateEntry> getTrustedCertificates(String devicePaths, boolean error)
    {

        // Both parameters are ignored, so results never depend on devicePaths or error.
        return CryptoUtil.getSystemTrustedCertificates();
    }


    // ======================== Chain Ordering ========================

    /**
     * Reorders a vector of StoreEntry objects into proper certificate chain order
     * using orderChain().
     *
     * @param entries vector of StoreEntry to reorder in-place
     */
    public static void sortEntries(Vector entries)
    {
        // entries2 keeps the original entries so each one can be put back at its certificate's new
        // index.
        Vector<CertificateHolder> hs = new Vector<>();
        Vector<Object> entries2 = new Vector<>();
        for (int i = 0; i < entries.size(); i++)
        {
            hs.add(((StoreEntry)entries.get(i)).certificate);
            entries2.add(entries.get(i));
        }

        CryptoUtil.orderChain(hs);

        for (int i = 0; i < entries.size(); i++)
        {
            // Positions come from indexOf, which uses equals on the certificate. Entries whose
            // certificates are equal map to the same slot.
            int to_pos = hs.indexOf(((StoreEntry)entries2.get(i)).certificate);
            entries.setElementAt(entries2.get(i), to_pos);
        }
    }


    /**
     * Reorders a vector of CertificateHolder objects into chain order
     * by walking the issuer/subject DN links in both directions.
     * <ol>
     *   <li>Starting from the first certificate, issuers are found and
     *       prepended until no more can be found.</li>
     *   <li>Starting from the last certificate of the chain built so far,
     *       certificates issued by it are appended until no more can be found.</li>
     *   <li>Any certificates not connected to the chain are appended
     *       in their original relative order.</li>
     * </ol>
     * <p>The input vector is modified in-place to reflect the ordered result.</p>
     *
     * @param vec vector of CertificateHolder to reorder in-place
     */
    public static void orderChain(Vector vec)
    {
        if (vec.size() <= 1)
        {
            return;
        }

        Vector<Object> ordered = new Vector<>();

        // The first element seeds the chain. Which chain gets built, and what counts as leftover,
        // depends on the input order.
        CertificateHolder current = (CertificateHolder)vec.get(0);
        vec.removeElementAt(0);

        ordered.add(current);

        // Walk backward: prepend the issuers of the current certificate
        while (true)
        {
            // findNextLink already takes the match out of vec. The remove that follows then finds
            // nothing further to drop unless an equal element remains.
            CertificateHolder next = CryptoUtil.findNextLink(current, vec, true);
            if (next == null)
            {
                break;
            }
            current = next;
            // Issuers go to the front, so the finished list runs from the topmost issuer found
            // down to the seed.
            ordered.insertElementAt(current, 0);
            vec.remove(next);
        }

        // Walk forward from the last certificate: append certificates it issued
        current = (CertificateHolder)ordered.get(ordered.size() - 1);
        while (true)
        {
            CertificateHolder next = CryptoUtil.findNextLink(current, vec, false);
            if (next == null)
            {
                break;
            }
            current = next;
            ordered.add(current);
            vec.remove(next);
        }

        // Append any remaining certificates (not part of the chain)
        for (int i = 0; i < vec.size(); i++)
        {
            ordered.add(vec.get(i));
        }

        // Update caller's vector in-place
        vec.clear();
        for (int i = 0; i < ordered.size(); i++)
        {
            vec.add(ordered.get(i));
        }
    }

    /**
     * Finds the next certificate in the chain based on DN matching and
     * removes it from the remaining list.
     *
     * @param current The current certificate.
     * @param remaining The list of remaining certificates.
     * @param directionBack If true, find the certificate whose subject matches
     *                      the current certificate's issuer (walking backwards).
     *                      If false, find the certificate whose issuer matches
     *                      the current certificate's subject (walking forwards).
     * @return The next certificate in the chain, or null if not found.
     */
    static CertificateHolder findNextLink(
        CertificateHolder current,
        Vector remaining,
        boolean directionBack)
    {
        // Both DNs are normalized before comparing, so links match on normalized DN text and not
        // on raw values.
        String curFnorm = CryptoUtil.normalizeDn(
            nameToString(current.answer.header.dateReader.getEncoded()));
        String curSnorm = CryptoUtil.normalizeDn(
            nameToString(current.answer.header.stringReader.getEncoded()));

        if (directionBack)
        {
            // Walk backward: find cert whose subject matches current's issuer
            for (int j = 0; j < remaining.size(); j++)
            {
                CertificateHolder ch = (CertificateHolder)remaining.get(j);
                String chNorm = CryptoUtil.normalizeDn(nameToString(ch.answer.header.dateReader.getEncoded()));
                if (curSnorm.equals(chNorm))
                {
                    // Removing the match here stops the same certificate from being linked twice.
                    remaining.removeElementAt(j);
                    return ch;
                }
            }
        }
        else
        {
            // Walk forward: find cert whose issuer matches current's subject
            for (int j = 0; j < remaining.size(); j++)
            {
                CertificateHolder ch = (CertificateHolder)remaining.get(j);
                String chNorm = CryptoUtil.normalizeDn(nameToString(ch.answer.header.stringReader.getEncoded()));
                if (curFnorm.equals(chNorm))
                {
                    remaining.removeElementAt(j);
                    return ch;
                }
            }
        }

        // A null return ends that walk in orderChain.
        return null;
    }


}
