package SelveVik;

/**
 * Block transform contract. Implementers supply process for intermediate data and finish for the
 * last chunk. The update/doFinal and transformBlock/transformFinalBlock defaults only forward to
 * those two.
 */
public interface ChunkCodec {
  boolean isFinished();

  int getOutputSize();

  int getBlockSize();

  int process(byte[] bs, int in, int length, byte[] out, int p) throws
      Exception;

  byte[] finish(byte[] bs, int in, int length) throws Exception;

  default int update(byte[] bs, int in, int length, byte[] out, int p) throws Exception {
    return process(bs, in, length, out, p);
  }

  default byte[] doFinal(byte[] bs, int in, int length) throws Exception {
    return finish(bs, in, length);
  }

  default int transformBlock(byte[] bs, int in, int length, byte[] out, int p) throws Exception {
    return process(bs, in, length, out, p);
  }

  default byte[] transformFinalBlock(byte[] bs, int in, int length) throws Exception {
    return finish(bs, in, length);
  }
}
