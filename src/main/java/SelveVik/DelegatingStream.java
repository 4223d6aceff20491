package SelveVik;

class DelegatingStream extends CountingLimiter implements Cursor3 {
   private Cursor3 _proxy;

   /**
    * The proxy must also be a ResultRowCursor, or the cast throws. All reads go to the proxy, not the
    * bounded base.
    */
   public DelegatingStream(Cursor3 proxy, int length) {
      super((ResultRowCursor)proxy, length);
      this._proxy = proxy;
   }

   @Override
   public boolean moveToRow(int b) throws Exception {
      return _proxy.moveToRow(b);
   }

   @Override
   public int rowCount() throws Exception {
      return _proxy.rowCount();
   }

   @Override
   public void advance(int n) throws Exception {
      _proxy.advance(n);
   }

   @Override
   public int remaining() throws Exception {
      return _proxy.remaining();
   }

   @Override
   public boolean atEnd() throws Exception {
      return _proxy.atEnd();
   }

   @Override
   public boolean hasNext() throws Exception {
      return _proxy.hasNext();
   }

   @Override
   public boolean isClosed() {
      // Reports the proxy's state.
      return _proxy.isClosed();
   }
}
