package SelveVik;

import java.net.InetAddress;

/**
 * License code generation and validation helpers.
 */
public class MachineId
{
  static byte[] ALPHABET = new byte[32];
  static
  {
    ALPHABET[0] = '0';
    ALPHABET[1] = '1';
    ALPHABET[2] = '2';
    ALPHABET[3] = '3';
    ALPHABET[4] = '4';
    ALPHABET[5] = '5';
    ALPHABET[6] = '6';
    ALPHABET[7] = '7';
    ALPHABET[8] = '8';
    ALPHABET[9] = '9';
    ALPHABET[10] = 'A';
    ALPHABET[11] = 'B';
    ALPHABET[12] = 'C';
    ALPHABET[13] = 'D';
    ALPHABET[14] = 'E';
    ALPHABET[15] = 'F';
    ALPHABET[16] = 'G';
    ALPHABET[17] = 'H';
    ALPHABET[18] = 'J';
    ALPHABET[19] = 'K';
    ALPHABET[20] = 'M';
    ALPHABET[21] = 'N';
    ALPHABET[22] = 'P';
    ALPHABET[23] = 'R';
    ALPHABET[24] = 'S';
    ALPHABET[25] = 'T';
    ALPHABET[26] = 'U';
    ALPHABET[27] = 'V';
    ALPHABET[28] = 'W';
    ALPHABET[29] = 'X';
    ALPHABET[30] = 'Y';
    ALPHABET[31] = 'Z';
  }

 
  public static String newString(byte[] bytes, int i, int j)
  {
    return new String(bytes, i, j);
  }
  
  public static byte[] toBytes(String s)
  {
    return s.getBytes();
  }
  
  public static void copyBytes(byte[] c1, int i, byte[] c2, int j, int l)
  {
    System.arraycopy(c1, i, c2, j, l);
  }
  
  public static boolean isKnownType(byte t)
  {
    switch((char) t)
    {
      case 'A': return true; 
      case 'C': return true;
      case 'D': return true;
      case 'E': return true;
      case 'M': return true;
      case 'P': return true;
      case 'S': return true;
      case 'T': return true;
      case 'V': return true;
      case 'X': return true;
      case 'Z': return true;
    }
    return false;
  }

  public static boolean isTypeXZ(byte t)
  { 
    return (((char) t == 'X') || ((char) t == 'Z')); 
  }

  public static boolean isTypeP(byte t) 
  { 
    return ((char) t == 'P'); 
  }

  public static boolean isTypeADCVZ(byte t) 
  { 
    return (((char) t == 'A') || ((char) t == 'C') || ((char) t == 'D') || ((char) t == 'V') || ((char) t == 'Z')); 
  }

  public static boolean isTypeCT(byte t) 
  { 
    return (((char) t == 'C') || ((char) t == 'T')); 
  }

  public static boolean isTypeBZ(byte t) 
  { 
    return (((char) t == 'B') || ((char) t == 'Z')); 
  }
  
  /**
   * Tiny Encryption Algorithm
   */
  static void teaEncipher(int []  v, int []  k) {
    int        y=v[0];
    int        z=v[1];
    int       sum=0;
    int       delta=0x9e3779b9;
    int       n=32;
    
    while(n-- > 0){
      sum += delta;
      y += ((z<<4)+k[0]) ^ (z+sum) ^ ((z>>>5)+k[1]);
      z+= ((y<<4)+k[2]) ^ (y+sum) ^ ((y>>>5)+k[3]);
    }
    v[0]=y;
    v[1]=z;
  }

  static int readIntLE(byte [] in, int offset) {
    return (in[offset+3]&0xFF)*256*256*256+(in[offset+2]&0xFF)*256*256+
    (in[offset+1]&0xFF)*256+(in[offset]&0xFF);
  }

  static void writeIntLE(int data, byte [] out, int offset) {
    out[offset++] = (byte)data;
    out[offset++] = (byte)((data >>>  8) &0xFF);
    out[offset++] = (byte)((data >>> 16) &0xFF);
    out[offset++] = (byte)((data >>> 24) &0xFF);
  }

  static void teaBlock(byte [] data, int offset, byte [] key) {
    int   []       v = new int[2];
    int   []       k = new int[4];
    for (int i=0; i<2; i++) v[i] = readIntLE(data,offset+i*4);
    for (int i=0; i<4; i++) k[i] = readIntLE(key,offset+i*4);
    teaEncipher(v,k);
    for (int i=0; i<2; i++) writeIntLE(v[i],data,i*4);
  }

  static void packBits(byte [] acc, int bits) {
    for (int bit=bits-1; bit>=0; bit--) {
      if ((acc[bit/8]&(1<<(bit%8)))==0) {
        acc[bit/5] &= (~(1<<(bit%5)));
      } else {
        acc[bit/5] |= (1<<(bit%5));
      }
      if ((bit%5)==0) acc[bit/5]&=0x1F;
    }
  }

