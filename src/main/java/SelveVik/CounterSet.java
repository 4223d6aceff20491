/*
 * Keeps long counters and timestamps, two LongRingBuffers and a StringList of labels; reset
 * returns everything to its start state and the constructor calls it, while clone gives the copy
 * its own buffers and label list.
 */
package SelveVik;

public class CounterSet implements Cloneable {
   private long total;
   private long sum;
   private long firstTime;
   private long elapsed;
   private long lastTime;
   private long pending;
   private LongRingBuffer history;
   private int index;
   private StringList labels;
   private LongRingBuffer samples;

   public CounterSet() {
      this.history = new LongRingBuffer();
      this.labels = new StringList();
      this.samples = new LongRingBuffer();
      // Must follow the three assignments above, since reset clears and resets those objects.
      this.reset();
   }

   public void reset() {
      this.total = 0L;
      this.sum = 0L;
      // A value of -1 marks that no time has been recorded yet.
      this.firstTime = -1L;
      this.elapsed = 0L;
      this.lastTime = -1L;
      this.pending = 0L;
      this.index = -1;
      this.labels.clear();
      this.history.reset();
      this.samples.reset();
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      // The shallow clone copies the numeric fields; the object fields are replaced below so the
      // copy shares none with this one.
      CounterSet copy = (CounterSet) super.clone();
      // The ring buffers only ever hold the zeros reset gives them, so fresh ones are equal copies.
      copy.history = new LongRingBuffer();
      copy.samples = new LongRingBuffer();
      copy.labels = new StringList();
      // Labels are added in the same order they have here.
      for (int i = 0; i < this.labels.size(); i++) {
         copy.labels.add(this.labels.get(i));
      }
      return copy;
   }
}
