/*
 * validate hands the call to one of seven checks chosen by ruleType: exclusion, paired, required,
 * one-or-none, conditional, list-conditional and first-then-none. Each check tests its keys in
 * list order through DisabledCheck.check and gathers the offending or expected keys into a
 * comma-separated message. On failure, it makes a single addError call carrying the positions it
 * was given. The conditional checks treat the first key as the trigger and the rest as dependants.
 */
package SelveVik;

import java.util.Vector;


/**
 * Checks which of the listed element keys are present in a container; ruleType picks the check and
 * each failure is reported to the EdiValidationListener with its own error number.
 */
public class ValidationRule
{
	private int ruleType;
	/**
	 * Keys are checked in list order. The checks that call firstElement need at least one key,
	 * because get(0) on an empty Vector throws.
	 */
	private Vector elements = new Vector();
	
	public ValidationRule()
	{
		// paired rule by default
		ruleType = 2;
	}
	
	public String firstElement()
	{
		return (String)elements.get(0);
	}
		
	/**
	 * Does nothing when listener is null, and an unknown ruleType reports nothing.
	 */
	public void validate(DisabledCheck data, int segmentIndex, String segmentTag, int elementPosition, int startPosition, int endPosition, EdiValidationListener listener)
	{
		if (listener == null)
			return;
		
		switch (ruleType)
		{
			case 1:
				validateExclusion(data,segmentIndex,segmentTag,elementPosition,startPosition,endPosition,listener);
				break;
			case 2:
				validatePaired(data,segmentIndex,segmentTag,elementPosition,startPosition,endPosition,listener);
				break;
			case 3:
				validateRequired(data,segmentIndex,segmentTag,elementPosition,startPosition,endPosition,listener);
				break;
			case 4:
				validateOneOrNone(data,segmentIndex,segmentTag,elementPosition,startPosition,endPosition,listener);
				break;
			case 5:
				validateConditional(data,segmentIndex,segmentTag,elementPosition,startPosition,endPosition,listener);
				break;
			case 6:
				validateListConditional(data,segmentIndex,segmentTag,elementPosition,startPosition,endPosition,listener);
				break;
			case 7:
				validateFirstThenNone(data,segmentIndex,segmentTag,elementPosition,startPosition,endPosition,listener);
				break;
		}
	}
	
	private void validateOneOrNone(DisabledCheck container,int segmentIndex, String segmentTag, int elementPosition, int startPosition, int endPosition,EdiValidationListener errors)
	{
		// Every present key is counted and collected, so the message can name all of them.
		int numValidated = 0;
		Vector whichPresent = new Vector();
		
		for(int i = 0; i < elements.size(); i++)
		{
			String element = (String)elements.get(i);
			if(isPresent(container,element))
			{
				numValidated++;
				whichPresent.add(element);
			}
		}
		
		// Example: with keys A, B and C where A and C are present, the count is 2 and the message
		// ends with A, C under error 46.
		if(numValidated > 1)
		{
			String errorMessage = "One or None validation failed. Only one of the elements can be present or none should be present, but the following elements are present: ";
			for(int i = 0; i < whichPresent.size(); i++)
			{
				if(i > 0)
					errorMessage += ", ";
				errorMessage += (String)whichPresent.get(i);
			}			
			
			errors.addError(46,errorMessage,segmentIndex,segmentTag,"000","8","I12",elementPosition,startPosition,endPosition);
		}
	}
	
	private void validateFirstThenNone(DisabledCheck container,int segmentIndex, String segmentTag, int elementPosition, int startPosition, int endPosition,EdiValidationListener errors)
	{
		String validatedElement = firstElement();
		String whichPresent = "";
		
		// Nothing is checked when the first key is absent; the others are then free to appear.
		if(isPresent(container,validatedElement))
		{
			for(int i = 1; i < elements.size(); i++)
			{
				String element = (String)elements.get(i);
				if(isPresent(container,element))
				{
					if(whichPresent.length() > 0)
						whichPresent += ", ";
					
					whichPresent += element;
				}
			}
			
			// Fails with error 45 when any later key is present alongside the first.
			if(whichPresent.length() > 0)
			{
				String errorMessage = "First, then None validation failed. Since element " + validatedElement + " is present, none of " +
					"these elements can be present: " + whichPresent;
				errors.addError(45,errorMessage,segmentIndex,segmentTag,"000","8","I12",elementPosition,startPosition,endPosition);
			}
		}
	}
	
