/*
 * Implements the encrypting side of several block cipher modes on top of one abstract processBlock
 * step. Every mode copies data into the shared buffer, calls processBlock, and reads the result
 * back, so a subclass only has to supply the raw block transform. encrypt checks bounds, takes the
 * single-block or CTS path when configured, applies the chosen padding, and then hands the data to
 * dispatch. The chaining modes load iv into buffer at the start and write the final buffer back
 * into iv, so consecutive calls continue one chain.
 */
package SelveVik;

abstract class EncryptingBlockCipher extends CipherModeBase
{
    protected EncryptingBlockCipher(byte[] iv, int mode, int padding, int padArgument, int inputBlockSize, int outputBlockSize)
    {
        super(iv, mode, padding, padArgument, inputBlockSize, outputBlockSize);
    }

    /**
     * Must transform buffer in place; it covers blockSize bytes, except in processSingleBlock,
     * where buffer is resized to the whole input.
     */
    protected abstract void processBlock() throws Exception;

    @Override
    protected void processEcb(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception
    {
        // Expects viewLen to be a multiple of blockSize, which encrypt's padding provides; each
        // block is encrypted independently.
        while(viewLen > 0)
        {
            System.arraycopy(input, index, buffer, 0, blockSize);
            index += blockSize;
            
            processBlock();
            
            System.arraycopy(buffer, 0, output, outIndex, blockSize);
            outIndex += blockSize;
            viewLen -= blockSize;
        }
    }
    
    @Override
    protected void processCbc(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception
    {
        // Chaining starts from iv: each plaintext block is XORed with the previous ciphertext
        // still held in buffer before it is encrypted, and the last ciphertext block is saved into
        // iv so the next call continues the chain.
        System.arraycopy(iv, 0, buffer, 0, blockSize);
        while(viewLen > 0)
        {
            for(int loop = 0; loop < blockSize; loop++)
                buffer[loop] = (byte)(input[index++] ^ buffer[loop]);
            
            processBlock();

            System.arraycopy(buffer, 0, output, outIndex, blockSize);
            outIndex += blockSize;
            viewLen -= blockSize;
        }

        System.arraycopy(buffer, 0, iv, 0, blockSize);
    }
    
    @Override
    protected void processOfb(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception
    {
        System.arraycopy(iv, 0, buffer, 0, blockSize);
        int maxLen;
        while(viewLen > 0)
        {
            processBlock();
            // The keystream is buffer encrypted again each round and is never mixed with input, so
            // a partial last block uses only its first bytes; e.g. 20 bytes with 16-byte blocks
            // take 16 and then 4.
            maxLen = Math.min(viewLen, blockSize);
            for(int loop = 0; loop < maxLen; loop++)
            {
                output[outIndex++] = (byte)(input[index++] ^ buffer[loop]);
                viewLen--;
            }
        }

        System.arraycopy(buffer, 0, iv, 0, blockSize); // iv is covered again
    }
    
    @Override
    protected void processCfbEncrypt(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception
    {
        System.arraycopy(iv, 0, buffer, 0, blockSize);
        int maxLen;
        while(viewLen > 0)
        {
            processBlock();
            maxLen = Math.min(viewLen, blockSize);
            for(int loop = 0; loop < maxLen; loop++)
            {
                output[outIndex] = (byte)(input[index++] ^ buffer[loop]);
                // Each ciphertext byte replaces its keystream byte in buffer, so the next
                // processBlock encrypts the previous ciphertext block.
                buffer[loop] = output[outIndex++];
                viewLen--;
            }
        }

        System.arraycopy(buffer, 0, iv, 0, blockSize);
    }
    
    @Override
    protected void processCfb8Encrypt(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception
    {
        System.arraycopy(iv, 0, buffer, 0, blockSize);
        // Holds a copy of the shift register taken before each processBlock, because processBlock
        // overwrites buffer.
        byte[] feedbackBuffer = new byte[blockSize];
        while(viewLen > 0)
        {
            System.arraycopy(buffer, 0, feedbackBuffer, 0, blockSize);
            processBlock();

            output[outIndex] = (byte)(input[index++] ^ buffer[0]);
            // The new ciphertext byte goes into the last slot first; the copy that follows shifts
            // the saved register left by one into slots 0 to blockSize-2 and does not touch that
            // slot.
            buffer[blockSize - 1] = output[outIndex++];
            viewLen--;

            System.arraycopy(feedbackBuffer, 1, buffer, 0, blockSize - 1);
        }

        System.arraycopy(buffer, 0, iv, 0, blockSize);
    }
    
    @Override
    protected void processCfb8Decrypt(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception
    {
        System.arraycopy(iv, 0, buffer, 0, blockSize);
        byte[] feedbackBuffer = new byte[blockSize];
        // Runs one processBlock per byte, as in the encrypt routine, with the same save-and-shift
        // of the register.
        while(viewLen > 0)
        {
            System.arraycopy(buffer, 0, feedbackBuffer, 0, blockSize);
            processBlock();
            
            output[outIndex++] = (byte)(input[index++] ^ buffer[0]);
            viewLen--;
            buffer[blockSize - 1] = buffer[0];
            
            System.arraycopy(feedbackBuffer, 1, buffer, 0, blockSize - 1);
        }

        System.arraycopy(buffer, 0, iv, 0, blockSize);
    }
    
    @Override
    protected void processSingleBlock(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception
    {
        // The whole input is one block here, so buffer and block are reallocated whenever the
        // length changes and reused otherwise.
        if(buffer == null || buffer.length != viewLen)
            buffer = block = new byte[viewLen];

        System.arraycopy(input, index, buffer, 0, viewLen);
        processBlock();
        System.arraycopy(buffer, 0, output, outIndex, viewLen);
    }
    
    @Override
    protected byte[] processCts(byte[] input, int index, int viewLen) throws Exception
    {
        byte[] output = new byte[viewLen + ctsLength];
        // The check runs after bufferedProcess: the tail held in ctsBuffer, ctsLength bytes long,
        // must be longer than one block.
        int totalLen = bufferedProcess(input, index, viewLen, output, 0);
        if(ctsLength <= blockSize)
            throw new Exception("CTS require the plaintext to be longer than one block.");

        byte[] leadingCipher = new byte[blockSize];
        // processCbc also writes its result back into iv, so the second block below chains on this
        // one.
        processCbc(ctsBuffer, 0, blockSize, leadingCipher, 0);

        // set the remaining bytes to zero
        for(int loop = ctsLength; loop < ctsBuffer.length; loop++)
            ctsBuffer[loop] = (byte)0;

        byte[] penultimate = new byte[blockSize];
        processCbc(ctsBuffer, blockSize, blockSize, penultimate, 0);
        
        // The output order is swapped: the full second block comes first, then only the first
        // ctsLength - blockSize bytes of the first; e.g. with 16-byte blocks and ctsLength 20 that
        // is 16 then 4 bytes, adding 20 to totalLen.
        byte[] finalOutput = new byte[totalLen + ctsLength];
        System.arraycopy(output, 0, finalOutput, 0, totalLen);
        System.arraycopy(penultimate, 0, finalOutput, totalLen, penultimate.length);
        System.arraycopy(leadingCipher, 0, finalOutput, totalLen + penultimate.length, ctsLength - blockSize);
        
        return finalOutput;
    }

    @Override
    protected void processCtr(byte[] input, int index, int viewLen, byte[] output, int outIndex) throws Exception
    {
        int processBufferedLen;
        while(viewLen > 0)
        {
            // blockOffset counts the keystream bytes already used from the current counter block
            // and carries over between calls; a new counter block is encrypted only when it is
            // zero.
            if(blockOffset == 0)
            {
                System.arraycopy(iv, 0, buffer, 0, blockSize);
                processBlock();
            }
            
            processBufferedLen = blockOffset;
            int beforeLen = blockSize - processBufferedLen;
            // e.g. blockSize 16, blockOffset 10, viewLen 4: 6 bytes remain, so bytes 10 to 13 are
            // used and blockOffset becomes 14; when the remaining bytes are exactly used up, the
            // else branch increments the counter and resets blockOffset.
            if(beforeLen > viewLen)
            {
                beforeLen = viewLen;
                blockOffset += viewLen;
            }
            else
            {
                incrementCounter(iv);
                blockOffset = 0;
            }
            
            for(int loop = processBufferedLen; loop < processBufferedLen + beforeLen; loop++)
                output[outIndex++] = (byte)(buffer[loop] ^ input[index++]);
            
            viewLen -= beforeLen;
        }
    }
    
    @Override
    public byte[] encrypt(byte[] input, int index, int viewLen) throws Exception
    {
        // Rejects a range that runs past the end of input before any path allocates output.
        if(index + viewLen > input.length)
            throw new Exception("Offset and length combination goes beyond bounds of array.");

        // Single-block mode skips padding and mode handling and encrypts the whole range as one
        // block.
        if(singleBlock)
        {
            byte[] encrypted = new byte[viewLen];
            processSingleBlock(input, index, viewLen, encrypted, 0);
            return encrypted;
        }
        
        if(mode == 5) // CTS
            return processCts(input, index, viewLen);

        int remainValue = viewLen % blockSize;

        // Mode 3 is never padded or length-checked; with padding None (1), unaligned input throws
        // except in modes 4 and 6.
        if(mode != 3) // this mode does not need padding
        {
            if(remainValue > 0)
            {
                if(padding == 1 && mode != 4 && mode != 6)
                    throw new Exception("Length is not a multiple of InputBlockSize and Padding is set to None.");
            }

            if(padding != 1) // None will never pad
            {
                // paddingLen is always between 1 and blockSize, so aligned input gains a whole
                // extra block; e.g. blockSize 16 and viewLen 20 pad 12 bytes, giving 32.
                int paddingLen = blockSize - remainValue;
                if(paddingLen > 0)
                {
                    byte[] paddedInput = new byte[viewLen + paddingLen];
                    System.arraycopy(input, index, paddedInput, 0, viewLen);

                    byte paddingValue = 0;
                    // Padding 2 fills every byte with paddingLen, 3 with zeros, 4 with zeros and
                    // paddingLen in the last byte, and 5 with random bytes and paddingLen last;
                    // e.g. 12 bytes of padding under 2 are all 0x0C.
                    switch(padding)
                    {
                        case 3: // zeros
                            paddingValue = (byte)0;
                            break;
                        case 4:
                            paddingValue = (byte)paddingLen;
                            break;
                        case 5: // ISO10126
                            paddingValue = (byte)paddingLen;
                            break;
                        case 2:
                            paddingValue = (byte)paddingLen;
                            break;
                    }
                    
                    byte[] paddingBytes = null;
                    // Random padding is refused with ProtocolException 702 unless
                    // AbstractStore.allowWeakAlgorithms is set.
                    if(padding == 5)
                    {
                        if(!AbstractStore.allowWeakAlgorithms)
                            throw new ProtocolException(702, "ISO10126 is deprecated.");
                        paddingBytes = RandomBytes.randomBytes(blockSize);
                    }
                    
                    byte setPadding;
                    for(int loop = viewLen; loop < viewLen + paddingLen; loop++)
                    {
                        setPadding = paddingValue;
                        
                        // Every byte except the last gets the mode-specific filler; the last
                        // always keeps paddingValue.
                        if(loop < viewLen + paddingLen - 1)
                        {
                            if(padding == 4)
                                setPadding = (byte)0;
                            else if(padding == 5)
                                setPadding = paddingBytes[loop % blockSize];
                        }
                        
                        paddedInput[loop] = setPadding;
                    }

                    viewLen += paddingLen;
                    // From here on the padded copy replaces the caller's range, so dispatch starts
                    // at index 0.
                    input = paddedInput;
                    index = 0;
                }
            }
        }

        // Output is sized to the possibly padded length and passed to dispatch with an output
        // offset of 0.
        byte[] output = new byte[viewLen];
        dispatch(input, index, viewLen, output, 0);

        return output;
    }}
