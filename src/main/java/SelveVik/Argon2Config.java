/*
 * Holds three cost settings, which the constructor and reset set to 3 iterations, parallelism 4
 * and memory exponent 16, and prints them on one line.
 */
package SelveVik;

class Argon2Config
{
  public int iterations;
  public int parallelism;
  // exponent of the memory size
  public int memoryExponent;

  public Argon2Config()
  {
    super();
    reset();
  }

  public void reset()
  {
    iterations = 3;
    parallelism = 4;
    memoryExponent = 16;
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Iterations = ");
    sb.append(iterations);
    sb.append(", Parallelism = ");
    sb.append(parallelism);
    sb.append(", Memory size exponent = ");
    sb.append(memoryExponent);
    return sb.toString();
  }

}
