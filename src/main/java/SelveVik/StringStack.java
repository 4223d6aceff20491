/*
 * Stack of strings in which each entry carries an int flag starting at zero; setFlag and
 * incrementFlag change the top entry's flag, and the string and flag arrays always grow together.
 */
package SelveVik;

class StringStack {

  public StringStack() {
  }

  /**
   * The 17th push grows both arrays from 16 to 32, copying the existing entries, and the new top's
   * flag starts at 0.
   */
  public void push(String cVal) {
    if (m_count_ == m_size_) {
      // resize string array.
      m_size_ *= 2;
      String[] cNewArray = new String[m_size_];
      System.arraycopy(m_array_, 0, cNewArray, 0, m_count_);
      m_array_ = cNewArray;

      // resize int array.
      int[] iNewArray = new int[m_size_];
      System.arraycopy(m_intArray_, 0, iNewArray, 0, m_count_);
      m_intArray_ = iNewArray;
    }
    m_array_[m_count_] = cVal;
    m_intArray_[m_count_] = 0;
    m_count_ += 1;
  }

  /**
   * pop only lowers the count and leaves the string in the array.
   */
  public void pop() {
    m_count_--;
  }

  public void setMode(int iMode) {
    m_mode = iMode;
  }

  /**
   * peek and the flag methods need a non-empty stack, since they index count minus one.
   */
  public String peek() {
    return m_array_[m_count_ - 1];
  }

  public void setFlag(int iVal) {
    m_intArray_[m_count_ - 1] = iVal;
  }

  public void incrementFlag() {
    m_intArray_[m_count_ - 1] += 1;
  }

  public int size() {
    return m_count_;
  }

  // Capacity doubles whenever the stack is full.
  private String[] m_array_ = new String[16];
  private int[] m_intArray_ = new int[16];
  private int m_size_ = 16;

  // Used track number of elements in this stack.
  private int m_count_ = 0;
  private int m_mode = 0;

}
