/*
 * Keeps a thread-shared stack of DateFormat objects and a fixed list of date patterns. push
 * prepends formats to an immutable linked list under a lock, and findFormat walks that list
 * without locking to reuse a SimpleDateFormat with a matching pattern. getPatterns builds its
 * array once, and defaultFormats creates four new locale formats on each call.
 */
package SelveVik;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

class DateFormatCache {

    /**
     * A node's format and successor never change after construction, so readers can walk a list
     * snapshot while push prepends.
     */
    public class Node {
        public final DateFormat format;
        public final Node next;

        public Node(DateFormat format, Node next) {
            this.format = format;
            this.next = next;
        }
    }

    private AtomicReference<Node> head;
    private String[] dateFormatPatterns;

    public DateFormatCache() {
        head = new AtomicReference();
    }

    public Node getHead() {
        return head.get();
    }


    /**
     * Returns the most recently pushed SimpleDateFormat with exactly this pattern, or null; other
     * DateFormat subclasses never match.
     */
    public DateFormat findFormat(String pattern) {
        Node n = head.get();
        while (n != null) {
            DateFormat format = n.format;
            if (format instanceof SimpleDateFormat
                    && pattern.equals(((SimpleDateFormat) format).toPattern())) {
                return format;
            }
            n = n.next;
        }
        return null;
    }

    public ArrayList<DateFormat> defaultFormats(Locale l) {
        ArrayList<DateFormat> formats = new ArrayList(4);
        // Style constants are 0 FULL, 1 LONG, 2 MEDIUM and 3 SHORT, so the list order is MEDIUM,
        // SHORT, LONG, FULL, whatever the variable names say.
        DateFormat fullDate = DateFormat.getDateInstance(2, l);
        formats.add(fullDate);
        final DateFormat longFormat = DateFormat.getDateInstance(3, l);
        formats.add(longFormat);
        final DateFormat medium = DateFormat.getDateInstance(1, l);
        formats.add(medium);
        final DateFormat shortFormat = DateFormat.getDateInstance(0, l);
        formats.add(shortFormat);
        return formats;
    }


    // Lazily builds the list of known date patterns.
    public String[] getPatterns() {
        // The unlocked check serves later calls; the second check inside the lock keeps two first
        // callers from both building the array.
        if (dateFormatPatterns != null) {
            return dateFormatPatterns;
        }
        synchronized (this) {
            if (dateFormatPatterns != null) {
                return dateFormatPatterns;
            }
            dateFormatPatterns = new String[]{
                    "yyyy-MM-dd",
                    "yyyyMMdd",

                    "MM/dd/yy",
                    "MM/dd/yyyy",
                    "MMM dd, yyyy",
                    "MMM dd yyyy",
                    "yyyy-MM-dd z",
                    "yyyy/MM/dd",
                    "yyyy/MM/dd z",
                    "MM-dd-yy",
                    "MM-dd-yyyy",

                    "d-MMM-yy",

                    "EEE, dd MMM yyyy",
                    "EEE, dd MMM yy",
                    "EEE, d MMM yyyy",
                    "EEE, d MMM yy",
                    "EEE dd MMM yyyy",

                    "EEE, dd MMM yy",
                    "EEE, dd MMM yyyy",

                    "dd MMM yy",
                    "dd MMM yyyy",
                    "EEE MMM d",
                    "dd.MM.yyyy",
            };
        }
        return dateFormatPatterns;
    }

    /**
     * Both branches prepend. The lock keeps concurrent pushes from losing a node, while lazySet
     * lets a concurrent findFormat see the older list for a moment.
     */
    public void push(DateFormat format) {
        synchronized (this) {
            if (head.get() == null) {
                Node nextNode = new Node(format, null);
                head.lazySet(nextNode);
            } else {
                Node curHead = head.get();
                Node newHead = new Node(format, curHead);
                head.lazySet(newHead);
            }
        }
    }
}