  static byte toAlphabetChar(byte c) {
    return ALPHABET[c%32];
  }

  static byte fromAlphabetChar(byte c) {
    if ((c>='a') && (c<='z')) c-='a'-'A';
    if (c=='I') c='1';
    if (c=='L') c='1';
    if (c=='O') c='0';
    if (c=='Q') c='0';
    for (byte i=0; i<32; i++) {
      if (c==ALPHABET[i]) return i;
    }
    return -1;
  }

  static byte toUpperChar( byte c )
  {
    if ((c>='a') && (c<='z')) c-='a'-'A';
    return c;
  }
  
  protected static int normalizeCode( byte [] code , int start)
  {
    int       i=0,j=start;
    byte       c;
    
    for (i=start; code[i]!=0; i++) {
      if (-1!=(c=fromAlphabetChar(code[i])))
        code[j++] = toAlphabetChar(c);
      else
        code[i]=0;
    }
    for (int k=j; k<i; k++) 
    {
      code[k]=0;
    }
    return j-start;
  }

  static byte[] packCode(byte[] code, int length)
  {
    byte[] acc;
    while (length%5!=0) code[length++]=0;
    code[ length ] = 0;
    acc = new byte[(length/5)*8+1];
    for (int i=0; i<length; i++) 
    {
      acc[i]=code[i];
    }
    packBits(acc,length*8);
    for (int i=0; i<((length/5)*8); i++)
    {
      acc[i]=toAlphabetChar(acc[i]);
    }
    acc[((length/5)*8)+0] = 0;
    return acc;
  }

  protected static void addDigits(byte[] data, byte src, byte dest) 
  {
    for (int i=0; i<16; i++) 
    {
      data[i] = (byte)(data[i] + (src-'0') + (dest - '0'));
    }
  }

  static byte[] computeChecksum(byte[] code,byte[] extraData,byte[] key) 
  {
    int       l;
    byte[]        data = new byte[301];
    byte[]        checksum = new byte[14]; 

    copyBytes(code,0,data,0,code.length);
    
    l=normalizeCode(data,0);
    if (l==0) return checksum; 
    if ((extraData!=null) && (extraData.length>0)) 
    {
      data[l++]='*';
      int i;
      for (i=l; ((i<data.length-1) && (i-l<extraData.length) && (extraData[i-l]!=0));i++) 
      {
        data[i]=extraData[i-l];
      }
      data[i]=0;
      l+=normalizeCode(data,l);
    }
    while ((l%8)!=0) // blocksize
    {
      data[l++]=0;
    }
    for (int i=0; i<l/8; i++) // blocksize
    {
      for (int j=0; j<8; j++) 
      {
        checksum[j]^=data[8*i+j];  // blocksize
      }
      teaBlock(checksum,0,key);
    }
    return checksum;
  }

  static byte[] computeCode( byte[] code , byte[] extraData , byte[] key )
  {
    byte[] packed;
    (packed = packCode(computeChecksum(code,extraData,key),8))[12] = 0;
    return packed;
  }

  public static int validateKey( byte[] key, byte[] extraData , byte[] code, byte[] sha )
  {
    byte[]    codeb = new byte[31];
    byte[]    hash;
    boolean   isNull;
    {
      int __i = 0;
      for ( ; __i < codeb.length - 1 && code[__i] != 0; ++__i)
        codeb[__i] = code[__i];
      codeb[__i] = 0;
    }
    normalizeCode(codeb,0);
    hash = computeCode(key,extraData,sha);
    isNull = true;
    for (int i=0; i<(codeb[6]==0?6:12); i++) {
      if (codeb[i]!=0) isNull=false;
      if (codeb[i]==0) return 1;
      if (codeb[i]!=hash[i]) return 2;
    }
    if (codeb[12]!=0) return 3;
    if (isNull) return 4;
    return 0;
  }

  public static byte[] buildLicense(byte[] key, byte[] code, byte[] extra, byte[] sha) {
    byte[]  keyb;
    
    if (key!=null) key[0]=0;
    normalizeCode(code,0);
    if (code[0]==0) return key;
    
    byte[] extraData = computeCode(code,extra,sha);
    int      pos = 0;
    
    // Product
    for (int i=0; i<40; i++)
    {
      key[ i ] = code[i];
    }
    // PCID
    for (int i=40; i<48; i++)
    {
      key[ i ] = extra[i-40];
    }
    // Checksum
    for (int i=50; i<62; i++)
    {
      key[ i ] = extraData[i-50];
    }
    keyb = toHexUpper(key, 64);
    keyb[ (2*64)+0] = 0;
    return keyb;
  }

