package SelveVik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LikePositionFunction extends ArrayJoiner implements StringArrayFunction {
  @Override
  public String invoke(String[] parameters) throws CodedException2 {
    // A null or empty pattern yields null, not "0".
    if(parameters[0] == null || parameters[0].length() <= 0) {
      return null;
    }
    String pattern = parameters[0];

    boolean leftPercent = false;
    boolean rightPercent = false;
    String matchPattern;
    if(pattern.startsWith("%")) {
      leftPercent = true;
    }
    if(pattern.endsWith("%")) {
			rightPercent = true;
		}

    if (leftPercent && rightPercent ) {
      // %a%  string may contain a anywhere
      matchPattern = pattern.length() > 1 ? pattern.substring(1, pattern.length() - 1) : "";
    } else if (leftPercent && !rightPercent) {
      // %a  string must end with a
      matchPattern = pattern.substring(1) + "$";
    } else if (!leftPercent && rightPercent) {
      // a%  string must start with a
      matchPattern = "^" + pattern.substring(0, pattern.length() - 1);
    } else {
      //return 0 - no leading or trailing wildcard
      return "0";
    }

    StringBuffer sb = new StringBuffer();

    // Only '_' and the added anchors are regex syntax; every other character, including regex
    // metacharacters, is quoted so that it matches literally.
    for (int i = 0; i < matchPattern.length(); i++) {
      char c = matchPattern.charAt(i);
      if(c == '_')
        sb.append(".");
				else if ((i == 0 && c == '^' && !leftPercent) || (i == matchPattern.length() - 1 && c == '$' && !rightPercent))
				sb.append(c);
				else
				sb.append(Pattern.quote(String.valueOf(c)));
    }

    matchPattern = sb.toString();

    Pattern p = Pattern.compile(matchPattern);
    Matcher q = p.matcher(parameters[1]);
    if(q.find()) {
      int quad = q.start();
      // The result is 1-based: a match at index 0 returns "1".
      return quad + 1 + "";

    } else {
      return "0";
    }

  }
}
