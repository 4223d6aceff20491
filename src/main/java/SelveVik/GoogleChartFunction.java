/*
 * Turns each input value into an img tag whose URL asks a remote chart service for a chart image,
 * concatenating the tags in input order.
 */
package SelveVik;

public class GoogleChartFunction implements StringArrayFunction {
	
	@Override
	public String invokeMerged(String[] values, String[] params) throws CodedException2 {
		String res = "";
		
		String width = "225";
		String height = "125";
		
		if (params.length > 1)
			width = params[1];
		if (params.length > 2)
			height = params[2];
		
		for (int i = 0; i < values.length; i++) {
			String label = values[i] + "%";
			// A first parameter replaces every label, so all charts share it; otherwise a value of
			// 40 is labelled 40%.
			if (params.length > 0)
				label = params[0];
			
			res += "<img src='";
			res += "http://chart.apis.google.com/chart?chs=" + width + "x" + height + "&cht=gom&chd=t:" + values[i] + "&chl=" + label;
			res += "'>";
		}
		
		return res;

	}

}