  public static byte[] buildHostLicense(byte[] key, byte[] code, byte[] sha)
  {
    return buildLicense(key, code, toBytes(getHostKey()), sha);
  }

  public static int checkLicense(byte[] key, byte[] keyb, int requiredVersion)
  {
    int       error;

    if (key == null)
    {
      return 17;
    }
    else if ((key.length - 1) < (2 * 64))
    {
      return 17;
    }

    byte[] sha = fromHex(key, 2 * 64);
    byte[] keypart = new byte[ 40];     

    sha [64]=0;

    if (sha[0]==0) return 18;

    byte[] pcid = new byte[ 9];   
    byte[] superkey =    new byte[16]; 

    // Product
    for (int i=0; i<40; i++)
    {
      keypart[i] = sha[i];
    }
    // PCID
    for (int i=40; i<40+9; i++)
    {
      pcid[i-40] = sha[i];
    }
    // Checksum
    for (int i=50; i<62; i++)
    {
      superkey[i-50] = sha[i];
    }
    error = validateKey(keypart,pcid,superkey,keyb);

    if (error!=0)
    {
      return error;
    }
    switch((char) toUpperChar(sha[5]))
    {
      case 'X':
        {
          byte  []      tmp = toBytes(getHostKey());

          for (int i=0; i<8; i++)
          {
            if (tmp[i]!=sha[40+i]) 
            {
              return 20;
            }
          }
        }
      case 'Z':
        {
          return checkExpiry(sha);
        } 
      case 'C':
        {
          if (requiredVersion ==0)  
          {
            return error;
          }
          if (requiredVersion != ((sha[6]-'0')*10)+(sha[7]-'0')) 
          {
            return 11;
          }
          break;
        }
      case 'A':
      case 'D':
      case 'V':
        {
          byte      []proodname = new byte[40+1];

          copyBytes(sha,0,proodname,0,40);
          proodname[40] = 0;
          normalizeCode(proodname,0);
          if (newString(proodname,0,proodname.length-1).equals("N1RN1R")) 
          {
            return 24;
          }
          break;
        }
      default: 
        {
          return 10;
        }
    }
    return error;
  }

  public static int checkFlagA(byte[] sha, char byteA)
  {
    if ((char) toUpperChar(sha[5])=='V')
      return 0;
    if ( (char) toUpperChar(sha[3])!=byteA)
      return 21;
    else
      return 0;
  }

  public static int checkFlagB(byte[] sha, char byteB)
  {
    if ((char) toUpperChar(sha[5])=='V')
      return 0;
    if ( (char) toUpperChar(sha[3])!=byteB)
      return 21;
    else
      return 0;
  }

  public static int checkExpiry( byte[] code)
  {
    code[code.length-1] = 0;
    normalizeCode(code,0);

    if (isTypeXZ(code[5])) 
    {
      int     gracePeriod = ((code[12]-'0')*10)+code[13]-'0';
      java.util.Calendar now = java.util.Calendar.getInstance();
      int     today = dayOfYear( now.get(java.util.Calendar.YEAR), now.get( java.util.Calendar.MONTH )+1, now.get( java.util.Calendar.DAY_OF_MONTH ) );
      int     expiration = dayOfYear( ((code[10]-'0')*10)+(code[11]-'0') + 2000, ((code[6]-'0')*10)+(code[7]-'0'), ((code[8]-'0')*10)+(code[9]-'0') );
      if (today >= expiration + gracePeriod)
      {
        return 9;
      }
      if (today < expiration - gracePeriod) {
        return 12;
      }
    }                                  
    if (isTypeP(code[5])) {
      int majorPage = (code[6] > '8')?0:code[6]-'0';
    }
    return 0;
  }

  public static int daysLeft( byte[] code)
  {
    code[code.length-1] = 0;
    normalizeCode(code,0);
    if (isTypeXZ(code[5])) 
    {
      int    gracePeriod = ((code[12]-'0')*10)+code[13]-'0'; 
      java.util.Calendar now = java.util.Calendar.getInstance();
      int    today = dayOfYear( now.get(java.util.Calendar.YEAR), now.get( java.util.Calendar.MONTH )+1, now.get( java.util.Calendar.DAY_OF_MONTH ) );
      int    expiration = dayOfYear( ((code[10]-'0')*10)+(code[11]-'0') + 2000, ((code[6]-'0')*10)+(code[7]-'0'), ((code[8]-'0')*10)+(code[9]-'0') );
      if (today >= expiration + gracePeriod)
      {
        return 0;
      }
      if (today < expiration) 
      {
        return 0;
      }
      return expiration+gracePeriod-today;
    }                                  
    return 0;
  }

