package SelveVik;

import java.util.Vector;

/**
 * Holds loaded key and certificate entries and tracks which one is selected by subject.
 */
class CertificateContainer
{
    private Vector certificates = new Vector();
    private String subject = "";
    private byte[] data = CryptoConfigBase.EMPTY_BYTES;
    private String encodedText = "";
    private PacketBuffer encodingInfo = new PacketBuffer();
    private int selectedIndex = -1;
    private int matchIndex = -1;

    /**
     * Falls back to the first entry when no valid selection exists; returns null only when the
     * store is empty.
     */
    private CacheBundle currentEntry()
    {
        if (selectedIndex >= 0 && selectedIndex < certificates.size())
        {
            return (CacheBundle)certificates.get(selectedIndex);
        }

        return certificates.size() > 0 ? (CacheBundle)certificates.get(0) : null;
    }

    private CacheBundle entryAt(int pos)
    {
        return (CacheBundle)certificates.get(pos);
    }

    /**
     * Checks entry kinds in a fixed order and returns the certificate of the first kind present,
     * else the plain table value.
     */
    public EncodedKey getCertificate()
    {
        CacheBundle currentEntry = currentEntry();
        if (currentEntry == null)
        {
            return null;
        }
        else if (currentEntry.index != null)
        {
            return currentEntry.index.certificate;
        }
        else if (currentEntry.sequence != null)
        {
            return currentEntry.sequence.mainRef;
        }
        else if (currentEntry.view != null)
        {
            return currentEntry.view.signer;
        }
        else if (currentEntry.trigger != null)
        {
            return currentEntry.trigger.certificate;
        }
        else if (currentEntry.routine != null)
        {
            return currentEntry.routine.entry;
        }

        return currentEntry.table;
    }

    /**
     * Clears the selection first, so a null, empty or "*" subject leaves the first entry in
     * effect.
     */
    public void selectSubject(String name)
    {
        selectedIndex = -1;
        subject = name;

        if (name == null || name.length() == 0 || name.equals("*"))
        {
            return;
        }

        if (certificates.size() == 0)
        {
            return;
        }

        // With a single entry the match is applied inside that entry's own certificate list, and
        // selectedIndex stays -1.
        if (certificates.size() == 1)
        {
            if (((CacheBundle)certificates.get(0)).index != null)
            {
                Pkcs12Parser keyStore = ((CacheBundle)certificates.get(0)).index;
                int pos = CryptoUtil.findCertificateIndex(keyStore.certificates, name);

                // Found certificate matching subject
                if (pos >= 0)
                {
                    keyStore.certificate = new EncodedKey((CertificateHolder)keyStore.certificates.get(pos));

                    if (!StringUtil.isEmpty((String)keyStore.certFriendlyNames.get(pos)))
                    {
                        // The private key is loaded only when the matched certificate has a
                        // non-empty friendly name.
                        CryptoUtil.loadPem(keyStore.privateKey, keyStore.getKeyForAlias((String)keyStore.certFriendlyNames.get(pos)));
                    }
                }
                else
                {
                    throw new ProviderException(271, "No certificate in the store matches the given subject.");
                }
            }

            if (((CacheBundle)certificates.get(0)).view != null)
            {
                Pkcs7Signature pkcs7Store = ((CacheBundle)certificates.get(0)).view;
                int pos = CryptoUtil.findCertificateIndex(pkcs7Store.certificates, name);

                // Found certificate matching subject
                if (pos >= 0)
                {
                    pkcs7Store.signer = new EncodedKey((CertificateHolder)pkcs7Store.certificates.get(pos));
                }
                else
                {
                    throw new ProviderException(271, "No certificate in the store matches the given subject.");
                }
            }

            if (((CacheBundle)certificates.get(0)).routine != null)
            {
                BcfksKeyStore bcfksStore = ((CacheBundle)certificates.get(0)).routine;
                int pos = CryptoUtil.findCertificateIndex(bcfksStore.certificates, name);

                // Found certificate matching subject
                if (pos >= 0)
                {
                    bcfksStore.entry = new EncodedKey((CertificateHolder)bcfksStore.certificates.get(pos));

                    // Unlike the other store kinds, no match here is not an error; the entry is
                    // just left as it was.
                    CryptoUtil.loadPem(bcfksStore.keyStore, (String)bcfksStore.aliases.get(pos));
                }
            }

            return;
        }

        // Gathers one candidate per entry kind present; an entry holding several kinds adds
        // several items, so positions can differ from entry positions.
        Vector certArray = new Vector();
        for (int i = 0; i < certificates.size(); i++)
        {
            CacheBundle entry = (CacheBundle)certificates.get(i);
            if (entry.index != null)
            {
                certArray.add(entry.index.certificate.keyPacket);
            }

            if (entry.sequence != null)
            {
                certArray.add(entry.sequence.mainRef.keyPacket);
            }

            if (entry.view != null)
            {
                certArray.add(entry.view.signer.keyPacket);
            }

            if (entry.table != null)
            {
                certArray.add(entry.table.keyPacket);
            }

            if (entry.schema != null)
            {
                // A null placeholder keeps the list position for bare key entries.
                certArray.add(null);
            }

            if (entry.trigger != null)
            {
                certArray.add(entry.trigger.certificate);
            }

            if (entry.routine != null)
            {
                certArray.add(entry.routine.entry);
            }
        }

        // Throws when no gathered certificate matches the subject.
        selectedIndex = CryptoUtil.findCertificateIndex(certArray, name);
        if (selectedIndex < 0)
        {
            throw new ProviderException(271, "No certificate in the store matches the given subject.");
        }
    }

