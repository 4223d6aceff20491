/*
 * Sorted map from FluentOptionBuilder to Session whose putIfKeyAbsent keeps the first value stored
 * for a key. removeKeys drops the listed keys, or every entry when given null.
 */
package SelveVik;

import java.util.List;

public class PutIfAbsentMap extends SortedElementMap<FluentOptionBuilder, Session> implements ItemStore {

	public PutIfAbsentMap(final QueryExecutionContext connection) {
		super(connection);
	}
	
	@Override
	public void putIfKeyAbsent(final FluentOptionBuilder boxEntity, final Session control) {
		if(!this.containsKey(boxEntity)) {
			super.put(boxEntity, control);
		}
	}

	@Override
	public void removeKeys(final List<FluentOptionBuilder> keys) {
		if(keys == null) {
			this.clear();
			return;
		}
		
		for(final FluentOptionBuilder boxEntity : keys) {
			this.remove(boxEntity);
		}
	}
}
