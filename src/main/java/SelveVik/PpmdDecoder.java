package SelveVik;

/**
 * Decodes compressed data that has been compressed using
 * the PPM-D algorithm.
 */
class PpmdDecoder extends InflaterEngine {
  
  private long memorySize = 0;
  private TreeCoder model;
  
  public PpmdDecoder(long size) {
    this.memorySize = size;
  }
  
  /**
   * Unpacks a block
   * 
   * @return true if the block could be unpacked, false otherwise.
   */
  @Override
  protected boolean decodeBlock() {
    try {
      switch (blockState) {
        case 0: {
          // STREAM BEGIN ------------------------------------------------------
          int fp = input.readBits(16);
          if (fp == -1) {
            throw new ProviderException(130, "Out of input.");
          }
          else {
            int maxOrder = (fp & 0x0f) + 1;
            int maxMB = ((fp >> 4) & 0xff) + 1;
            
            // The 4-bit field can decode to 1 through 16, so this check rejects only order 1. The
            // maxMB range checks always pass for an 8-bit field.
            if (maxOrder >= 2 && maxOrder <= 16) {
              if (maxMB >= 1) {
                if (maxMB <= 256) {
                  model = new TreeCoder(maxOrder, maxMB, fp >>> 12);
            
                  // Two bytes are kept out of the configured memory size.
                  if (!model.allocate(memorySize-2)) {
                    throw new ProviderException(153, "Memory allocation for PPMd failed.");
                  }
                  // STREAM NORMAL ------------------------------------------------------
                  blockState = 1;
                }
                else {
                  throw new ProviderException(101, "Bad allocation size.");
                }
              }
              else {
                throw new ProviderException(101, "Bad allocation size.");
              }
            }
            else {
              throw new ProviderException(101, "Bad model order.");
            }
          }
        } // falls through
        case 1: {
          // PROCESSING
          switch (model.decode(input, window)) {
            case 0:
              return false;
              
            case 1:
              // END OF STREAM
              blockState = 7;
              return true;
              
            case 2:
              return false;
          }
          break;
        }
        case 7: {
          // STREAM EOF ------------------------------------------------------
          return false;
        }
        // Set by throwEndsEarly: the input has ended, so the model decodes what is left without
        // holding input back, to the end of the stream.
        case 14: {
          // TERMINATE CALLED ------------------------------------------------------
          model.restart(0);
          blockState = 1;
          return true;
        }
        default: {
          // END OF CASE STATEMENT ------------------------------------------------------
          throw new ProviderException(199, "End of case statement.");
        }
      }
    }
    catch (ProviderException error) {
      // Running out of input (code 130) is not an error; it only means no block was produced this
      // time.
      if (error.getErrorCode() == 130) {
        return false;
      }
      else {
        throw error;
      }
    }
    catch (Exception e) {
      // Any other failure becomes code 101 and the original cause is discarded.
      throw new ProviderException(101, "Error decoding compressed data.");
    }
    return false;
  }

  @Override
  public void throwEndsEarly() {
    blockState = 14;
  }  
}
