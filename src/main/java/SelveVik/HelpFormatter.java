/*
 * Prints command-line help to standard output: an optional header, then every option of a
 * CliOptionSet sorted by name ignoring case, then an optional footer. Each option's flags are
 * padded to a shared column, and its description is word-wrapped to width. Wrapping goes through
 * wrapInto, which asks findBreak for each cut and uses trimTrailing to drop blanks before each
 * line end. The public fields are read at print time, so changing them between calls changes later
 * output.
 */
package SelveVik;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class HelpFormatter {

    // global print options

    public int    width               = 100;
    public int    optionIndent        = 1;

    public int    descriptionIndent   = 3;

    public String lineSeparator       = StringUtil.getSystemProperty("line.separator", "\r\n");

    public String shortPrefix = "-";
    public String longPrefix = "--";
    /**
     * Orders options by getName with compareToIgnoreCase, so "b" and "B" compare equal and keep
     * the order Collections.sort receives them in.
     */
    private Comparator comparator = new OptionNameComparator();


   public void printHelp(String header, CliOptionSet cpiOptions)
   {
      printToConsole(width, header, cpiOptions, "");
   }

    private void printToConsole(int width, String header, CliOptionSet options, String footer) {
        // The writer over System.out is flushed but not closed, since closing it would also close
        // System.out.
        PrintWriter pw = new PrintWriter(System.out);
        writeSection(pw, width, header, options, optionIndent, descriptionIndent, footer);
        pw.flush();
    }

    /**
    * Writes out a section(header,options footer)
    */
   private void writeSection(
      PrintWriter pw,
      int width,
      String header,
      CliOptionSet options,
      int leftIndent,
      int descIndent,
      String footer)
   {
      if (!StringUtil.isEmpty(header))
      {
            writeText(pw, width, header);
      }
      writeOptions(pw, width, options, leftIndent, descIndent);
         if (!StringUtil.isEmpty(footer))
      {
         writeText(pw, width, footer);
      }
   }

    private void writeOptions(
        PrintWriter pw,
        int width,
        CliOptionSet options,
        int leftIndent,
        int descIndent)
    {
        StringBuffer sb = new StringBuffer();
        String indentText = spaces(leftIndent);
        String descIndentText = spaces(descIndent);

        int optionDescIndent = 0;

        // This stores all the constructed option names
        Vector optionList = new Vector();

        Vector tempList = options.getOptions();
        Collections.sort(tempList, comparator);

        // first get the max width of the options
        for (CliOption opt : (Vector<CliOption>) tempList) {
            StringBuffer sb2 = new StringBuffer(8);

            // Options without a short name get three spaces where "-x," would stand, so their long
            // name lines up with those after a one-character short name: "-v,--verbose" and "
            // --help" both put the double dash three characters after the indent.
            if (opt.getShortName() == null) {
                sb2.append(indentText)
                        .append("   " + longPrefix)
                        .append(opt.getLongName());
            } else {
                sb2.append(indentText)
                        .append(shortPrefix)
                        .append(opt.getShortName());
                if (opt.hasLongName()) {
                    sb2.append(',')
                            .append(longPrefix)
                            .append(opt.getLongName());
                }
            }

            // Options that take a value show " <argName>", or a lone trailing space when no
            // argument name is set.
            if (opt.acceptsValues()) {
                if (opt.hasArgName()) {
                    sb2.append(" <")
                            .append(opt.getArgName())
                            .append(">");
                } else {
                    sb2.append(' ');
                }
            }

            optionList.add(sb2);
            // Keeps the longest label so far, so labels of 9 and 14 characters give a description
            // column of 14.
            optionDescIndent =
                    (sb2.length() > optionDescIndent ? sb2.length() : optionDescIndent);
        }

        int ind = 0;

        // now write out the options
        for (CliOption opt : (Vector<CliOption>) tempList) {
            StringBuffer optBuf = new StringBuffer(optionList.get(ind++).toString());

            if (optBuf.length() < optionDescIndent) {
                optBuf.append(spaces(optionDescIndent - optBuf.length()));
            }

            // Continuation lines of a wrapped description are indented to where it began: a
            // 14-character label column plus descIndent 3 puts them at column 17.
            optBuf.append(descIndentText);

            // the description indent para.

            int nextLineTabStop = optionDescIndent + descIndent;

            if (opt.getDescription() != null) {
                optBuf.append(opt.getDescription());
            }
            // Each option is wrapped into the shared buffer and ended with lineSeparator; the
            // whole list goes out in one println, which adds one more line end.
            wrapInto(sb, width, nextLineTabStop, optBuf.toString());
            sb.append(lineSeparator);
        }

        pw.println(sb.toString());
    }

   private void writeText(PrintWriter pw, int width, String text)
   {
      writeWrapped(pw, width, 0, text);
   }

    private void writeWrapped(PrintWriter pw, int width, int nextLineTabStop, String text) {
        StringBuffer sb = new StringBuffer(text.length());
        wrapInto(sb, width, nextLineTabStop, text);
        pw.println(sb.toString());
    }

    /**
     * The first line is appended unindented and every later line gets nextLineTabStop spaces,
     * reset to 1 when the tab stop would leave no room inside width; it returns once findBreak
     * says the rest fits.
     */
    private StringBuffer wrapInto(StringBuffer sb, int width, int nextLineTabStop, String text) {
        int pos = findBreak(text, width, 0);

        if (pos == -1) {
            sb.append(trimTrailing(text));
            return sb;
        }

        sb.append(trimTrailing(text.substring(0, pos))).append(lineSeparator);

        if (nextLineTabStop >= width) {
            nextLineTabStop = 1;
        }
        final String padding = spaces(nextLineTabStop);

        do {
            // trim drops the break character and any blanks after it, so continuation lines don't
            // start with extra spaces.
            text = padding + text.substring(pos).trim();

            pos = findBreak(text, width, 0);

            if (pos == -1) {
                sb.append(text);

                return sb;
            }
            // Chop up lines with only long path strings
            if (text.length() > width && pos == nextLineTabStop - 1) {
                pos = width;
            }
            sb.append(trimTrailing(text.substring(0, pos))).append(lineSeparator);
        } while (true);
    }

    /**
     * Returns the index to cut at, or -1 when the text fits. A newline, else a tab, within width
     * wins; otherwise it scans left from width for a space, newline or carriage return, then
     * right. For width 10 and "hello world foo" it stops at the space at 5.
     */
    private int findBreak(String text, int width, int startpos) {
        int breakpos = -1;
        // always break at a newline. Find the first break here.
        int tryPos = text.indexOf('\n', startpos);
        if (tryPos == -1 || tryPos > width) {
            // no newlines anywhere in the text. Look for
            // the other break chars.
            tryPos = text.indexOf('\t', startpos);
        }
        if (tryPos != -1 && tryPos <= width) {
            breakpos = tryPos + 1;
            return breakpos;
        }

        // if we are at the end of the text then return

        if (startpos + width >= text.length()) {
            return -1;
        }

        tryPos = startpos + width;

        char current = ' ';
        do {
            current = text.charAt(tryPos);
            if (current == ' ' || current == '\n' || current == '\r') {
                break;
            }
        } while (--tryPos > startpos);

        // if we couldn't find any non indentation position
        // on the left side of the tabstop then search
        // on the right
        if (tryPos > startpos) {
            return tryPos;
        }

        tryPos = startpos + width;

        do {
            current = text.charAt(tryPos);
            if (current == ' ' || current == '\n' || current == '\r') {
                break;
            }
        } while (++tryPos < text.length());

        return ((tryPos == text.length()) ? -1 : tryPos);
    }

    private String spaces(int count) {
        StringBuffer sb = new StringBuffer(count);

        for (int i = 0; i < count; i++) {
            sb.append(' ');
        }

        return sb.toString();
    }

    /**
     * Unlike trim, only trailing whitespace is removed, so the indentation at the start of a line
     * survives; null and empty strings come back unchanged.
     */
    private String trimTrailing(String s) {
        if (s == null) {
            return s;
        }

        if (s.length() == 0) {
            return s;
        }

        int end = s.length();

        for (int i = end; i > 0; i--) {
            if (!Character.isWhitespace(s.charAt(i - 1))) {
                break;
            }
            end--;
        }
        return s.substring(0, end);
    }

    /**
    * Comparator for sorting options based on their names.
    */
    class OptionNameComparator
         implements Comparator
    {
      private OptionNameComparator()
      {
      }

      @Override
      public int compare(Object o1, Object o2)
      {
         CliOption opt1 = (CliOption)o1;
         CliOption opt2 = (CliOption)o2;
         return opt1.getName().compareToIgnoreCase(opt2.getName());
      }
    }
}
