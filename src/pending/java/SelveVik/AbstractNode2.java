package SelveVik;

/**
 * An abstract AsyncOperation.
 */
public abstract class AbstractNode2 extends AsyncOperation {}
