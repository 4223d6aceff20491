/*
 * Preallocates working buffers for one batch: keys and values hold batchSize Uint64 objects each,
 * slots and bytes have four entries per batch entry, and size starts at zero.
 */
package SelveVik;

class RecordBuffers {
    public ChunkState store;  
    public Uint64[] keys, values;
    public Uint64[] slots;
    public byte[] bytes;
    public int size;
  
    public RecordBuffers(int batchSize){
      store = new ChunkState(batchSize);

      keys = new Uint64[batchSize];
      values = new Uint64[batchSize];
      for (int i = 0; i < batchSize; i++){
        keys[i] = new Uint64();
        values[i] = new Uint64();
      }

      slots = new Uint64[batchSize * 4];
      for (int i = 0; i < batchSize*4; i++){
        slots[i] = new Uint64();
      }

      bytes = new byte[batchSize * 4];

      this.size = 0;
    }
  }
