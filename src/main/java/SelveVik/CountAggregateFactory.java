/*
 * Builds an aggregate that gathers column values per group: each row's group value becomes a key
 * in a PutIfAbsentMap held in the counting state, and the column value is added to the item stored
 * under that key.
 */
package SelveVik;

/**
 * Aggregate function that collects column values per group key.
 *
 */
class CountAggregateFactory extends AggregateFunction {
	public CountAggregateFactory(FunctionCallExpr vf, SqlExpression expr) {
		super(vf, expr);
		
	}
	
	@Override
	protected RecordBase createAggregator(FlagHolder r, QueryExecutionContext conn) throws Exception {
		return new CountAggregateOperation(this, r.getRange(-1, 1), conn);
	}

	class CountAggregateOperation extends RecordBase {

		public CountAggregateOperation(CountAggregateFactory cf, ColumnDescriptor bndb, QueryExecutionContext conn) {
			super(cf, bndb, conn);
			
		}
		
		@Override
		protected CountingState resolveArgument(ElementList w, int index, boolean b) {
			CountingState result = super.resolveArgument(w, index, b);
			
			// When the argument list has no entry at this index the state is new, so it gets an
			// empty map bound to this aggregate.
			if(w.size() <= index) {
				result.setData(new PutIfAbsentMap(this.getAggregate()));
			}
			return result;
		}		
		
		@Override
		protected TreeNode2 computeValue(CountingState state, TreeNode2 value) throws Exception {
			// value holds the group value at index 0 and the column value at index 1
			AbstractCompositeFilter group = (AbstractCompositeFilter)value;
			
			TreeNode2 gv = group.get(0);
			TreeNode2 colVal = group.get(1);
			
			// Rows whose group values give equal keys share one entry, so their column values
			// collect together.
			FluentOptionBuilder gk = ListRowCursor.createColumn(gv);
			
			PutIfAbsentMap w = (PutIfAbsentMap)state.getData();
			
			Session gcv = w.get(gk);
			// On the first row of a group a FlaggedItem is created and stored; later rows find it
			// through get and only add.
			if(gcv == null) {
				gcv = new FlaggedItem(0, true, gk);
				
				w.putIfKeyAbsent(gk, gcv);
			}
			
			gcv.add(colVal);
			// The same state object is returned, so the map keeps growing across rows.
			return state;
		}
		
	}	
}
