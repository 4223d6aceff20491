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

   /**
    * The buffers and list exist before reset runs so it can clear them. Times and index start at
    * -1.
    */
   public CounterSet() {
      this.history = new LongRingBuffer();
      this.labels = new StringList();
      this.samples = new LongRingBuffer();
      this.reset();
   }

   public void reset() {
      this.total = 0L;
      this.sum = 0L;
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
      // Shallow copy: the clone shares the ring buffers and label list with the original.
      return super.clone();
   }
}
