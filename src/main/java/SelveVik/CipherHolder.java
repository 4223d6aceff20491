/*
 * Holds a CipherSuite and forwards key and IV calls to it: update sets the write key, processBlock
 * the IVs, doFinal and getBuffer set and read the MAC key. It also keeps a block size and a
 * counter that reset zeroes.
 */
package SelveVik;

class CipherHolder {
   public CipherSuite engine;
   private int blockSize;
   private boolean resetFlag = false;
   private long counter = 0L;

   public void setAlgorithm(int suiteId) throws Exception {
      this.engine = CipherSuite.forId(suiteId);
   }

   public void setEngine(CipherSuite suite) throws Exception {
      this.engine = suite.copy();
   }

   public int getBlockSize() {
      return this.blockSize;
   }

   public void setBlockSize(int blockSize) {
      this.blockSize = blockSize;
   }

   public void reset() {
      this.resetFlag = true;
      this.counter = 0L;
   }

   public boolean isReset() {
      return this.resetFlag;
   }

   public long nextCounter() {
      // Post-increment, so the first call after reset returns 0, then 1.
      return this.counter++;
   }

   public void update(byte[] key) throws ProtocolException {
      this.engine.setWriteKey(key);
   }

   public void processBlock(byte[] first, byte[] second) {
      this.engine.setIvs(first, second);
   }

   public void doFinal(byte[] key) {
      this.engine.setMacKey(key);
   }

   public byte[] getBuffer() {
      return this.engine.getMacKey();
   }
}
