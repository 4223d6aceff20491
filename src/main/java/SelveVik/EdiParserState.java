package SelveVik;

import java.util.Vector;

/**
* EdiParserState provides a context when parsing an EDI.  
* We select a next State to handle the current tokens.
* 
* When we read a token, it returns a newState.  That new State is then finished off when the parser comes out the other side and returns to whatever state created it.
* So when you transition you create a new state.  When you finish the state, you return to the calling state.
* This is the finish() call.
* 
* Finished states are kept in a pool on the root state and reused.
*/
class EdiParserState {
	
	//ID of this state.
	private int state = 0; 
	
	
	//The state that created this one.
	private EdiParserState parent = null;
	
	//Holds the pool of finished states.
	private EdiParserState root = null;
	
	
	//the element we're buiding as we descend, EG: Segment/Composite/RepeatableSegment/Loop"		
	Segment element = null;
	
	private XmlNodeCursor subElement = null;
	private EdiElement subComposite = null;
	
	/**
	 * Used only on the root state; takeFromPool and returnToPool always go through root.pool.
	 */
	private Vector  pool = null;		
	private X12XmlWriter schemaMap = null;

	
	
//After we read tokens, the parent state is made aware of what we found by setting these.
	
	/**
	* Set after processing this state.
	* Contains the string element name for XML Elements.
	**/
	public String tag = "";
	
	/**
	* Set after processing this state.  Contains the string value.
	**/
	public String value = "";

	/**
	* Set after processing this state.  Contains the Segment of the Interchange, FunctionalGroup or TransactionSet.
	**/
	public Segment interchange = null;
	
	/**
	* Set after processing a UNA segment.  Contains its delimiters.
	**/
	public DelimiterSettings composite = null;
	
	

		/**
		* Sets the root state, creates the pool and sets the schema map.
		**/
		public void init(EdiParserState root, X12XmlWriter schemaMap) {
			// Must be called on the root before the first transition, since the pool and schema
			// map come from here.
			this.root = root;
			pool = new Vector();
			this.schemaMap = schemaMap;
		}

		/**
		* Reset EdiParserState back to zero so it can be pulled from the root pool and used again when creating the next state.
		**/
		private EdiParserState reset() {
			// Returns the state to its initial values before pooling. parent, root, schemaMap and
			// the pool are left as they are, and transition overwrites them on reuse.
			state = 0;
			element = null;
			subElement = null;
			subComposite = null;
			tag = "";
			value = "";
			interchange = null;
			composite = null;
			return this;
		}
		
		private EdiParserState takeFromPool() {
			// Takes from the end of the pool, so the most recently finished state is reused first.
			if (root.pool.size()>0) {
				int last = root.pool.size()-1;
				EdiParserState poolItem = (EdiParserState) root.pool.get(last);
				root.pool.removeElementAt(last);
				return poolItem;				
			}
			return null;
		}
		
		private void returnToPool(EdiParserState state) {
			root.pool.add(state.reset());
		}		
		
