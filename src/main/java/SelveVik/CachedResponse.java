/*
 * Holds one cached entry: a key, a token, payload bytes, extra bytes, a name, flags and a creation
 * timestamp. The constructor and both set methods stamp the current time, and set replaces every
 * field. Freshness depends on the payload. With data, the entry lasts ttlSeconds from the
 * timestamp. Without data it lasts ten hours, provided the key is non-empty. getAge adds ageOffset
 * to the elapsed milliseconds. Keys compare by byte content through matchesKey, and encodeKey
 * gives their text form.
 */
package SelveVik;

/**
* A cached value together with its creation time and lifetime.
*
*/
public class CachedResponse
{
        private byte[] key;

        private byte[] token;

        private long timestamp;

        private String name;

        /**
         * Lifetime in seconds; isFresh reads it only when data is non-empty.
         */
        private long ttlSeconds = 0;

        /**
         * Milliseconds added to the real elapsed time in getAge.
         */
        private long ageOffset = 0;

        private byte[] extraBytes = CryptoConfigBase.EMPTY_BYTES;

        private byte[] data = CryptoConfigBase.EMPTY_BYTES;

        private int flags = 0;

        /**
         * Leaves data empty, so isFresh applies the ten-hour rule to such an entry until set
         * supplies data.
         */
        public CachedResponse(byte[] key, byte[] token)
        {
                this.key = key;
                this.token = token;
                this.timestamp = System.currentTimeMillis();
        }

        /**
         * Short form of set: no age offset, empty extra bytes and zero flags.
         */
        public void set(byte[] key, byte[] token, byte[] data, long ttlSeconds, String name)
        {
                set(key, token, data, ttlSeconds, 0, CryptoConfigBase.EMPTY_BYTES, name, 0);
        }

        public void set(byte[] key, byte[] token, byte[] data, long ttlSeconds, long ageOffset, byte[] extraBytes,
                String name,int flags)
        {
                this.key = key;
                this.token = token;
                // Each set restarts the age and freshness clock from now, even when the key is
                // unchanged.
                this.timestamp = System.currentTimeMillis();
                this.name=name;
                this.ttlSeconds=ttlSeconds;
                this.ageOffset=ageOffset;
                this.extraBytes=extraBytes;
                this.data = data;
                this.flags=flags;
        }

        public byte[] getKey()
        {
                return key;
        }

        public byte[] getToken()
        {
                return token;
        }

        public boolean hasAgeOffset()
        {
                // True when an age offset was given or extra bytes are present; a negative offset
                // with empty extra bytes gives false.
                return ageOffset > 0 || extraBytes.length > 0;
        }

        public byte[] getData()
        {
                return data;
        }

        public byte[] getExtraBytes()
        {
                return extraBytes;
        }

        /**
         * @return the age of this response (from creation) in millis
         */
        public long getAge()
        {
                // Example: created 2000 ms ago with ageOffset 500, this returns 2500.
                return System.currentTimeMillis() - timestamp + ageOffset;
        }

        public int getFlags()
        {
                return this.flags;
        }

        public void setName(String name)
        {
                this.name = name;
        }

        public boolean nameEquals(String name)
        {
                // A null argument never matches, even when the stored name is also null.
                if (name != null)
                        return name.equals(this.name);
                else
                        return false;
        }

        public String getKeyString()
        {
                return encodeKey(key);
        }

        public boolean isFresh()
        {
                // Example with data and ttlSeconds 30, set at time T: fresh until T + 30000 ms.
                // With ttlSeconds 0 the entry is stale immediately.
                if (this.data.length > 0)
                        return System.currentTimeMillis() < this.timestamp + (ttlSeconds * 1000);
                else
                        if (this.key == null || this.key.length == 0)
                                return false;
                // An entry with no data but a non-empty key stays fresh for 36,000,000 ms, which
                // is 10 hours.
                return System.currentTimeMillis() < this.timestamp + (10 * 60 * 60 * 1000);
        }

        public boolean isOlderThan(CachedResponse other)
        {
                // A missing other entry counts as newer, so every entry is older than null.
                if (other == null)
                        return true;
                else
                        return this.timestamp < other.timestamp;
        }

        public static String encodeKey(byte[] key)
        {
                return StringUtil.toString(StringUtil.encode(key, true));
        }

        public boolean matchesKey(byte[] key)
        {
                // Compares byte by byte after a length check, and a length mismatch returns false
                // at once. A null argument or a null stored key throws NullPointerException here.
                if (key.length == this.key.length)
                {
                        for (int i = 0; i < key.length; ++i)
                                if (key[i] != this.key[i])
                                        return false;
                        return true;
                }
                return false;
        }

}
