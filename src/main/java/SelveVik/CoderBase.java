package SelveVik;

abstract class CoderBase
{
    protected ArgList props = new ArgList();
    private LzmaHeader coderInfo;
    protected ResultRowList streams = new ResultRowList();
    protected String name;

    protected CoderBase(LzmaHeader coderInfo)
    {
      setCoderInfo(coderInfo);
    }

    protected CoderBase(long methodId)
    {
        LzmaHeader coderInfo = LzmaHeader.forMethodId(methodId);
        if(coderInfo == null)
        {
          throw new ProviderException("Not supported coder id:" + methodId);
        }
        setCoderInfo(coderInfo);
    }

    public void setCoderInfo(LzmaHeader info)
    {
      coderInfo = info;
      streams.resize(info.numOutStreams);
      props.resize(info.numInStreams);
    }

    public LzmaHeader getCoderInfo()
    {
      return coderInfo;
    }

    public void setProp(int paramNum, ByteSource seq)
    {
      props.setAt(paramNum, seq);
    }

    public void setStream(int streamNum, SeekableOutput stream)
    {
        streams.setAt(streamNum, stream);
    }

    public SeekableOutput getStream(int streamNum)
    {
        return streams.getRow(streamNum);
    }

    public ByteSource getProp(int paramNum)
    {
        return props.getItem(paramNum);
    }

    public abstract void encode() throws ProviderException;

    public void checkStreams()
    {
        for(int i = 0; i < streams.size(); i ++)
        {
            SeekableOutput stream = streams.getRow(i);
            long pos = stream.getPosition();
            if(pos > 0 && stream.getLength() < pos)
            {
                throw new ProviderException("Code error");
            }
        }
    }

    public void setData(byte[] v)
    {
    }
    public boolean usesFilter()
    {
        return false;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getStreamCount()
    {
        if(streams != null)
        {
          return streams.size();
        }
        return 1;
    }


    public static CoderBase createCoder(LzmaHeader coderInfo, boolean mode)
    {
        CoderBase coder = null;
        if(196865L == coderInfo.methodId)
        {
            if(mode)
                coder = new SevenZipLzmaEncoder();
            else
                coder = new SevenZipLzmaDecoder();
        }
        else
        if(33L == coderInfo.methodId)
        {
            if(mode)
                coder = new SevenZipLzma2Encoder();
            else
                coder = new Lzma2Decoder();
        }
        else
        if(197633L == coderInfo.methodId)
        {
            // no coder for this method id
        }
        else
        if(50528515L == coderInfo.methodId)
        {
            coder = new SevenZipFilterCoder(mode, coderInfo);
        }
        else
        if(3L == coderInfo.methodId)
        {
            coder = new SevenZipFilterCoder(mode, coderInfo);
        }
        else
        if(262658L == coderInfo.methodId)
        {
            coder = new CompressionFilter(mode);
        }
        else
        if(0L == coderInfo.methodId)
        {
            coder = new PassThroughCoder();
        }
        else
        if(262408L == coderInfo.methodId)
        {
          coder = new StreamCopyTask(mode);
        }
        else
        if(116459265L == coderInfo.methodId)
        {
          coder = new SevenZipAesCoder(mode);
        }
        else
        {
          return null;
        }
        if (coder != null)
          coder.setData(coderInfo.properties);
        return coder;
    }

}