    public int getMatchIndex()
    {
        return matchIndex;
    }

    public boolean isEmpty()
    {
        return (certificates.size() == 0);
    }

    public boolean hasCertChain()
    {
        return (currentEntry() != null && currentEntry().index != null);
    }

    public boolean hasKeyEntry()
    {
        return (currentEntry() != null && currentEntry().sequence != null);
    }

    public boolean hasChainEntry()
    {
        return (currentEntry() != null && currentEntry().view != null);
    }

    public boolean hasPlainEntry()
    {
        return (currentEntry() != null && currentEntry().table != null);
    }

    public boolean hasKey()
    {
        return (currentEntry() != null && currentEntry().schema != null);
    }

    public boolean hasSecretKey()
    {
        return (currentEntry() != null && currentEntry().trigger != null);
    }

    public boolean hasAltEntry()
    {
        return (currentEntry() != null && currentEntry().routine != null);
    }

    public boolean supportsEdDsa()
    {
        return (currentKey() != null && currentKey().isEddsa());
    }

    public boolean isPrivateKey()
    {
        return (currentKey() != null && currentKey().hasKeyData());
    }

    public EcKeyParams exportEdDsaKey()
    {
        if (!supportsEdDsa())
        {
            throw new ProviderException(288, "Cannot export EdDSA key.");
        }

        return currentKey().getEddsaPrivateParams();
    }

    /**
     * Picks the key from the first entry kind present, with bare keys checked first.
     */
    public KeyMaterial currentKey()
    {
        if (hasKey())
        {
            return currentEntry().schema;
        }
        else if (hasCertChain())
        {
            return currentEntry().index.getPrivateKey();
        }
        else if (hasKeyEntry())
        {
            return currentEntry().sequence.auxRef;
        }
        else if (hasChainEntry())
        {
            return currentEntry().view.signer.keyRing;
        }
        else if (hasPlainEntry())
        {
            return currentEntry().table.keyRing;
        }
        else if (hasSecretKey())
        {
            return currentEntry().trigger.keyStore;
        }
        else if (hasAltEntry())
        {
            return currentEntry().routine.keyStore;
        }

        return null;
    }

    /**
     * matchIndex is not reset here.
     */
    public void clearAll()
    {
        certificates.clear();
        subject = "";
        data = CryptoConfigBase.EMPTY_BYTES;
        encodedText = "";
        encodingInfo.clear();
        selectedIndex = -1;
    }

    public void loadPem(String pemData)
    {
        loadBytes(StringUtil.stringToBytes(pemData), true, "");
    }

    /**
     * When parsing reports a file reference, the bytes are treated as a path and the file contents
     * replace them.
     */
    public void loadBytes(byte[] bytes, boolean isData, String pass)
    {
        int[] matchIdx = {0};
        boolean[] isFile = {false};
        CryptoUtil.parseInput(this, bytes, isData, pass, encodingInfo, isFile, matchIdx);
        
        matchIndex = matchIdx[0];
        
        if (isFile[0] == true)
        {
            encodedText = StringUtil.bytesToString(bytes);
            data = CryptoUtil.readFileBytesOrEmpty(encodedText);
        }
        else
        {
            data = bytes;
        }
    }

    public void addEntry(CacheBundle entry)
    {
        certificates.add(entry);
    }

    public void add(CacheBundle entry)
    {
        addEntry(entry);
    }

