package SelveVik;

public interface FlagHolder extends CursorContext, CachedResult {


   /**
    * Reports whether the holder is open.
    */
   boolean isOpen();

   boolean isClosed();


}
