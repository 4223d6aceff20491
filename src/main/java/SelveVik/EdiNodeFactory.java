package SelveVik;

/** Factory para hacer los nodos EDI.
 */
class EdiNodeFactory extends ComponentBase {

	// Genera un nodo en base al tipo.
	// type = tipo de nodo a crear.
	public PathNode createNode(final int type)
	{
		return createNode(type, null, "");
	}
	
	// Genera un nodo en base al tipo.
	// type = tipo de nodo a crear, name = nombre del grupo o operacion.
	public PathNode createNode(final int type, final String name)
	{
		return createNode(type, null, name);
	}
	
	// Genera un nodo en base al tipo.
	// type = tipo de nodo a crear, segment = segmento a referenciar.
	public PathNode createNode(final int type, final Segment segment)
	{
		return createNode(type, segment, "");
	}
	
	// Genera un nodo en base al tipo.
	// type = tipo de nodo a crear, segment = segmento a referenciar, name = nombre del grupo o operacion.
	public PathNode createNode(final int type, final Segment segment, final String name)
	{
		PathNode node;
		
		if (type == 0) // NodeList
			node = new NodeList();
		else if (type == 1) // OperationNode
			node = new OperationNode(segment);
		else if (type == 6)
			node = new RootAccount();
		else if (type == 3)
			node = new IndexElement(segment);
		else if (type == 4)
			node = new ForeignGroup(segment);
		else if (type == 5)
			node = new TxOperationType(segment);
		else if (type == 2) // NamedNode
			node = new NamedNode(name);
		else
			throw new ProviderException(1099, "Invalid EDINode type.");
		return node;
	}

}
