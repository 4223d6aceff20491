package SelveVik;

/** The events of a file-share engine (ShareFileClient) to its owner: the ComponentBaseListener family and the flags event. */
public interface ShareFileClientListener extends ComponentBaseListener {
  public void onFlags(int id, int code, boolean[] flags);
}
