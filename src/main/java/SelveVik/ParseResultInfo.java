/*
 * Carries the completion state of a parse result together with the item list, the lists keyed by
 * clause type and a property table. It exposes them through the RequestContext getters.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.List;

public class ParseResultInfo implements RequestContext
{
	private CompletionState state;
	private List<Object> items;
	private Hashtable<QueryClauseType, List<Object>> keyedLists;
	private Hashtable<Object, Object> properties;

	public ParseResultInfo(CompletionState state) {
		this.state = state;
	}

	public void setState(CompletionState state)
	{
		// Partial is ignored while the state is None, and Complete is ignored while it is None or
		// Partial; any other value is stored. For example, setState(Complete) from None leaves the
		// state at None.
		if (state == CompletionState.Partial) {
			if (this.state == CompletionState.None) {
				return;
			}
		}
		else if (state == CompletionState.Complete) {
			if (this.state == CompletionState.None || this.state == CompletionState.Partial) {
				return;
			}
		}
		this.state = state;
	}

	public void setItems(List<Object> items) {
		this.items = items;
	}

	public void setKeyedLists(Hashtable<QueryClauseType, List<Object>> keyedLists) {
		this.keyedLists = keyedLists;
	}

	public void setProperties(Hashtable<Object, Object> properties) {
		this.properties = properties;
	}

	@Override
	public CompletionState getServiceClient() {
		// Despite its name, this returns the completion state.
		return this.state;
	}

	@Override
	public List<Object> getHeaders()
	{
		return this.items;
	}

	@Override
	public Hashtable<QueryClauseType, List<Object>> getAttributeMap()
	{
		return this.keyedLists;
	}

	@Override
	public Hashtable<Object, Object> getProperties()
	{
		return this.properties;
	}
}