		/**
		* Based on the current state, choose our next state and return it.
		* The next state is taken from the root pool, or created if the pool is empty.
		**/
		public EdiParserState transition(String valueString) {		
		
			// allocate off the local pool.
			EdiParserState next = takeFromPool();
			if (next==null) next = new EdiParserState();
			
			next.tag = valueString;
			
			next.root = root;			
			
			next.parent = this;
						
			next.schemaMap = schemaMap;
			
			switch (state) {
				case 0: 				// Ready
					next.state = 1;		
					break;
					
									
				case 1:	 // see what the root element is
					if (valueString.equals(schemaMap.metaTag)) { 
						next.state = 2; //create a segment for the interchange. expect header info.
						next.element = new Segment();
					} else if (valueString.equals(schemaMap.functionalGroupsTag)) {
						next.state = 6; // Functional group state
					} else if (valueString.equals(schemaMap.transactionSetsTag)) {
						next.state = 11; // Transaction set.
					} else if (valueString.equals(schemaMap.segmentsTag)) {
						next.state = 16; // Segment
					} else { // else if it's text, assume the edi file is a single segment with no header, possible for X12 et al.
						// check against the message header for segments we should have.
						if (schemaMap.getDelegate().isInterchangeStart(valueString)) {	
							next.state = 28; // Segment
							next.element = new Segment();
							next.element.setTag("/Interchange"); // should have had an interchange node.
						}
					}
					break;						
	
					////// Interchange path - Header
				
					//expect header info from the segment, or data from the envelope.
				case 2: 
					if (valueString.equals(schemaMap.typeTag)) {
						next.state = 3;	//go to envelope on interchange tags	
					} else if (valueString.equals(schemaMap.delimitersTag)) {
						next.state = 4; // find the unna
					} else {
						next.state = 5; // go to segment states on elements off of the Segment
						next.subElement = new XmlNodeCursor();
						next.subElement.setName(valueString);
					}
					break;
	
					
				// States 5, 10, 15 and 20 read segment elements alike, and a composite tag leaves
				// the next state at 0.
				case 5: // segment		
				case 10: // segment
				case 15: // segment
				case 20: // segment					
					if (valueString.equals(schemaMap.typeTag)) {
						next.state = 24; // completed the segment
					} else if (valueString.equals(schemaMap.valueTag)) {
						next.state = 23; // 
					} else if (  valueString.equals(schemaMap.descTag)) {
						// skip
					} else if (valueString.equals("")) {
						// end tag
						next.state = 29; // 
					}
					break;
	
					//////// Funcitonal Group Path
					
				case 6:  // if (token.length() == 0) {
					// Only an empty token moves on; anything else leaves the next state at 0.
					if (valueString.length()==0) next.state = 7;
					break;					
					
				case 7:	 //see what the root element is
					if (valueString.equals(schemaMap.metaTag)) {
						next.state = 8; //create a segment for the interchange. expect header info.
						next.element = new Segment();
					} else if (valueString.equals(schemaMap.transactionSetsTag)) {
						next.state = 11; // Transaction Set state.
					} else {
						// check against the message header for segments we should have.
						if (schemaMap.getDelegate().isGroupStart(valueString)) {
							next.state = 28; // Go to segment mode
							next.element = new Segment();
							next.element.setTag("/FunctionalGroup"); // should have had an interchange node.
						}
					}
					break;						
					
				case 8: // Functional Group Header
					if (valueString.equals(schemaMap.typeTag)) {
						next.state = 9; // go to element mode.
					} else {
						next.state = 10; // Go to segment mode
						next.subElement = new XmlNodeCursor();
						next.subElement.setName(valueString);
					}
					break;
					
					
					//////// Transaction Set Path
					
				case 11:  // if (token.length() == 0) {
					if (valueString.length()==0) next.state = 12;
					break;					
										
				case 12:	 //see what the root element is
					if (valueString.equals(schemaMap.metaTag)) {
						next.state = 13; //create a segment for the interchange. expect header info.
						next.element = new Segment();
					} else if (valueString.equals(schemaMap.segmentsTag)) {
						next.state = 16; // go into segment parsing
					} else {
						// check against the message header for segments we should have.
						if (schemaMap.getDelegate().isTransactionStart(valueString)) {
							next.state = 28; // Go to segment mode
							next.element = new Segment();
							next.element.setTag("/TransactionSet"); // identify the segment xpath
						}
					}
					break;						

				case 13: // Transaction Set header
					if (valueString.equals(schemaMap.typeTag)) {
						next.state = 14; // go to element mode.
					} else {
						next.state = 15; // Go to segment mode
						next.subElement = new XmlNodeCursor();
						next.subElement.setName(valueString);
					}
					break;
					
					///////////// SEGMENT PARSING.	Header or segment, doing the same thing.
				case 16:  //Non-Headed file
				case 22:
					if (valueString.length()==0) { 
						next.state = 17;
						next.element = new Segment();
					}
					break;
					
				case 17:
				case 28:
					if (valueString.equals(schemaMap.typeTag)) {
						next.state = 18; // end element
					} else if (valueString.equals(schemaMap.descTag)) {
						// skip
					} else if (valueString.equals(schemaMap.nameTag)) {
						next.state = 19; // values
					} else {
						next.state = 20; // element
						next.subElement = new XmlNodeCursor();
						next.subElement.setName(valueString);
					}
					break;
	
	
				// The state returned from a loop moves to 22, where the next empty token starts a
				// new segment.
				case 21: // If it's a loop, go ahead and create the element.
					next.state = 22; // now ignore that first tag.
					break;
					
					
				////// Element Parsing or Skipping our subSegments.
				case 25:
					if (valueString.equals(schemaMap.descTag)) {
						// skip on subComposites.
					} else { // we have text.  but a composite is collecting it.
						next.subComposite = new EdiElement();
						next.subComposite.setName(valueString);	
						next.state = 26;
						// states will handle the completed tag.
					}
					break;
									
				case 26: // 
					if (valueString.equals(schemaMap.valueTag)) {  // if close tag, we're done and can set the name.
						next.state = 27;
					}					
					break;
	
					
				case 29: 	//future repeatable element tag after current subElement	
					if (valueString.equals(schemaMap.typeTag)) {
						next.state = 31; // Found another element at the end of this one.	
					} else if (valueString.equals(schemaMap.valueTag)) {
						next.state = 30; // close tag.
					} else if (valueString.equals(schemaMap.descTag)) {
						// skip.
					}
					break;
			}
					
			return next;
		} // transition
	
		
		
		
		