	private void validatePaired(DisabledCheck container,int segmentIndex, String segmentTag, int elementPosition, int startPosition, int endPosition,EdiValidationListener errors)
	{
		boolean anyPresent = false;
		boolean allPresent = true;
		String whichMissing = "";
		
		for(int i = 0; i < elements.size(); i++)
		{
			String element = (String)elements.get(i);
			if(isPresent(container,element))
				anyPresent = true;
			else
			{
				allPresent = false;
				whichMissing += element;
				// The separator is added after every missing key except the last one in the list.
				if(i < elements.size() - 1)
					whichMissing += ", ";
			}
		}
		
		// Both none present and all present pass. Example: with keys A and B and only A present, B
		// is reported as missing under error 40.
		if (anyPresent && !allPresent)
		{
			String errorMessage = "Paired rule validation failed. The following elements are " +
				"missing from this container: " + whichMissing; 
			errors.addError(40,errorMessage,segmentIndex,segmentTag,"000","8","1",elementPosition,startPosition,endPosition);
		}
	}
	
	private void validateRequired(DisabledCheck container,int segmentIndex, String segmentTag, int elementPosition, int startPosition, int endPosition,EdiValidationListener errors)
	{
		boolean anyPresent = false;
		String elementsList = "";
		
		for(int i = 0; i < elements.size(); i++)
		{
			String element = (String)elements.get(i);
			elementsList += element;
			if(i < elements.size() - 1)
				elementsList += ", ";
			
			// The scan stops at the first present key, which already satisfies the rule. The full
			// list is only built when no key is present and error 41 is raised.
			if(isPresent(container,element))
			{
				anyPresent = true;
				break;
			}				
		}
		
		if (!anyPresent)
		{
			String errorMessage = "Required rule validation failed. At least " +
				"one of the following elements must be present in this container: " + elementsList; 
			errors.addError(41,errorMessage,segmentIndex,segmentTag,"000","8","I9",elementPosition,startPosition,endPosition);
		}
	}
	
	private void validateExclusion(DisabledCheck container,int segmentIndex, String segmentTag, int elementPosition, int startPosition, int endPosition,EdiValidationListener errors)
	{
		boolean firstOneFound = false;
		boolean duplicateFound = false;			
		String elementsList = "";
		
		for(int i = 0; i < elements.size(); i++)
		{
			String element = (String)elements.get(i);
			elementsList += element;
			if(i < elements.size() - 1)
				elementsList += ", ";
			
			if(isPresent(container,element))
			{
				// The second present key is enough to fail, so the scan stops there and error 42
				// is reported.
				if (firstOneFound)
				{
					duplicateFound = true;
					break;
				}
				else
					firstOneFound = true;
			}
		}
		
		if (duplicateFound)
		{
			String errorMessage = "Exclusion rule validation failed. Only one of the of the following " +
				"elements can be present in this container: " + elementsList; 
			errors.addError(42,errorMessage,segmentIndex,segmentTag,"000","8","I12",elementPosition,startPosition,endPosition);
		}				
	}
	
	private void validateConditional(DisabledCheck container,int segmentIndex, String segmentTag, int elementPosition, int startPosition, int endPosition,EdiValidationListener errors)
	{
		String highOrderElement = firstElement();
		String missingElements = "";
		
		// Only a present first key triggers the check. Every remaining key must then be present,
		// or the missing ones are reported with error 43.
		if(isPresent(container,highOrderElement))
		{
			for(int i = 1; i < elements.size(); i++)
			{
				String element = (String)elements.get(i);
				if(!isPresent(container,element))
				{
					missingElements += element;
					if(i < elements.size() - 1)
						missingElements += ", ";
				}
			}
			
			if(missingElements.length() > 0)
			{
				String errorMessage = "Conditional rule validation failed. " + highOrderElement + " is present," +
					" but the following elements are missing from this container: " + missingElements;
				errors.addError(43,errorMessage,segmentIndex,segmentTag,"000","8","I12",elementPosition,startPosition,endPosition);
			}
		}
	}
	
	private void validateListConditional(DisabledCheck container,int segmentIndex, String segmentTag, int elementPosition, int startPosition, int endPosition,EdiValidationListener errors)
	{
		String highOrderElement = firstElement();
		int numValidated = 0;
		String missingElements = "";

		if(isPresent(container,highOrderElement))
		{
			for(int i = 1; i < elements.size(); i++)
			{
				String element = (String)elements.get(i);
				if(isPresent(container,element))
					numValidated++;
				else
				{
					missingElements += element;
					if(i < elements.size() - 1)
						missingElements += ", ";
				}
			}
			
			// Unlike the conditional rule, one present dependant is enough. Error 44 is raised
			// only when the first key is present and all the others are missing.
			if(numValidated < 1)
			{
				String errorMessage = "List Conditional rule validation failed. " + highOrderElement + " is present," +
					" but none of the following elements could be found in this container: " + missingElements;
				errors.addError(44,errorMessage,segmentIndex,segmentTag,"000","8","I12",elementPosition,startPosition,endPosition);
			}
		}
	}
	 
	/**
	 * Presence is decided entirely by the container's check method for the key.
	 */
	private  boolean isPresent(final DisabledCheck container, String elementKey) {
		return container.check(elementKey);
	}
}
