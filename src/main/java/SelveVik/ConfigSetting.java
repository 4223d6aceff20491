/*
 * Parses one setting line of the form name[index]=value. The result is a trimmed name, an optional
 * text taken from the brackets, and a trimmed value with its surrounding double quotes removed
 * and, on request, backslash escapes resolved. A line without '=' is bare, giving only a name. The
 * typed getters parse the stored value on each call and throw ProviderException with code 202 when
 * it does not fit. The one-line methods at the end are further names for the same getters.
 */
package SelveVik;

public class ConfigSetting {
private String name;
private String value;
private String indexText;
/**
 * -1 means the index text has not been parsed yet or could not be parsed.
 */
private int cachedIndex;
private boolean bare;

public ConfigSetting(String content) {
this(content, false);
}

public ConfigSetting(String content, boolean unescapeBackslash) {
name = "";
value = "";
bare = false;
cachedIndex = -1;
indexText = "";
// For null or empty content every field keeps its empty default: the name is empty, the setting is
// not bare and the index is -1.
if ((content == null) || (content.length() == 0)) {
return;
}
int idx = content.indexOf("=");
if (idx == -1) {
bare = true;
name = content.trim();
}
else {
name = content.substring(0, idx).trim();
// '=' as the last character leaves the value empty, as in "Name=".
if (idx < content.length() - 1) {
value = content.substring(idx + 1).trim();
}
// Quote stripping: "abc" in quotes gives abc; a value with only an opening quote loses just that
// quote; a lone quote gives an empty value.
if (value.startsWith("\"")) {
int len = value.length();
if ((len > 1) && (value.charAt(len - 1) == '"')) {
len--;
}
value = value.substring(1, len);
// Escapes are resolved only inside quoted values. \r, \n and \t become control characters, any
// other escaped character is kept without its backslash (so \" gives "), and a backslash at the
// very end stays as it is.
if (unescapeBackslash) {
StringBuffer buff = new StringBuffer();
int i = 0;
while (i < value.length()) {
char nextchar = value.charAt(i);
if ((nextchar == '\\') && (i + 1 < value.length())) {
i++;
if (value.charAt(i) == 'r') {
buff.append('\r');
}
else if (value.charAt(i) == 'n') {
buff.append('\n');
}
else if (value.charAt(i) == 't') {
buff.append('\t');
}
else {

buff.append(value.charAt(i));
}
}
else {
buff.append(value.charAt(i));
}
i++;
}
value = buff.toString();
}
}
}
// The bracket part is split off for bare settings too. "Port[2]" gives name "Port" and index text
// "2"; "A[1]B" gives name "AB"; a missing ']' takes the rest of the name as index text.
int idxStart = name.indexOf("[");
if (idxStart != -1) {
int idxEnd = name.indexOf("]", idxStart);
if (idxEnd < 0) {
idxEnd = name.length();
}
if (idxEnd != idxStart) {
indexText = name.substring(idxStart + 1, idxEnd).trim();
}
name = name.substring(0, idxStart) + ((idxEnd == name.length()) ? "" : name.substring(idxEnd + 1));
}
}

/**
 * The index text is parsed on first use. Empty or non-numeric text leaves -1, so such calls parse
 * again each time and return -1.
 */
public int getIndex() {
if (cachedIndex < 0) {
try {
cachedIndex = Integer.parseInt(indexText);
}
catch (Exception exc) {}
}
return cachedIndex;
}

public String getIndexText() {
return indexText;
}

public boolean isBare() {
return bare;
}

public boolean matchesName(String alias) {
return StringUtil.matches(name, alias);
}

public String getName() {
return name;
}

public String getValue() {
return value;
}

public String getValueString() {
return value;
}

/**
 * Only 1, yes and true or 0, no and false are accepted, ignoring case and surrounding whitespace.
 */
public boolean getBoolean() throws ProviderException {
String temp = value.toLowerCase().trim();
if (temp.equals("1") || temp.equals("yes") || temp.equals("true")) {
return true;
}
if (temp.equals("0") || temp.equals("no") || temp.equals("false")) {
return false;
}
throw new ProviderException(202, "Error parsing boolean value \"" + name + "\": [" + value + "]");
}

/**
 * The boolean words map to 1 and 0. Text with a "0x" prefix goes through StringUtil.parseHex,
 * whose result the cast narrows to int. Anything else is decimal, so "12" gives 12.
 */
public int getInt() throws ProviderException {
String temp = value.toLowerCase().trim();
if (temp.equals("1") || temp.equals("yes") || temp.equals("true")) {
return 1;
}
if (temp.equals("0") || temp.equals("no") || temp.equals("false")) {
return 0;
}
try {
if (temp.startsWith("0x")) {
return (int)StringUtil.parseHex(temp.substring(2));
}
return Integer.parseInt(temp);
}
catch (Exception exc) {
throw new ProviderException(202, "Error parsing integer value \"" + name + "\": [" + value + "]");
}
}

/**
 * Unlike getInt, the words yes, no, true and false are not accepted here and throw code 202.
 */
public long getLong() throws ProviderException {
String temp = value.toLowerCase().trim();
try {
if (temp.startsWith("0x")) {
return StringUtil.parseHex(temp.substring(2));
}
return Long.parseLong(temp);
}
catch (Exception exc) {
throw new ProviderException(202, "Error parsing long value \"" + name + "\": [" + value + "]");
}
}

// The other names the components read a setting by.
public boolean matches(String alias) { return matchesName(alias); }
public boolean isNamed(String alias) { return matchesName(alias); }
public boolean hasName(String alias) { return matchesName(alias); }
public boolean nameEquals(String alias) { return matchesName(alias); }
/** A bare setting (no '=') asks for the current value. */
public boolean isGet() { return isBare(); }
public boolean isQuery() { return isBare(); }
public boolean isRead() { return isBare(); }
public boolean isProp(String alias) { return matchesName(alias); }
public String getVal() { return getValue(); }
public String getRawVal() { return getValue(); }
public boolean getValAsBool() throws ProviderException { return getBoolean(); }
public int getValAsInt() throws ProviderException { return getInt(); }
public int getIdx() { return getIndex(); }
public String getString() { return getValue(); }
public String getStringValue() { return getValue(); }
public String stringValue() { return getValue(); }
public String getText() { return getValue(); }
public String getRawValue() { return getValue(); }
public String getPropertyName() { return getName(); }
/** The text between the brackets of "Name[argument]". */
public String getArgument() { return getIndexText(); }
public int index() { return getIndex(); }
public boolean getBooleanValue() throws ProviderException { return getBoolean(); }
public boolean booleanValue() throws ProviderException { return getBoolean(); }
public int getIntValue() throws ProviderException { return getInt(); }
public int intValue() throws ProviderException { return getInt(); }
public long getLongValue() throws ProviderException { return getLong(); }
}
