/*
 * Turns a FileSystemSource into progress callbacks. Only writeData acts: it passes its length and
 * tag to the listener given at construction. Every other write method ignores its input.
 */
package SelveVik;

class ArchiveProgressForwarder implements FileSystemSource {
  ArchiveProgressListener target = null;
  
  public ArchiveProgressForwarder(ArchiveProgressListener target ) {
    this.target = target;
  }
  
  @Override
  public void writeFlags(int columns, boolean[] nulls) {
  }

  @Override
  public void writeData(byte[] data, String enc, long length, int tag) {
    // With a null listener, writeData does nothing instead of failing.
    if( target != null ){
      target.onProgress( length, tag );
    }
  }
  
  @Override
  public void writeRow( String[] row, boolean[] nulls ) {
  }
  
  @Override
  public void writeCell( String table, int columns, int ckey, 
            String value, boolean[] nulls )
  {
  }

  @Override
  public void writeCount( int size ) {
  }
}
