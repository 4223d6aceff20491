package SelveVik;

/** The events of a file-share engine (ShareFileClient) to its owner: the MllpListener family and the flags event. */
public interface BooleanMaskCallback extends MllpListener {
  public void onFlags(int id, int code, boolean[] flags);
}
