/*
 * Presents one column of the current source row as a series of values. On first use, the column's
 * text is split on a delimiter, and hasNext and getValue then walk the pieces. reset(true) makes
 * the next hasNext re-read the row, while reset(false) only rewinds the pieces already split.
 */
package SelveVik;

/**
 * Tokenized series on one data field from parent rowset.
 *
 */
class SplitValueIterator implements Channel {

   private ResultRowCursor source;
   private int index;
   private ColumnScope column;
   private boolean loaded;
   private Tokens tokens;

   public SplitValueIterator(ResultRowCursor source, int index, ColumnScope column) {
      this.source = source;
      this.index = index;
      this.column = column;
   }

   @Override
   public void reset(boolean beforeFirst) throws Exception {
      if (beforeFirst) {
         loaded = false;
      }
      if (tokens != null) {
         tokens.rewind();
      }
   }

   @Override
   public boolean hasNext() throws Exception {
      if (!loaded) {
         load();
      }
      // hasNext itself moves to the next piece, so each call consumes one value; call getValue
      // after it.
      return (tokens != null && tokens.advance());
   }

   @Override
   public String getValue(String locale) throws Exception {
      if (tokens != null) {
         return tokens.current(locale);
      }
      return null;
   }

   @Override
   public boolean belongsTo(ColumnScope column) {
      return this.column == column;
   }

   /** Delimiter configured for the column, a comma by default. */
   private String getDelimiter() throws Exception {
      // An empty or missing setting falls back to a comma.
      String delim = TableFunctionArguments.getRootPath(column);
      if( StringUtil.isEmpty(delim) ) {
         delim = ",";
      }
      return delim ;
   }

   private void load() throws Exception {
      loaded = true;
      String text = (String) source.getObject(index);
      String[] arr = StringUtil.split(text, getDelimiter());
      tokens = new Tokens(arr);
   }

   static class Tokens {

      private String[] items;
      private int position;

      public Tokens(String[] values) {
         // A null split result becomes one null item, so such a row yields a single null value.
         items = values == null ? new String[]{ null } : values;
         position = -1;
      }

      public int size() {
         return items.length;
      }

      public boolean advance() {
         position++;
         return position < size() ;
      }

      public void rewind() {
         position = -1;
      }

      public String current(String locale) {
         // Before the first advance or past the end, this returns null; the locale argument is not
         // used.
         if (position >= 0 && position < size()) {
            return items[position];
         }
         return null;
      }

   }

}
