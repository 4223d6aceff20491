/*
 * Sha256Digest subtype: count is 224, and each reset overwrites the parent's eight initial state
 * words with its own; clone copies the state into a fresh instance.
 */
package SelveVik;

public class Sha224Digest extends Sha256Digest {

  public Sha224Digest() {
    count = 224;
    reset();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Sha224Digest copy = new Sha224Digest();
    copyState(copy);
    return copy;
  }

  @Override
  public void reset() {
    super.reset();
    state[0] = 0xc1059ed8;
    state[1] = 0x367cd507;
    state[2] = 0x3070dd17;
    state[3] = 0xf70e5939;
    state[4] = 0xffc00b31;
    state[5] = 0x68581511;
    state[6] = 0x64f98fa7;
    state[7] = 0xbefa4fa4;
  }

}