  public static String hashHost( String hostname )
  {
    byte[]  data = new byte[100];
    byte[]   hn = toBytes(hostname);

    copyBytes(hn,0,data,1,hn.length);
    data[0]='A';
    byte[] key = new byte[ 16]; // placeholder key

    key[ 0 ]='K';key[ 1 ]='E';key[ 2 ]='Y';key[ 3 ]='P';
    key[ 4 ]='L';key[ 5 ]='A';key[ 6 ]='C';key[ 7 ]='E';
    key[ 8 ]='H';key[ 9 ]='O';key[ 10 ]='L';key[ 11 ]='D';
    key[ 12 ]='E';key[ 13 ]='R';key[ 14 ]='0';key[ 15 ]='0';
    return newString(computeCode(data,new byte[ 0 ],key),0,8);
  }
  
  
  public static byte[] toHexUpper( byte[] data ,int n)
  {
    byte[] v = new byte[ 16 ];

    v[ 0 ]='0';v[ 1 ]='1';v[ 2 ]='2';v[ 3 ]='3';
    v[ 4 ]='4';v[ 5 ]='5';v[ 6 ]='6';v[ 7 ]='7';
    v[ 8 ]='8';v[ 9 ]='9';v[ 10 ]='A';v[ 11 ]='B';
    v[ 12 ]='C';v[ 13 ]='D';v[ 14 ]='E';v[ 15 ]='F';
    byte[] r = new byte[ n * 2 ];

    for (int i = n - 1; i >= 0; i--)
    {
      byte b = data[ i ];

      data[ 2 * i + 1 ] = v[ b & 0x0F ];
      data[ 2 * i ] = v[ (byte)(b >> 4) ];
    }
    return data;
  }
  
  public static byte[] fromHex(byte[] cs ,int n)
  {
    byte[] v = new byte[ 16 ];

    v[ 0 ]='0';v[ 1 ]='1';v[ 2 ]='2';v[ 3 ]='3';
    v[ 4 ]='4';v[ 5 ]='5';v[ 6 ]='6';v[ 7 ]='7';
    v[ 8 ]='8';v[ 9 ]='9';v[ 10 ]='A';v[ 11 ]='B';
    v[ 12 ]='C';v[ 13 ]='D';v[ 14 ]='E';v[ 15 ]='F';
    

    for (int i = 0; i < n/2; i++)
    {
      byte   b = cs[ 2 * i ];

      if ((b>='0') && (b<='9')) cs[i]=(byte)((b-'0')<<4);
      else if ((b>='A') && (b<='F')) cs[i]=(byte)(((b-'A')+10)<<4);
      else {
        for (int j=0; j<n; j++) cs[j]=0;
        return cs;
      }

      b = cs[ 2 * i + 1 ];
      if ((b>='0') && (b<='9')) cs[i]+=(byte)(b-'0');
      else if ((b>='A') && (b<='F')) cs[i]+=(byte)((b-'A')+10);
      else {
        for (int j=0; j<n; j++) cs[j]=0;
        return cs;
      }
    }
    return cs;
  }
  
  
  public static String getHostName2() throws Exception
  {
    String  hostname="";

    hostname = InetAddress.getLocalHost().getHostName();
    if ("Windows".equals(OsDetector.detectOsFamily()) && hostname.length()>15) 
    {
      hostname = hostname.substring(0,15);
    }
    return hostname;
  }

  public static String getHostKey()
  {
    String hostKey = "00000000";

    if ("Mac".equals(OsDetector.detectOsFamily()))
    {
      return "11111111";
    }

    try
    {
      hostKey = getHostName2();
    }
    catch(Throwable t)
    {
    }
    return hashHost( hostKey );
  }

  public static String productCode( String license )
  {
    String productCodeText = "";
    int modulesLink = 6;
    int fieldLength = license.length();

    if (((fieldLength>6)) && ((license.charAt(6)=='S')||(license.charAt(6)=='Z')) &&  (license.charAt(7)=='U')) 
    {
      modulesLink=12;
    }
    if (fieldLength>=modulesLink+4)
    {
      productCodeText = license.substring(modulesLink,modulesLink+4);
    }
    if (productCodeText.contains("ENT"))
      productCodeText="ENT";
    else if (productCodeText.contains("STD"))
      productCodeText="STD";
    else if (productCodeText.contains("PRO") || productCodeText.contains("PR0"))
      productCodeText="PRO";
    else if(productCodeText.equals("S1TE"))
      productCodeText="SITE";
    
    return productCodeText;
  }
  
  private static int dayOfYear(int year,int month,int day) 
  {
    int[] daysOfMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    int  sum = 0;
    int   year2000;

    day+=((year-2000)*365); // leap year had been skipped
    year2000 = (((year-2000)%4)==0)?1:0;
    for (int i=0; i<month-1; i++) 
    {
      if ((i==1) && year2000==1)
        sum+=29;
      else  
        sum+=daysOfMonth[i];
    }
    day+=sum;
    return day;
  }
}
