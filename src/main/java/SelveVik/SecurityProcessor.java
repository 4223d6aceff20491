package SelveVik;

import java.util.List;

public interface SecurityProcessor
{
  /** Processes the input.
   *
   * @param sender The task environment.
   * @param input Reference to the item being processed.
   * @return The processing result.
   */
  int process(ConnectionView sender, NamedHandle input) throws Exception;

  /** Processes the input and reports any issues that may have occurred.
   *
   * @param sender The task environment.
   * @param input Reference to the item being processed.
   * @param issues List of issues that occurred during processing.
   * @return The processing result.
   */
  int processWithIssues(ConnectionView sender,
                        NamedHandle input,
                        List<ResultRow> issues) throws Exception;
}
