package SelveVik;

/**
 * Interface Transform.
 *
 * An interface called for streaming transforms.
 *     
 **/
public interface Transform extends ResultCursor {

    /**
     * Sets up a transform.
     * 
     * @param aParamName transformation parameter type or flag
     * @param aValue transformation parameter value
     * @throws CodedException2 if transform does not support aParamName or
     *         aValue is not valid for this parameter.
     **/
    public void update(int aParamName, Object aValue) throws CodedException2;

    /**
     * Completes whatever needs to be done on the transformation.
     * 
     * @throws CodedException2 while transforming.
     **/
    public void finish() throws CodedException2;

    /**
     * Resets this transform.
     **/
    public void reset();


}
