/*
 * Collects the detail rows of a join up to a row limit and hands back the rows that match a given
 * master row. Without key columns the rows sit in the list itself, and every probe replays all of
 * them in insertion order. With key columns each row goes into a hash index bucket keyed by its
 * join key values, and a probe selects the bucket whose hash equals the master row's key. Callers
 * fill the list with addWithinLimit, then for each master row call probe and read next until it
 * returns null, and call clear between batches. The index can also turn its collected key values
 * into filter condition text for the detail query.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class BoundedRowList extends ArrayList<ElementList> {
   /**
    * Read position for the unindexed case. probe rewinds it to 0.
    */
   private int cursor = 0;
   /**
    * Row count at which addWithinLimit starts reporting false. It stays at least 1 because
    * setLimit ignores values below 1.
    */
   private int limit = 1;
   /**
    * Stays null when no key columns are given, and that switches every method to the plain list
    * path.
    */
   private RowIndex index = null;

   public BoundedRowList(ExpressionValueMap keyColumns, ColumnDescriptor[] detailColumns, ColumnDescriptor[] masterColumns) throws Exception {
      // An index is built only for a non-empty key map. Null or empty key columns leave the rows
      // unindexed.
      if (keyColumns != null && keyColumns.size() > 0) {
         this.index = new BoundedRowList.HashedRowIndex(keyColumns, detailColumns, masterColumns);
      }

   }

   public String buildJoinFilter(int maxDetails, String idxMsg, ConnectionView serializationCtx, PacketVisitor resp) throws Exception {
      // Returns null when the rows are unindexed. Otherwise the maximum detail count, the message
      // and the context are packed into the TextTransform, which drives the limit check and the
      // function wrapping in buildFilterExpression.
      return this.index != null ? ((BoundedRowList.HashedRowIndex)this.index).buildFilterExpression(new TextTransform(maxDetails, idxMsg, serializationCtx), resp) : null;
   }

   public void probe(ElementList masterData) throws Exception {
      if (this.index != null) {
         this.index.seek(masterData);
      }

      // Rewinding the cursor matters only for the unindexed list. With an index, the bucket chosen
      // by seek carries its own position.
      this.cursor = 0;
   }

   public ElementList next() {
      if (this.index != null) {
         return this.index.peek();
      } else {
         // Returns the row at the cursor and advances it, or returns null once the cursor reaches
         // the end. For example, with two rows the calls return row 0, then row 1, then null, and
         // they keep returning null until the next probe.
         return this.cursor + 1 > this.size() ? null : this.get(this.cursor++);
      }
   }

   public boolean addWithinLimit(ElementList masterData) throws Exception {
      // A null row is not stored and yields false. Otherwise the result is true while the stored
      // count is below the limit: with limit 3, three adds return true, true, false, and with the
      // default limit of 1 the first add already returns false.
      if (masterData == null) {
         return false;
      } else {
         if (this.index != null) {
            // Indexed rows go only into the index, so the list's own size stays 0. The index
            // counter is what the limit and count() use.
            this.index.push(masterData);
            return this.index.getRowCount() < this.limit;
         } else {
            this.add(masterData);
            return this.size() < this.limit;
         }
      }
   }

   public void setLimit(int limit) {
      if (limit > 0) {
         this.limit = limit;
      }

   }

   public int count() {
      return this.index != null ? this.index.getRowCount() : this.size();
   }

   @Override
   public void clear() {
      // The index is emptied first, then the list itself. Both steps are needed because rows live
      // in only one of the two.
      if (this.index != null) {
         this.index.reset();
      }

      super.clear();
   }

   // Key values of one bucket together with the rows that share them.
   class RowBucket extends HashedList implements ExpressionNode {
      /**
       * Rows in push order, replayed one by one by getParent.
       */
      private List<ElementList> rows = new ArrayList();
      /**
       * Index of the last row returned. clearValues sets it to -1 so that the next getParent
       * returns row 0.
       */
      private int position;

      public RowBucket(int initialCapacity) {
         super(initialCapacity);
      }

      @Override
      public void clearValues() {
         this.position = -1;
      }

      @Override
      public ElementList getParent() {
         // Pre-incrementing means each call returns the next row. Once past the end, every later
         // call returns null until clearValues runs.
         ++this.position;
         return this.position < this.rows.size() ? this.rows.get(this.position) : null;
      }

      @Override
      public void setParent(ElementList parent) {
         // Rows are appended unconditionally, so the same row pushed twice appears twice.
         this.rows.add(parent);
      }

      public void addValue(TreeNode2 item) {
         this.insert(item);
      }

      @Override
      public int hashCode() {
         // The index stores and looks up buckets by this hash. A master key and a detail key with
         // equal values must therefore produce the same hash for a probe to find the bucket.
         return super.hashCode();
      }
   }

   // Groups rows into buckets keyed by the hash of their join key values.
   class HashedRowIndex extends Hashtable<Integer, ExpressionNode> implements RowIndex {
      /**
       * Key order fixed at construction. Position i here matches position i in the type arrays and
       * in every extracted bucket.
       */
      private List<RowKey> keyColumns;
      /**
       * Maps each key to its condition. The master side of a key is the value column of the first
       * comparison term in the first candidate list. The map also supplies the context for value
       * creation, conversion and text rendering.
       */
      private ExpressionValueMap keyIndex;
      /**
       * Bucket selected by the last seek that found a match, or null. peek reads from it.
       */
      private ExpressionNode currentBucket;
      /**
       * Number of rows pushed since the last reset, duplicates included. This differs from size(),
       * which counts buckets.
       */
      private int rowCount;
      /**
       * Per key position, the two values handed to TypeConstants.convert for master-side keys.
       * Both arrays stay null until initOffsets fills them, and that keeps the extraction methods
       * from converting during setup.
       */
      private int[] masterOffsets;
      private int[] masterLengths;
      /**
       * Same as the master arrays, for detail-side keys. buildFilterExpression also copies these
       * entries into offsetIndexes and compares them with the text type code.
       */
      private int[] detailOffsets;
      private int[] detailLengths;

      public HashedRowIndex(ExpressionValueMap keyColumns, ColumnDescriptor[] detailColumns, ColumnDescriptor[] masterColumns) throws Exception {
         this.rowCount = 0;

         // Keys are copied in the map's keySet iteration order. That single order is then shared
         // by both extraction methods and by the filter builder.
         List<RowKey> keys = new ArrayList();
         Iterator keyIterator = keyColumns.keySet().iterator();

         while(keyIterator.hasNext()) {
            RowKey key = (RowKey)keyIterator.next();
            keys.add(key);
         }

         this.keyColumns = keys;
         this.keyIndex = keyColumns;
         // Must run after keyColumns and keyIndex are set, because it extracts keys through them.
         this.initOffsets(detailColumns, masterColumns);
      }

      /**
       * Learns each key's type from placeholder rows. Both extractions run while the offset arrays
       * are still null, so no conversion happens yet. Both the detail and the master arrays take
       * the types of the master key values.
       */
      private void initOffsets(ColumnDescriptor[] detailColumns, ColumnDescriptor[] masterColumns) throws Exception {
         ElementList masterRow = this.projectRow(masterColumns);
         ElementList detailRow = this.projectRow(detailColumns);
         ExpressionNode k1Rows = this.extractMasterKey(masterRow);
         ExpressionNode k2Rows = this.extractDetailKey(detailRow);
         // Master extraction skips a key whose condition has no candidate list, or whose first
         // list has no term. Detail extraction yields one value per key, so this check fails if
         // any key lacks a master-side term.
         Assertions.check(k1Rows.size() == k2Rows.size());
         int count = k1Rows.size();
         this.masterOffsets = new int[count];
         this.masterLengths = new int[count];
         this.detailOffsets = new int[count];
         this.detailLengths = new int[count];

         for(int i = 0; i < count; ++i) {
            TreeNode2 rv1 = k1Rows.elementAt(i);
            this.detailOffsets[i] = rv1.getDepth();
            this.detailLengths[i] = rv1.getDeclaredType();
            TreeNode2 rv2 = k2Rows.elementAt(i);
            this.masterOffsets[i] = rv1.getDepth();
            this.masterLengths[i] = rv1.getDeclaredType();
         }

      }

      private ElementList projectRow(ColumnDescriptor[] meta) {
         // Placeholder row with one newly created value per column, typed by that column and
         // created in the index's context. It is used only to learn the key types.
         ElementList probeRow = new HashedList(0);
         ColumnDescriptor[] columns = meta;
         int length = meta.length;

         for(int position = 0; position < length; ++position) {
            ColumnDescriptor column = columns[position];
            TreeNode2 value = TypeConstants.createValue(column.getColumnType(), this.keyIndex.getContext());
            probeRow.insert(value);
         }

         return probeRow;
      }

      private ExpressionNode extractMasterKey(ElementList row) throws Exception {
         RowBucket k1 = new RowBucket(0);
         int offsetIndex = 0;
         Iterator keyIterator = this.keyColumns.iterator();

         while(keyIterator.hasNext()) {
            RowKey kName = (RowKey)keyIterator.next();
            DisjunctiveCondition dj = this.keyIndex.get(kName);
            Iterator candidateIterator = dj.iterator();
            // Only the first candidate list and its first term are read. Any further alternatives
            // in the condition play no part in the key.
            if (candidateIterator.hasNext()) {
               CandidateList hc = (CandidateList)candidateIterator.next();
               Iterator termIterator = hc.iterator();
               if (termIterator.hasNext()) {
                  ComparisonTerm predicate = (ComparisonTerm)termIterator.next();
                  SelectItem sv = predicate.getValue().getColumn();
                  // The term's value must be a constant or have a non-negative status; otherwise
                  // Checks raises "Incorrect boundaries".
                  Checks.check(sv != null && (sv.isConstant() || sv.getStatus() >= 0), "Incorrect boundaries");
                  TreeNode2 rv1 = sv.evaluate(row);
                  // offsetIndex advances only for keys that produced a value, so conversion types
                  // are matched by position among the inserted values.
                  if (this.masterOffsets != null) {
                     rv1 = TypeConstants.convert(rv1, this.masterOffsets[offsetIndex], this.masterLengths[offsetIndex], this.keyIndex.getContext());
                     ++offsetIndex;
                  }

                  k1.insert(rv1);
               }
            }
         }

         return k1;
      }

      private ExpressionNode extractDetailKey(ElementList row) throws Exception {
         RowBucket k2 = new RowBucket(0);
         int offsetIndex = 0;
         Iterator keyIterator = this.keyColumns.iterator();

         while(keyIterator.hasNext()) {
            RowKey kName = (RowKey)keyIterator.next();
            SelectItem sv = kName.getColumn();
            // The detail side evaluates the key's own column on the row and requires a
            // non-negative status, failing with "Incorrect keys".
            Checks.check(sv != null && sv.getStatus() >= 0, "Incorrect keys");
            TreeNode2 rv2 = kName.getColumn().evaluate(row);
            if (this.detailOffsets != null) {
               rv2 = TypeConstants.convert(rv2, this.detailOffsets[offsetIndex], this.detailLengths[offsetIndex], this.keyIndex.getContext());
               ++offsetIndex;
            }

            k2.insert(rv2);
         }

         return k2;
      }

      @Override
      public void push(ElementList item) throws Exception {
         // The hash of the converted detail key chooses the bucket. A new hash stores the bucket
         // just built, together with its key values. A known hash reuses the stored bucket and
         // drops the new one. The row is then appended and counted.
         ExpressionNode k2 = this.extractDetailKey(item);
         Integer idx = k2.hashCode();
         if (!this.containsKey(idx)) {
            super.put(idx, k2);
         } else {
            k2 = this.get(idx);
         }

         k2.setParent(item);
         ++this.rowCount;
      }

      @Override
      public void seek(ElementList itemKey) throws Exception {
         // With no rows pushed, seek returns at once. It extracts no master key and leaves
         // currentBucket as it was.
         if (this.getRowCount() != 0) {
            ExpressionNode k1 = this.extractMasterKey(itemKey);
            Integer idx = k1.hashCode();
            if (this.containsKey(idx)) {
               this.currentBucket = this.get(idx);
               // Rewinds the bucket so that the peeks after this seek start from its first row. A
               // miss sets null, so peek returns null at once.
               this.currentBucket.clearValues();
            } else {
               this.currentBucket = null;
            }

         }
      }

      @Override
      public ElementList peek() {
         // Each call advances through the current bucket's rows and returns null after the last
         // one.
         return this.currentBucket == null ? null : this.currentBucket.getParent();
      }

      @Override
      public void reset() {
         Collection<ExpressionNode> collection = this.values();
         Iterator bucketIterator = collection.iterator();

         while(bucketIterator.hasNext()) {
            ExpressionNode k2 = (ExpressionNode)bucketIterator.next();
            // Each bucket is cleared before the table drops its entries. The row counter is then
            // zeroed, so seek treats the index as empty.
            k2.clear();
         }

         this.clear();
         this.rowCount = 0;
      }

      @Override
      public int getRowCount() {
         return this.rowCount;
      }

      public String buildFilterExpression(TextTransform visitor, PacketVisitor resp) throws Exception {
         // super.size() counts buckets, that is distinct key hashes, not rows. A non-negative
         // position below that count aborts with a warning and a null filter; for example,
         // position 100 with 150 buckets. A negative position sets no cap.
         if (visitor.getPosition() >= 0 && super.size() > visitor.getPosition()) {
            resp.visitTextNode("Detailed joining filter cannot be built since the number of master table's rows [" + super.size() + "] exceeded the value of maxDetails or LIMIT [" + visitor.getPosition() + "]", OutputCategory.WARNING);
            return null;
         } else {
            List<AbstractNode> detailExpressions = new ArrayList();
            int[] offsetIndexes = new int[this.keyColumns.size()];
            int offsetIndex = 0;
            Iterator keyIterator = this.keyColumns.iterator();

            while(keyIterator.hasNext()) {
               RowKey kName = (RowKey)keyIterator.next();
               DisjunctiveCondition dj = this.keyIndex.get(kName);
               // -1 marks a key that is left out of the filter, and a key whose master term is
               // constant keeps it. A non-constant term contributes its getSecondaryBuffer
               // expression and records the key's detail type code here.
               offsetIndexes[offsetIndex] = -1;
               Iterator candidateIterator = dj.iterator();
               if (candidateIterator.hasNext()) {
                  CandidateList hc = (CandidateList)candidateIterator.next();
                  Iterator termIterator = hc.iterator();
                  if (termIterator.hasNext()) {
                     ComparisonTerm predicate = (ComparisonTerm)termIterator.next();
                     SelectItem sv = predicate.getValue().getColumn();
                     Checks.check(sv != null && (sv.isConstant() || sv.getStatus() >= 0), "Incorrect boundaries");
                     if (!sv.isConstant()) {
                        detailExpressions.add(sv.getSecondaryBuffer());
                        offsetIndexes[offsetIndex] = this.detailOffsets[offsetIndex];
                     }
                  }
               }

               ++offsetIndex;
            }

            AbstractNode[] keyArr = new AbstractNode[detailExpressions.size()];
            keyArr = detailExpressions.toArray(keyArr);
            List<List<AbstractNode>> detailValues = new ArrayList();
            Collection<ExpressionNode> bucketSet = this.values();
            Iterator bucketIterator = bucketSet.iterator();

            while(bucketIterator.hasNext()) {
               ExpressionNode bucket = (ExpressionNode)bucketIterator.next();
               List<AbstractNode> rowExpressions = new ArrayList();

               // Only positions marked with a type code contribute a value. Each value is
               // converted to the key's detail type, rendered to text by a cursor opened on the
               // context, and wrapped as a string-typed NamedValueRef.
               for(int i = 0; i < bucket.size(); ++i) {
                  if (offsetIndexes[i] >= 0) {
                     TreeNode2 rv = bucket.elementAt(i);
                     if (this.detailOffsets != null) {
                        rv = TypeConstants.convert(rv, this.detailOffsets[i], this.detailLengths[i], this.keyIndex.getContext());
                     }

                     String val = this.keyIndex.getContext().openCursor(false).toText(rv.getValue());
                     Object valueNode = new NamedValueRef(new TypedValue(ValueType.STRING, val));
                     // When the visitor carries an expression and the key's type code equals the
                     // registry's text code, the literal is passed through visitor.apply.
                     if (visitor.hasExpression() && offsetIndexes[i] == TypeConstants.registry.text.getCode()) {
                        valueNode = visitor.apply((AbstractNode)valueNode);
                     }

                     rowExpressions.add((AbstractNode)valueNode);
                  }
               }

               // One value list per bucket, so the filter has one tuple per distinct key hash.
               detailValues.add(rowExpressions);
            }

            NodeSequence[] detailArr = new NodeSequence[detailValues.size()];

            for(int i = 0; i < detailValues.size(); ++i) {
               List<AbstractNode> detailRow = (List)detailValues.get(i);
               AbstractNode[] recordArr = new AbstractNode[detailRow.size()];
               recordArr = detailRow.toArray(recordArr);
               detailArr[i] = new NodeSequence(recordArr);
            }

            ComparisonCondition expr;
            // With a visitor expression, each marked key expression is wrapped in a call to the
            // function named by getExpressionText.
            if (visitor.hasExpression()) {
               CloneableList<AbstractNode> keyExprs = new CloneableList();

               for(int i = 0; i < keyArr.length; ++i) {
                  if (offsetIndexes[i] >= 0) {
                     keyExprs.clear();
                     keyExprs.add(keyArr[i]);
                     keyArr[i] = new FunctionCallExpr(visitor.getExpressionText(), keyExprs);
                  }
               }
            }

            // One key and one bucket give an equality test against that single tuple. Otherwise
            // the key sequence is compared with IN against all tuples; for example, 2 keys and 3
            // buckets give IN with three 2-value tuples.
            if (keyArr.length == 1 && detailArr.length == 1) {
               expr = new ComparisonCondition(keyArr[0], CompareOp.EQUAL, detailArr[0]);
            } else {
               NodeSequence detailSeq = new NodeSequence(detailArr);
               NodeSequence keySeq = new NodeSequence(keyArr);
               expr = new ComparisonCondition(keySeq, CompareOp.IN, detailSeq);
            }

            // The condition is rendered by the default database driver's generator and wrapped in
            // parentheses.
            String filterExpr = DatabaseDriver.createDefault().generate(expr);
            return "(" + filterExpr + ")";
         }
      }
   }
}
