/*
 * Wraps a Calendar in the default time zone and parses text into it by trying formats in turn.
 * parseInternal tries a given pattern first, then the formats already in the DateFormatCache, then
 * the caller's pattern list, then the cache's default formats for the locale, and finally the
 * cache's own patterns. It throws FunctionException when none of them reads the whole text.
 * Formats that succeed are pushed onto the cache, which parseCache walks from its head on later
 * calls. The accessors read the year, the 1-based month and the day from the calendar.
 */
package SelveVik;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateValue {
   /**
    * Used as the cache by both single-string parse overloads, so formats learned in one call are
    * tried in the next.
    */
   private static DateFormatCache defaultFormats=new DateFormatCache();

   private Calendar calendar;
   
   private DateValue(Date date,TimeZone tz,Locale locale) {
      calendar = Calendar.getInstance(tz,locale);
      calendar.setTime(date);
   }

   public static DateValue parse(String ds) 
         throws CodedException2
   {
      return parseInternal(ds,null,null,null,defaultFormats);
   }

   public static DateValue parse(String ds,String fs) 
         throws CodedException2
   {
      return parseInternal(ds,fs,null,null,defaultFormats);
   }
   
   public static DateValue fromDate(Date date) {
      return new DateValue(date,TimeZone.getDefault(),Locale.getDefault());
   }

   public DateValue(Date date) {
      this(date,TimeZone.getDefault(),Locale.getDefault());
   }

   public long getTimeMillis() {
      return calendar.getTimeInMillis();
   }

   /**
    * The date of the first pattern that reads the whole text. The patterns are read in UTC, as
    * the ISO 8601 ones callers pass end in a literal 'Z'.
    */
   public static Date parse(String ds,String[] patterns,boolean lenient) {
      // A null ds skips the loop and ends in the ProviderException with status 500, as does text
      // that no pattern reads to its end; each pattern gets a new SimpleDateFormat.
      for (int i=0;ds!=null && i<patterns.length;i++) {
         SimpleDateFormat sdf=new SimpleDateFormat(patterns[i],Locale.US);
         sdf.setLenient(lenient);
         sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
         ParsePosition pos=new ParsePosition(0);
         Date date=sdf.parse(ds,pos);
         if (date!=null && pos.getIndex()==ds.length()) {
            return date;
         }
      }
      throw new ProviderException(500,"Unparseable date: \""+ds+"\"");
   }

   public static DateValue now() {
      return fromDate(new Date());
   }

   static DateValue parseInternal(
           String ds,String fs,String[] fsl,Locale loc,DateFormatCache formats) 
            throws CodedException2
   {
      DateValue result;
      TimeZone   tz=TimeZone.getDefault();
      Locale  locale=loc;
      
      if (locale==null)  {
         locale=Locale.getDefault();
      }
      
      /* Only applies if a format is given. */
      if (!StringUtil.isEmpty(fs))  {
         /* See if there's a cached version of the format */      
         DateFormat fmt=formats.findFormat(fs);
         // A pattern not found in the cache is built and tried but never added to the cache, while
         // a cached one is pushed again when it parses.
         if (fmt==null)  {
            fmt=createFormat(fs,tz,locale);
            // parseFormat throws instead of returning null, so when fs is given and fails, none of
            // the later fallbacks is tried.
            if ((result = parseFormat(ds,fmt,tz,locale))!=null)  {
               return result;
            }
         }
         else if ((result = parseFormat(ds,fmt,tz,locale))!=null)  {
            formats.push(fmt);
            return result;
         }
      }

      if ((result = parseCache(ds,formats,tz,locale))!=null)  {
          return result;
      }

      // The public parse methods pass null for fsl, so this step only runs when parseInternal is
      // called directly with a list.
      if (fsl!=null && fsl.length>0 && (result=parsePatterns(ds,fsl,formats,tz,locale))!=null)  {
          return result;
      }

      /* Loop over defaults framework formats for locale */
      if ((result=parseLocale(ds,formats,tz,locale))!=null)  {
         return result;
      }

      String[] formatStrs=formats.getPatterns();
      if (formatStrs!=null && formatStrs.length>0 && (result=parsePatterns(ds,formatStrs,formats,tz,locale))!=null)  {
         return result;
      }
      
      throw new FunctionException("","Error parsing Date value ["+ds+"].");
   }   

   private static DateValue parseFormat(String ds,DateFormat fmt,TimeZone tz,Locale locale) 
         throws CodedException2
   {
      Date date=tryParse(ds,fmt);
      if (date==null)  {
         throw new FunctionException("","Error parsing Date value ["+ds+"].");
      }
      else  {
         return new DateValue(date,tz,locale);
      }
   }
   
   private static DateValue parseCache(String ds,DateFormatCache formats,TimeZone tz,Locale locale) {
      /* Loop over CACHED input formats */
      Date date;
      DateFormatCache.Node node = formats.getHead();
      for (;node != null;node=node.next)  {
         if ((date=tryParse(ds,node.format))!=null)  {
            return new DateValue(date,tz,locale);
         }
      }
      return null;
   }
   
   private static DateValue parsePatterns(
           String ds,String[] patterns, DateFormatCache formats,TimeZone tz,Locale locale)
   {
      SimpleDateFormat sdf=null;
      Date date;
      // One SimpleDateFormat is reused across the patterns through applyPattern, keeping the
      // non-lenient setting, time zone and locale from createFormat; the instance that matched is
      // the one pushed, and the method returns right away.
      for (int i=0;patterns!=null && i<patterns.length;i++)  {
         if (sdf==null)  {
            sdf=createFormat(patterns[i],tz,locale);
         }
         else  {
            sdf.applyPattern(patterns[i]);
         }
         if ((date=tryParse(ds,sdf))!=null)  {
            formats.push(sdf);
            return new DateValue(date,tz,locale);
         }
      }
      return null;
   }

   private static DateValue parseLocale(String ds,DateFormatCache formats,TimeZone tz,Locale locale) {
      /* Loop over defaults framework formats for locale */
      ArrayList<DateFormat> dates=formats.defaultFormats(locale);
      Date date;
      for (int i=0;i<dates.size();i++)  {
         DateFormat fmt=dates.get(i);
         if ((date=tryParse(ds,fmt))!=null)  {
            formats.push(fmt);
            return new DateValue(date,tz,locale);
         }
      }
      return null;
   }

   private static Date tryParse(String date,DateFormat fmt)  {
      ParsePosition pos = new ParsePosition(0);
      Date tmp=fmt.parse(date,pos);
      // A parse counts only if it used the whole string, so text with trailing characters yields
      // null even when its start was a valid date.
      if (date.length()==pos.getIndex())  {
         return tmp;
      }
      else  {
         return null;
      }
   }

   private static SimpleDateFormat createFormat(String pattern,TimeZone tz,Locale locale)  {
      SimpleDateFormat sdf = new SimpleDateFormat(pattern,locale);
      // Non-lenient, so out-of-range fields such as a thirteenth month are rejected instead of
      // rolled over.
      sdf.setLenient(false);
      sdf.setTimeZone(tz);
      return sdf;
   }

   public int getYear()  {
      return calendar.get(Calendar.YEAR);
   }

   /* Months are 1-based */
   public int getMonth()  {
      return calendar.get(Calendar.MONTH)+1;
   }

   public int getDay()  {
      return calendar.get(Calendar.DAY_OF_MONTH);
   }

   public Date getDate()  {
      return calendar.getTime();
   }

   public int compareTo(DateValue compare)  {
      // Only year, month and day are compared, so two values on the same calendar day at different
      // times compare as 0.
      if (getYear()!=compare.getYear())  {
         return getYear()<compare.getYear()?-1:1;
      }
      if (getMonth()!=compare.getMonth())  {
         return     getMonth()<compare.getMonth()
                  ? -1
                  : 1;
      }
      return     getDay()<compare.getDay()
               ? -1
               : (getDay() == compare.getDay()?0:1);
   }

   @Override
   public String toString()  {
      // Uses the medium date style in the default locale, with no time part.
      return format(DateFormat.getDateInstance(
                    DateFormat.MEDIUM,
                    Locale.getDefault()));
   }
   
   public String format(DateFormat format) {
      return format.format(calendar.getTime());
   }
   
   public String format(String pattern) {
      return format(pattern,Locale.getDefault());
   }
   
   public String format(String pattern,Locale locale) {
      return format(createFormat(pattern,TimeZone.getDefault(),locale));
   }
}