    public void addKey(KeyMaterial key)
    {
        CacheBundle entry = new CacheBundle();
        entry.schema = key;
        certificates.add(entry);
    }

    /**
     * Removes only the first bare key with this name.
     */
    public void removeKey(String label)
    {
        for (int index = 0; index < certificates.size(); index++)
        {
            CacheBundle entry = (CacheBundle)certificates.get(index);
            if (entry.schema != null)
            {
                if (entry.schema.getKeyName().equals(label))
                {
                    certificates.removeElementAt(index);
                    break;
                }
            }
        }
    }

    public KeyMaterial findKey(String keyName)
    {
        for (int index = 0; index < certificates.size(); ++index)
        {
            CacheBundle entry = (CacheBundle)certificates.get(index);
            if (entry.schema != null && entry.schema.getKeyName().equals(keyName))
            {
                return entry.schema;
            }
        }

        return null;
    }

    /**
     * Expands container entries into their full certificate lists; other kinds add one item, and
     * bare keys add only a JWK certificate chain when present.
     */
    public Vector getCertificates()
    {
        Vector array = new Vector();

        for (int i = 0; i < certificates.size(); i++)
        {
            CacheBundle entry = (CacheBundle)certificates.get(i);
            if (entry.index != null)
            {
                for (int j = 0; j < entry.index.certificates.size(); j++)
                {
                    array.add(new EncodedKey((CertificateHolder)entry.index.certificates.get(j)));
                }
            }
            else if (entry.view != null)
            {
                for (int j = 0; j < entry.view.certificates.size(); j++)
                {
                    array.add(new EncodedKey((CertificateHolder)entry.view.certificates.get(j)));
                }
            }
            else if (entry.table != null)
            {
                array.add(entry.table);
            }
            else if (entry.sequence != null)
            {
                array.add(entry.sequence.mainRef);
            }
            else if (entry.trigger != null && entry.trigger.certificate != null)
            {
                array.add(entry.trigger.certificate);
            }
            else if (entry.routine != null)
            {
                for (int j = 0; j < entry.routine.certificates.size(); j++)
                {
                    array.add(new EncodedKey((CertificateHolder)entry.routine.certificates.get(j)));
                }
            }
            else if (entry.schema != null && HashtableUtil.containsKey(entry.schema.attributes, "JWK-CertChain"))
            {
                String[] pemFiles = (String[])HashtableUtil.getValue(entry.schema.attributes, "JWK-CertChain");
                for (int j = 0; j < pemFiles.length; j++)
                {
                    array.add(new EncodedKey(CryptoUtil.extractPemBlock(pemFiles[j], "CERTIFICATE")));
                }
            }
        }

        return array;
    }

    public String getEncoding()
    {
        return encodingInfo.getText();
    }

    public void resetSelection()
    {
        if (hasCertChain())
        {
            currentEntry().index.ensurePrivateKey();
        }
    }

    /**
     * Pairs each private key with the plain certificate whose public key matches, turning that
     * entry into a key entry, then moves the paired entries to the front.
     */
    public boolean reorderEntries()
    {
        StringList indexList = new StringList();
        for (int i = 0; i < certificates.size(); i++)
        {
            // this is a private key entry.
            if (entryAt(i).schema != null && entryAt(i).schema.hasKeyData())
            {
                // A copy is compared so the stored key is not changed by the check.
                KeyMaterial pubKey = entryAt(i).schema.copy();

                for (int k = 0; k < certificates.size(); k++)
                {
                    if (entryAt(k).table != null && entryAt(k).table.keyRing.sameKeyAs(pubKey))
                    {
                        RefPair pair = new RefPair();
                        pair.auxRef = entryAt(i).schema;
                        pair.mainRef = entryAt(k).table;

                        entryAt(k).sequence = pair;
                        entryAt(k).table = null;

                        indexList.addInt(k);
                    }
                }
            }
        }

        // Walking the list backwards and inserting at the front keeps the paired entries in their
        // original relative order.
        for (int i = indexList.size() - 1; i >= 0; i--)
        {
            int index = indexList.getInt(i);
            for (int j = i + 1; j < indexList.size(); j++)
            {
                if (indexList.getInt(j) > indexList.getInt(i))
                {
                    index++;
                }
            }
            CacheBundle entry = entryAt(index);
            certificates.removeElementAt(index);
            certificates.insertElementAt(entry, 0);
        }

        if (indexList.size() > 0)
        {
            return true;
        }
        return false;
    }
}