		/**
		 * Passes this state's result up to the parent according to this state's id. It then pools
		 * this state and returns the parent, so the caller must not use this state again.
		 */
		public EdiParserState finish() {
	
			switch (state) {
				case 1: // X12 ParseMode, Waiting for first tag.
					// A header-less file still gets an /Interchange segment when none was set.
					if (parent.interchange == null) {
						parent.interchange = createInterchange();
					}
					break;
					
				case 2: // completed first part of the Interchange, tell the parent where all the attributes are at.
				case 8: // completed first part of the FunctionalGroup 
				case 13: // completed first part of the TransactionSet 
				case 17: // completed first part of the Segment that's not used
					parent.interchange = element;
					break;
										
				case 3:
					noteTag("Interchange");
					parent.element.setTag(value);
					break;	
				
				case 4: // Did UNA
					
					String suffix = "UNA" + value;
					// Only a UNA text of at least 8 characters, "UNA" plus at least five more, is
					// parsed for delimiters; shorter text is ignored.
					if (suffix.length()>=8) {
						DelimiterSettings cpInInterchange = new DelimiterSettings();
						EdifactSegmentHandler.parseServiceAdvice(suffix, cpInInterchange, true);
						parent.composite = cpInInterchange;
					}
					break;					
					
					
				case 7: // X12 parsemode, Waiting for the first group tag.
					if (parent.interchange == null) {
						parent.interchange = createFunctionalGroup();
					}
					break;

				case 9:
					noteTag("FunctionalGroup");
					parent.element.setTag(value);
					break;	
					
				case 12: // X12 parsemode, Waiting for the first transaction set.
					if (parent.interchange == null) {
						parent.interchange = createTransactionSet();
					}
					break;
					
					
				case 14:
					noteTag("TransactionSet");
					parent.element.setTag(value);
					break;					
					
					
					//at the end of a segment, skip back to the root segment.  That should be going the first stage of segment processing.
				case 18: // completed the segment and loop.
					// A value of "Loop" sends the parent to state 21 and drops its segment, so the
					// next tag starts a new element.
					if (value.equals("Loop")) {
						parent.element = null;
						parent.state = 21; // go to retrieve next element
					} else {
						noteTag("Segment");
					}
					break;
				case 19: // values
					parent.element.setTag(value);
					break;
					
					
					
					// element mode.
				case 5:
				case 10:
				case 15:
				case 20:
				case 25:

					// if a single node
					if (subElement.getRepeatCount() > 1) {
						subElement.pushRepeat();
					}
					parent.element.addElement(subElement);
					break;
					
					// Get other elements and put them in the segment
					
				case 23:
					parent.subElement.setCurrentValue(value); // set the value on the current element
					break;
					

				case 24: // end element.
					noteTag("Composite");
					parent.state = 25; // go back to element
					break;
					
					
				case 26:
					parent.subElement.addElement(subComposite);
					break;					
					
				case 27:
					parent.subComposite.setText(value);
					break;					
					
				case 28:
					// States 28 and 30 to 32 reach two levels up, so they rely on a grandparent
					// being present.
					parent.parent.interchange = element;
					break;
					
					//future repeatable element tag
				case 29:
					parent.subElement.pushRepeat();
					break;
					
				case 30:
					parent.parent.subElement.setCurrentValue(value);
					break;
					
				case 31:
					noteTag("Composite");
					parent.parent.state = 32;
					break;
					
				case 32:
					parent.element.addElement(subElement);
					break;
					
			
			}
			
			
			// return to the pool
			returnToPool(this);		
			
			// Return to the unrolled parent
			return parent;
		}
		
			/**
			 * Has no effect; the calls that use it change nothing.
			 */
			private void noteTag(String tag) {
			}				
		

/**
* Create a Transaction Set
**/
private Segment createTransactionSet() {
	Segment tx = new Segment();
	tx.setTag("/TransactionSet");
	return tx;
}



/**
* Create a Functional Group Element
**/
private Segment createFunctionalGroup() {
	Segment fg = new Segment();
	fg.setTag("/FunctionalGroup");
	return fg;
}





/**
* Create a interchange element. 
**/
private Segment createInterchange() {
	Segment ic = new Segment();
	ic.setTag("/Interchange");
	return ic;
}


	
	
}
