/*
 * Stores a copy of each visited record in entries. In prepare it falls back to the root item for
 * requestHeaders, then resolves the current operation: from the operation stack first, otherwise
 * by the _opname attribute.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.Vector;

class BatchCollector implements OutputHandler {

	private Vector entries = new Vector();
	private StringBuffer buffer = new StringBuffer();
	private XmlNamespaceDeclaration dataCollector = new XmlNamespaceDeclaration();
	private Hashtable operations = new Hashtable();
	private Operation currentOperation = null;

	public Attribute requestHeaders = null;

	@Override
	public void visit(Context context, Attribute record) throws CodedException2 {
		Attribute childRecord = Attribute.copy(record, false);
		entries.add(childRecord);
	}

	@Override
	public void prepare(Context context) throws CodedException2 {
		// A caller may set requestHeaders beforehand. The root item is used only while it is still
		// null.
		if( requestHeaders == null) {
			requestHeaders = context.getRootItem();
		}

		if (context.options.operationStack.size() > 0) {
			OperationRef operationRef = (OperationRef) context.options.operationStack.peek();
			if (operationRef != null) {
				currentOperation = operationRef.getScript();
			}
		} 
		else {
			String opName = requestHeaders.getAttribute("_opname", false);
			if (opName != null)
				currentOperation = (Operation) context.options.operations.get(opName);
		}
	}
}
