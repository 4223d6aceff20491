/*
 * Returns one Java runtime or operating system property chosen by the first argument, matched
 * case-insensitively. A missing, empty or unrecognised argument yields the literal "java".
 */
package SelveVik;

import java.util.Properties;

public class JavaInfoFunction extends BaseFunction3 implements StringArrayFunction {

  @Override
  public String evaluate(String name, String[] arg) throws CodedException2 {
    String str = "";

    if (arg.length < 1) return "java";
    String attribute = arg[0];
    if (StringUtil.isEmpty(attribute)) return "java";

    Properties props = System.getProperties();

    attribute = attribute.toLowerCase();

    if (attribute.equals("version")) {
      // If the JVM does not define the requested property, getProperty returns null, and so does
      // this method.
      str = props.getProperty("java.version");
    } else if (attribute.equals("osversion")) {
      str = props.getProperty("os.version");
    } else if (attribute.equals("osname")) {
      str = props.getProperty("os.name");
    } else if (attribute.equals("username")) {
      str = props.getProperty("user.name");
    } else if (attribute.equals("majorversion")) {
      str = props.getProperty("java.specification.version");
    } else {
      str = "java";
    }

    return str;
  }

}
