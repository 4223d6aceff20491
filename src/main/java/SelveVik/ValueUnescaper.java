/*
 * Parses INI-style text into named sections of key/value lines and answers lookups by section,
 * comparing section names case-insensitively. Loading reads the whole stream as UTF-8, splits it
 * into lines and feeds each trimmed line to the current PropertyList, switching lists at each
 * [name] header. The static unescape helper turns quoted, backslash-escaped values into plain
 * text.
 */
package SelveVik;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

public class ValueUnescaper
{
  /**
   * Maps each lower-cased section name to its position in sections, and the empty name holds the
   * lines that come before the first header.
   */
  private HashMap<String, Integer> sectionIndex=new HashMap<>();
  private Vector<PropertyList> sections=new Vector<>();

  public ValueUnescaper()
  {
    sectionIndex.put("", sections.size());
    sections.add(new PropertyList(null));
  }

  public Vector<String> getKeys(String section)
  {
    return getValues(section, null);
  }

  public Vector<String> getValues(String section, String keyPattern)
  {
    if(section==null) section="";
    section=section.toLowerCase();
    if(!sectionIndex.containsKey(section)) return null;
    // Returns null for an unknown section, and a null section means the unnamed leading one.
    return (sections.get((int)sectionIndex.get(section)).matchKeys(keyPattern));
  }

  public boolean hasSection(String section)
  {
    if(section==null) section="";
    return sectionIndex.containsKey(section.toLowerCase());
  }

  public String getValue(String section, String key)
  {
    if(section==null) section="";
    section=section.toLowerCase();
    if(!sectionIndex.containsKey(section)) return null;
    return sections.get((int)sectionIndex.get(section)).getValue(key);
  }

  public static ValueUnescaper loadFile(String filename) throws Exception
  {
    return openFile(null, filename);
  }

  public static ValueUnescaper openFile(
      File file, String filename)
      throws Exception
  {
    // When file is null, the name is opened as a path on the file system; otherwise
    // StringUtil.openStream is given both the file and the name.
    if(StringUtil.isEmpty(filename))
    {
      throw ErrorChainFactory.create(new ErrorDetails("Filename must be set."));
    }
    InputStream inStream=null;
    if(file==null)
    {
      try
      {
        inStream=new BufferedInputStream(new FileInputStream(filename));
      }
      catch(FileNotFoundException ex)
      {
        throw ErrorChainFactory.wrap(ex,
            new ErrorDetails("Cannot open file: "+StringUtil.getMessage(ex)));
      }
    }
    else
    {
      inStream=StringUtil.openStream(file, filename);
    }

    return load(inStream);
  }

  public static ValueUnescaper load(InputStream in) throws Exception
  {
    if(in==null) throw ErrorChainFactory.create(new ErrorDetails("InputStream is null."));
    ValueUnescaper inst=new ValueUnescaper();
    // The whole stream is read into memory before any line is parsed.
    String text=StringUtil.decode(StringUtil.readFully(in), "utf-8");

    String[] lines=StringUtil.split(text, false, "\n");
    PropertyList list=inst.sections.get(0);
    for(int i=0; i<lines.length; i++)
    {
      String text1=StringUtil.trimNullSafe(lines[i]);
      // A header such as [Main] creates a new list stored under main. A repeated name points the
      // index at the newest list, and [] takes over the empty name from the leading section.
      if(text1.startsWith("[")&&text1.endsWith("]"))
      {
        String sectionName=text1.substring(1, text1.length()-1);
        list=new PropertyList(sectionName);
        inst.sectionIndex.put(sectionName.toLowerCase(), inst.sections.size());
        inst.sections.add(list);
        continue;
      }

      list.parseLine(text1);
    }
    return inst;
  }

  public static String unescape(String val)
  {
    StringBuffer result=new StringBuffer();
    if(val==null) return result.toString();

    // Only one matching pair of outer quotes, double or single, is removed before escapes are
    // processed.
    if((val.startsWith("\"")&&val.endsWith("\""))||
        (val.startsWith("'")&&val.endsWith("'")))
    {
      val=val.substring(1, val.length()-1);
    }

    for(int i=0; i<val.length(); i++)
    {
      char ch=val.charAt(i);
      // A backslash that is the last character, or that is followed by an unknown letter, is kept
      // literally, and the next character is then read normally.
      if(ch=='\\'&&i<val.length()-1)
      {
        char esc=val.charAt(i+1);
        if(esc=='\\'||esc=='"'||esc=='\''||esc==':'||esc=='='||esc=='#'||
            esc==';')
        {
          result.append(val.charAt(i+1));
          i++;
          continue;
        }

        if(esc=='n')
        {
          result.append('\n');
          i++;
          continue;
        }
        if(esc=='f')
        {
          result.append('\f');
          i++;
          continue;
        }
        if(esc=='r')
        {
          result.append('\r');
          i++;
          continue;
        }
        if(esc=='b')
        {
          result.append('\b');
          i++;
          continue;
        }
        if(esc=='t')
        {
          result.append('\t');
          i++;
          continue;
        }
        if(esc=='0')
        {
          result.append((char)0);
          i++;
          continue;
        }

        // \xHHHH: four hex digits give one UTF-16 char
        if(esc=='x'&&i<val.length()-5)
        {
          char ch1=val.charAt(i+2);
          char ch2=val.charAt(i+3);
          char ch3=val.charAt(i+4);
          char ch4=val.charAt(i+5);
          if(isHexDigit(ch1)&&isHexDigit(ch2)&&isHexDigit(ch3)&&isHexDigit(ch4))
          {
            // For example, \x0041 yields 'A'. With fewer than four hex digits, the backslash and x
            // are copied as they are.
            result.append((char)((hexValue(ch1)<<12)+(hexValue(ch2)<<8)+
                (hexValue(ch3)<<4)+hexValue(ch4)));
            i+=5;
            continue;
          }
        }
      }

      result.append(ch);
    }

    return result.toString();
  }

  private static boolean isHexDigit(char ch)
  {
    return ((ch>='0'&&ch<='9')||(ch>='A'&&ch<='F')||(ch>='a'&&ch<='f'));
  }

  private static int hexValue(char ch)
  {
    // Maps a hex digit to its value: '7' gives 7, 'A' gives 17 and then 10 after subtracting 7,
    // and 'a' gives 49, then 17, then 10.
    int r=ch-(int)'0';
    if(ch>='a'&&ch<='f') r-=32;
    if(r>9) r-=7;
    return r;
  }
}
