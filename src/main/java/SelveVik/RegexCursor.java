/*
 * Wraps a regex Matcher over an input and keeps the start and end of the latest match plus the
 * previous match's end. reset rewinds the matcher and immediately looks for the first match.
 */
package SelveVik;

import java.util.regex.Matcher;

class RegexCursor 
{
	private Matcher matcher = null;
	private int start = 0;
	private int end = 0;
	private int previousEnd = 0;
	private boolean matched = false;
	private String input = "";
	
    public RegexCursor( String input_, Matcher matcher_ ) 
    {
    	input = input_;
    	matcher = matcher_;
    	reset();
     }
	
	/**
	 * Reflects only the first find made by reset; later find calls do not update it.
	 */
	public boolean hasMatch()
	{
		return this.matched;
	}
	
	public boolean find()
	{
		boolean found = false;
		if ( matcher != null  ) 
		{
			found = matcher.find();
			if ( found  ) 
			{
				previousEnd = end;
			    start = matcher.start();
			    end = matcher.end(); 
			}
		}
		return found;
	}
	
	public String group( int group ) 
	{
		return matcher.group( group ); 
	}
	
	public void reset() 
	{
		if ( matcher != null  ) 
		{
			matcher.reset();
		}
		start = 0;
		end = 0;
		previousEnd = 0;
		matched = find();
	}
	
}
