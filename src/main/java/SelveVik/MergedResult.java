/*
 * Builds one RequestContext from two by combining their completion states and, only for a Partial
 * result, their attribute maps. The state comes from each side's getServiceClient. The entry lists
 * of both sides are concatenated per key, the first side's items first. The attributes table is
 * always empty and getHeaders returns null.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class MergedResult implements RequestContext
{
	private Hashtable<Object, Object> attributes = new Hashtable<Object, Object>();
	private Hashtable<QueryClauseType, List<Object>> entries = new Hashtable<QueryClauseType, List<Object>>();
	
	private CompletionState state = CompletionState.Complete;
	private boolean allowPartial = false;
	private boolean noMerge = false;
	
	MergedResult(RequestContext first, RequestContext second, boolean partial, boolean nomerge)
	{
		this.allowPartial = partial;
		this.noMerge = nomerge;
		mergeState(first, second);
	}
	
	private void mergeState(RequestContext first, RequestContext second)
	{
		// With noMerge set, the result is None and neither map is read.
		if (this.noMerge)
		{
			this.state = CompletionState.None;
			return;
		}
		
		CompletionState firstState = first.getServiceClient();
		CompletionState secondState = second.getServiceClient();
		
		// The second side's state is the default. If either side is None, the result becomes
		// Partial when partial results are allowed and None otherwise. A Partial first with a
		// Complete second gives Complete, since entries is still empty during construction.
		state = secondState;
		if (firstState == CompletionState.None || secondState == CompletionState.None)
		{
			state = this.allowPartial ? CompletionState.Partial : CompletionState.None;
		}
		else if (secondState == CompletionState.Complete && (firstState == CompletionState.Partial && entries.size() == 0)) state = CompletionState.Complete;
		
		// Entries are gathered only for Partial; a Complete or None result leaves the map empty.
		if (state == CompletionState.Partial)
		{
			Hashtable<QueryClauseType, List<Object>> firstMap = first.getAttributeMap();
			Hashtable<QueryClauseType, List<Object>> secondMap = second.getAttributeMap();
			
			mergeEntries(firstMap);
			mergeEntries(secondMap);
		}
	}
	
	private void mergeEntries(Hashtable<QueryClauseType, List<Object>> list)
	{
		if (list == null) return;
		
		for (QueryClauseType k : list.keySet())
		{
			List<Object> value = entries.containsKey(k) ? entries.get(k) : null;
			// A key whose source list is null still gets an empty list.
			if (value == null) value = new ArrayList<Object>();
			List<Object> shadow = list.get(k);
			if (shadow != null)
			{
				for (Object o : shadow) value.add(o);
			}
			entries.put(k, value);
		}
	}

	@Override
	public CompletionState getServiceClient()
	{
		return this.state;
	}

	@Override
	public List<Object> getHeaders()
	{
		return null;
	}

	@Override
	public Hashtable<QueryClauseType, List<Object>> getAttributeMap() { return entries; }
	@Override
	public Hashtable<Object, Object> getProperties() { return attributes; }
}
