/*
 * Interns slices of a StringBuilder: equal character runs map to one shared String held in a
 * chained hash table, so only the first occurrence allocates a substring.
 */
package SelveVik;

class StringPool
{
  private PoolEntry[] buckets;
  private int size;
  private int mask = 31;
  private int seed;
  
  class PoolEntry {
    public String value;
    public int hash;
    public PoolEntry next;
    
    public PoolEntry(String s, int hash, PoolEntry next) {
      this.value = s;
      this.hash = hash;
      this.next = next;
    }
  }

  public StringPool() {
    this.buckets = new PoolEntry[this.mask + 1];
    // The seed comes from the clock, so hash values differ between pool instances.
    this.seed = (int)System.currentTimeMillis();
  }
  
  public String intern(StringBuilder db, int start, int end) {
    int length = end - start;
    // An empty or reversed range returns an empty string without touching the table.
    if (length <= 0) {
      return "";
    }
    int h = this.seed + length;
    
    h += h << 7 ^ db.charAt(start);
    for (int i = start + 1; i < end; i++) {
      char ch = db.charAt(i);
      h += h << 7 ^ ch;
    } 

    h -= h >> 17;
    h -= h >> 11;
    h -= h >> 5;

    int index = h & this.mask;
    PoolEntry e = this.buckets[index];
    // The cached hash is compared first, so characters are checked only when the hashes match.
    while (e != null && (
      e.hash != h || !sameChars(e.value, db, start, end)))
    {
      e = e.next;
    }
    
    if (e != null) {
      return e.value;
    }
    return insert(db.substring(start, end), h);
  }
  
  private String insert(String s, int hash) {
    int index = hash & this.mask;
    PoolEntry fs = new PoolEntry(s, hash, this.buckets[index]);
    this.buckets[index] = fs;
    
    // size is compared before it is incremented, so the table grows when the 32nd entry goes into
    // 32 buckets, and again at the 64th entry.
    if (this.size++ == this.mask) {
      resize();
    }
    return s;
  }
  
  private void resize() {
    int newMask = (this.mask << 1) + 1;
    PoolEntry[] newDat = new PoolEntry[newMask + 1];
    PoolEntry[] dat = this.buckets;
    for (int bucketId = 0; bucketId < dat.length; bucketId++) {
      for (PoolEntry e = dat[bucketId]; e != null; ) {
        // Doubling the mask adds one hash bit, so an entry either keeps its bucket or moves to
        // bucket plus the old size, for example 5 or 37 when there are 32 buckets.
        int index = e.hash & newMask;
        PoolEntry next = e.next;
        e.next = newDat[index];
        newDat[index] = e;
        e = next;
      } 
    } 
    
    this.buckets = newDat;
    this.mask = newMask;
  }
  
  public static boolean sameChars(String a, StringBuilder db, int start, int end) {
    int length = end - start;
    if (length != a.length()) {
      return false;
    }
    
    for (int i = 0; i < length; i++) {
      if (a.charAt(i) != db.charAt(start + i)) {
        return false;
      }
    } 
    return true;
  }
}
