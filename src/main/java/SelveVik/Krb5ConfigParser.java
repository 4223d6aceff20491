/*
 * Reads a Kerberos krb5 configuration file into public fields: libdefaults settings, per-realm
 * KDCs and admin servers, domain-to-realm pairs and capaths blocks. load keeps the file's
 * non-blank, non-comment lines, cuts out each bracketed section and splits its lines at the first
 * equals sign. The lookup methods then search the parsed realms.
 */
package SelveVik;

import java.util.Vector;

class Krb5ConfigParser
{
	public boolean validateAccess = false;

	public String defaultRealm = "";

	public String kdcHost = "";

	/**
	 * Each entry holds a realm's name, its kdc values in file order, default_domain in prefix and
	 * admin_server in suffix.
	 */
	public Vector<ElementInfo> realms = new Vector<ElementInfo>();

	/**
	 * Flat list of alternating keys and values: entry 2n is a domain and entry 2n+1 its realm.
	 */
	public Vector<String> domainRealms = new Vector<String>();

	public Vector<ParseResult> capaths = new Vector<ParseResult>();

	public void load(String realmName)
	{
		reset();
		// The argument is both stored as defaultRealm and used as the path of the file to read;
		// null or empty stops right after the reset.
		defaultRealm = realmName;
		if (StringUtil.isNullOrEmpty(realmName))
			return;
		Vector lines = readLines(realmName);
		Vector libLines = sectionLines(lines, "libdefaults");
		for (int i = 0; i < libLines.size(); i++)
		{
			String parts[] = splitKeyValue((String) libLines.get(i));
			// The default_realm value goes into kdcHost, and dns_lookup_kdc is true only for the
			// exact lowercase text true.
			if (TextUtil.equalsIgnoreCase(parts[0], "default_realm"))
				kdcHost = parts[1];
			else
				if (TextUtil.equalsIgnoreCase(parts[0], "dns_lookup_kdc"))
					validateAccess = parts[1].equals("true");
		}
		Vector realmLines = sectionLines(lines, "realms");
		ElementInfo current = null;
		for (int i = 0; i < realmLines.size(); i++)
		{
			String line = (String) realmLines.get(i);
			// A closing brace ends the current realm block; each "NAME = {" line opens a new one,
			// and later keys attach to the most recently opened block.
			if (line.equals("}"))
				current = null;
			else
			{
				String parts[] = splitKeyValue(line);
				if (TextUtil.equalsIgnoreCase(parts[1], "{"))
				{
					current = new ElementInfo();
					current.name = parts[0];
					realms.add(current);
				} else
					if (TextUtil.equalsIgnoreCase(parts[0], "default_domain"))
						current.prefix = parts[1];
					else
						if (TextUtil.equalsIgnoreCase(parts[0], "kdc"))
							current.values.add(parts[1]);
						else
							if (TextUtil.equalsIgnoreCase(parts[0], "admin_server"))
								current.suffix = parts[1];
			}
		}
		Vector domainLines = sectionLines(lines, "domain_realm");
		for (int i = 0; i < domainLines.size(); i++)
		{
			String parts[] = splitKeyValue((String) domainLines.get(i));
			// For example ".example.com = EXAMPLE.COM" appends ".example.com" and then
			// "EXAMPLE.COM".
			domainRealms.add(parts[0]);
			domainRealms.add(parts[1]);
		}
		Vector capathLines = sectionLines(lines, "capaths");
		ParseResult currentResult = null;
		for (int i = 0; i < capathLines.size(); i++)
		{
			String line = (String) capathLines.get(i);
			if (line.equals("}"))
				currentResult = null;
			else
			{
				String parts[] = splitKeyValue(line);
				if (TextUtil.equalsIgnoreCase(parts[1], "{"))
				{
					currentResult = new ParseResult();
					currentResult.text = parts[0];
					capaths.add(currentResult);
				} else
				{
					// Each line inside a capaths block adds its key and value at the same index of
					// the two parallel lists.
					currentResult.names.add(parts[0]);
					currentResult.values.add(parts[1]);
				}
			}
		}
	}

	public Vector<String> getKdcList(String realm)
	{
		for (int i = 0; i < realms.size(); i++)
			if (TextUtil.equalsIgnoreCase(realm, realms.get(i).name))
				return (realms.get(i)).values;
		// An unknown realm yields an empty list rather than null; getAdminServer likewise returns
		// an empty string.
		return new Vector<String>();
	}

	public String getAdminServer(String realm)
	{
		for (int i = 0; i < realms.size(); i++)
			if (TextUtil.equalsIgnoreCase(realm, realms.get(i).name))
				return (realms.get(i)).suffix;
		return "";
	}

	public void reset()
	{
		defaultRealm = "";
		kdcHost = "";
		realms.clear();
		domainRealms.clear();
		capaths.clear();
	}

	private Vector<String> readLines(String fileName)
	{
		byte bytes[] = null;
		try
		{
			bytes = CryptoUtil.readFileBytesOrEmpty(fileName);
		} catch (Exception e)
		{
			throw new ProtocolException(e);
		}
		String content = StringUtil.bytesToString(bytes);
		// CRLF and lone CR line ends both become \n before splitting, so all three styles parse
		// alike.
		content = content.replace("\r\n", "\n");
		content = content.replace("\r", "\n");
		String parts[] = StringUtil.split(content, "\n", true, false);
		Vector lines = new Vector();
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i].trim();
			// Lines are trimmed first, so indented comments starting with ; or # are dropped too.
			if (part.startsWith(";") || part.startsWith("#") || part.length() == 0)
				continue;
			lines.add(part);
		}
		return lines;
	}

	private Vector<String> sectionLines(Vector<String> lines, String sectionName)
	{
		Vector result = new Vector();
		boolean section = false;
		for (int i = 0; i < lines.size(); i++)
		{
			// Collecting stops at the next bracketed header, so if a section name appears twice
			// only its first occurrence is read.
			if (lines.get(i).startsWith("["))
			{
				if (section)
					break;
				section = lines.get(i).equals("[" + sectionName + "]");
				if (section)
					continue;
			}
			if (section)
				result.add(lines.get(i));
		}
		return result;
	}

	private String[] splitKeyValue(String line)
	{
		char whiteSpace[] = { ' ', '\t' };
		int equalsIndex = line.indexOf("=");
		if (equalsIndex < 0)
			throw new ProtocolException(202, "Invalid Krb5 config file: " + line);
		String result[] = new String[2];
		result[0] = StringUtil.trim(line.substring(0, equalsIndex), whiteSpace);
		result[1] = StringUtil.trim(line.substring(equalsIndex + 1), whiteSpace);
		// Cut off a trailing inline comment from the value
		for (int i = 0; i < result[1].length(); i++)
			if (result[1].charAt(i) == '#' || result[1].charAt(i) == ';')
			{
				result[1] = result[1].substring(0, i);
				result[1] = StringUtil.trim(result[1], whiteSpace);
				break;
			}
		return result;
	}
}
