/*
 * Collects rows from handleRecord, marking each writable, until drain hands over the list and
 * starts a new one, so each row comes out of one drain only.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public class PendingCommandQueue implements RecordHandler
{
	private List<ResultRow> items;
	private int count;

	public PendingCommandQueue() {
		items = new ArrayList<ResultRow>();
		count = 0;
	}

	@Override
	public void handleRecord(ResultRow dataRow) throws CodedException2 {
		((RssItemWrapper)dataRow).setWritable(true);
		items.add(dataRow);
		count++;
	}

	public List<ResultRow> drain() {
		var v_result = items;
		items = new ArrayList<ResultRow>();
		return v_result;
	}
}
