/*
 * Holds the parameters that turn a passphrase into a key: a type, a hash algorithm number, a count
 * byte, a salt and Argon2 settings. readFrom parses them from bytes and returns how many it
 * consumed, and writeTo writes the same layout. deriveKey produces key bytes through Argon2 for
 * type 4, or by repeated hashing of salt and passphrase for the other types. Type 101 is a marker
 * form that carries a hash byte and then the bytes GNU followed by 1. toString builds its text in
 * a reused PacketBuffer.
 */
package SelveVik;

public class S2KSpecifier
    extends BaseObject
{
      private int type;
      private int hashAlgorithm;
      private int countByte;
      private Argon2Config argon2Params=new Argon2Config();
      private ByteStringBuilder salt=new ByteStringBuilder();
      private PacketBuffer textBuffer=new PacketBuffer();

        public S2KSpecifier() {
           // Default S2K.
           type=3;
           // With count byte 96, expandedCount yields 65536 bytes of hashing.
           hashAlgorithm=2;
           countByte=96;
           salt.clear();
           Preferences2.writeScalar(salt,8);
        }

      public int readFrom(byte[] in,int offset) 
           throws ProtocolException 
      {
          // offset must point inside the array, because the type byte is read before any other
          // length check.
          if (in ==null || in.length<=offset)  {
              throw new ProtocolException(105,
                                          Preferences2.getErrorMessage(105));
          }
          
          int bytesRead=1;
          type=in[offset++]&0xff;
          // The Argon2 layout is 16 salt bytes, then one byte each for iterations, parallelism and
          // memory exponent, which makes 20 bytes with the type byte.
          if (type==4)  {
              if (in.length<offset+19)  {
                  throw new ProtocolException(105,
                                              Preferences2.getErrorMessage(105));
              }
              salt.setBytesPrefix(
                      StringUtil2.subArray(in,offset,16),16);
              offset+=16;
              argon2Params.iterations=in[offset++]&0xff;
              argon2Params.parallelism=in[offset++]&0xff;
              argon2Params.memoryExponent=in[offset++]&0xff;
              bytesRead=20;
              return bytesRead;
          }
          // After the mask, type is 0 to 255, so this branch runs for every type except 4 and the
          // hash byte is always read.
          if(type>=0)  {
              if (in.length<=offset)  {
                  throw new ProtocolException(105,
                                              Preferences2.getErrorMessage(105));
              }
              bytesRead++;
              hashAlgorithm=in[offset++]&0xff;
          }
          // The marker check needs four bytes after the hash byte; 6 bytes in all are reported and
          // no salt is read.
          if (type==101)  {
              if (   (   (offset+3)<in.length)
                  && (   in[offset]=='G'
                      && in[offset+1]=='N'
                      && in[offset+2]=='U'
                      && in[offset+3]==1))
              {
                  bytesRead+=4;
                  return bytesRead;
              }
              else  {
                  throw new ProtocolException(112,
                                              "Unknown GNU S2K Extension.");
              }
          }
          // Type 4 has already returned here, so only types 1 and 3 read the 8-byte salt; type 0
          // stops after the hash byte and returns 2.
          if (   type==1
              || type==4
              || type==3)
          {
              if (in.length<offset+8)  {
                  throw new ProtocolException(105,
                                              Preferences2.getErrorMessage(105));
              }
              bytesRead+=8;
              salt.setBytesPrefix(
                      StringUtil2.subArray(in,offset,8),8);
              offset+=8;
          }
          // Type 3 totals 11 bytes: the type, the hash, 8 salt bytes and the count byte.
          if(type==3)  {
              bytesRead++;
              // The count byte is read after a bounds check, and offset is not advanced.
              if (in.length<=offset)  {
                  throw new ProtocolException(105,
                                              Preferences2.getErrorMessage(105));
              }
              countByte=in[offset]&0xff;
          }
          return bytesRead;
      }

      public void writeTo(PacketBuffer out) 
           throws ProtocolException 
      {
          out.appendByte((byte)(type&0xff));
          if (type==4)  {
              out.appendBytes(salt.getBytes(),16);
              out.appendByte((byte)(argon2Params.iterations&0xff));
              out.appendByte((byte)(argon2Params.parallelism&0xff));
              out.appendByte((byte)(argon2Params.memoryExponent&0xff));
              return;
          }
          if(type>=0)  {
              out.appendByte((byte)(hashAlgorithm&0xff));
          }
          if (type == 101)  {
              out.append("GNU");
              out.appendByte((byte)1);
              return;
          }
          // Types 1 and 3 write the 8-byte salt here, and type 3 then adds its count byte,
          // matching the layout readFrom expects.
          if (type >= 1)  {
              out.appendBytes(salt.getBytes(),8);
          }
          if (type == 3)  {
              out.appendByte((byte)(countByte&0xff));
          }
      }

      /**
       * Type, hash and count are set first, and then the first length bytes of salt1 become the
       * salt.
       */
      public void setWithSalt(int typ,int alg,int count,byte[] salt1,int length)  {
          setParameters(typ,alg,count);
          salt.setBytesPrefix(salt1,length);
      }

      public void setParameters(int typ,int alg,int count)  {
          type=typ;
          hashAlgorithm=alg;
          countByte=count;
      }
      
      public void setArgon2Params(int iterations,int parallelism,int memoryExponent)  {
          argon2Params.iterations=iterations;
          argon2Params.parallelism=parallelism;
          argon2Params.memoryExponent=memoryExponent;
      }

      public void setType(int val)  {
          type=val;
      }

      public void clearSalt()  {
          salt.clear();
          Preferences2.writeScalar(salt,16);
      }

      public boolean isGnuDummy()  {
          return (type==101);
      }

      public void deriveKey(ByteStringBuilder out,
                            String passphrase,
                            int keySize) throws CertificateParseException 
      {
          ByteStringBuilder data=new ByteStringBuilder();
          if (type == 4)  {
              // Argon2 needs exactly the 16 salt bytes that readFrom reads; any other length fails
              // with code 111.
              if (salt.getLength()!=16)  {
                  throw new ProtocolException(111,
                                              "Invalid salt length for Argon2.");
              }
              Preferences2.writeStringBytes(data,passphrase);
              // The memory argument is 1 shifted left by the exponent, so exponent 16 gives 65536,
              // and (keySize+7)/8 bytes are requested, so 255 bits ask for 32 bytes.
              byte[] res=CipherEngine.argon2(
                              2,
                              data.getBytes(),salt.getBytes(),
                              argon2Params.iterations, 1<<argon2Params.memoryExponent,
                              argon2Params.parallelism, (keySize+7)/8);
              out.appendPrefix(res,res.length);
              return;
          }
          // Types 1 and above hash the salt before the passphrase, while type 0 hashes the
          // passphrase alone.
          if (type>=1)  {
              data.setBytesPrefix(salt.getBytes(),salt.getLength());
          }
          Preferences2.writeStringBytes(data,passphrase);
          ByteStringBuilder rv=new ByteStringBuilder();
          int prefix=0;
          // Each round hashes one more zero byte in front of the data than the last (none, then
          // one, then two), and rounds repeat until rv holds at least keySize bits; with a 20-byte
          // digest and keySize 256, two rounds give 40 bytes, which are later cut to 32.
          while (((rv.getLength()*8)<keySize))  {
              byte[] pre=new byte[prefix++];
              CipherEngine ctx=Preferences2.createDigest(hashAlgorithm);
              Preferences2.updateContext(ctx,pre,pre.length);
              Preferences2.updateContext(ctx,data.getBytes(),data.getLength());
              if (type == 3)  {
                  // For type 3 the data is fed repeatedly until expandedCount bytes in total have
                  // gone in: with 65536 and 20 bytes of data, the first update gives 20, then the
                  // remaining 65516 are fed 20 at a time with a final partial piece. A count
                  // smaller than the data means the data is hashed once in full.
                  int count=(expandedCount()-data.getLength());
                  while ( count>0 )  {
                      Preferences2.updateContextRange(ctx,data.getBytes(),0,
                          data.getLength()>count?count:data.getLength());
                      count-=data.getLength();
                  }
              }
              Preferences2.finishContext(ctx,null,0);
              Preferences2.writeContextDigest(ctx,rv);
          }
          /* KeySize is potentially not a multiple of 8. */
          out.appendPrefix(rv.getBytes(),(keySize+7)/8);
          return;
      }

      /**
       * A value of 256 or more is used as is; otherwise the low four bits plus 16 are shifted left
       * by the high four bits plus 6, so 96 gives 16<<12 = 65536.
       */
      private int expandedCount() {
          if (countByte >= 256)  {
              return countByte;
          }
          return (16+(countByte&15)) <<((countByte>>4)+6);
      }

      @Override
      public String toString()  {
          // Cleared first because the buffer is reused by every call; unknown types return a fixed
          // string without using it.
          textBuffer.clear();
          if (type==4)  {
              textBuffer.start("Type: Argon2");
              textBuffer.append(", Salt: ");
              Preferences2.appendFingerprintHex(salt.getBytes(),salt.getLength(),textBuffer);
              textBuffer.append(", Iterations: ");
              textBuffer.appendInt(argon2Params.iterations);
              textBuffer.append(", Parallelism: ");
              textBuffer.appendInt(argon2Params.parallelism);
              textBuffer.append(", EncodedM: ");
              textBuffer.appendInt(argon2Params.memoryExponent);

              return textBuffer.getText();
          }
          else  {
              textBuffer.start("Type: ");
              if (type==0)  {
                  textBuffer.append("Simple S2K");
              }
              else if (type==1)  {
                  textBuffer.append("Salted S2K");
              }
              else if (type==3)  {
                  textBuffer.append("Iterated and Salted S2K");
              }
              else if (type == 101)  {
                  textBuffer.append("GNU dummy S2K");
                  return textBuffer.getText();
              }
              else  {
                  return "Unknown S2K";
              }
              if (type>=0)  {
                  textBuffer.append(", Hash: ");
                  textBuffer.append(Preferences2.getHashAlgorithmName(hashAlgorithm));
              }
              if (type>=1)  {
                  textBuffer.append(", Salt: ");
                  Preferences2.appendFingerprintHex(salt.getBytes(),salt.getLength(),textBuffer);
              }
              if (type == 3)  {
                  textBuffer.append(", Count: ");
                  textBuffer.appendInt(countByte);
                  textBuffer.append(", real is: ");
                  textBuffer.appendInt(expandedCount());
              }
              return textBuffer.getText();
          }
      }

      /**
       * Copies each field from s into this object's own holders, so the two objects keep separate
       * Argon2Config instances.
       */
      public void copyFrom(S2KSpecifier s) {
          type=s.type;
          hashAlgorithm=s.hashAlgorithm;
          countByte=s.countByte;
          argon2Params.iterations=s.argon2Params.iterations;
          argon2Params.parallelism=s.argon2Params.parallelism;
          argon2Params.memoryExponent=s.argon2Params.memoryExponent;
          // appendBuffer replaces the salt (despite its name); the text is appended.
          salt.appendBuffer(s.salt);
          textBuffer.appendAll(s.textBuffer);
      }
}
