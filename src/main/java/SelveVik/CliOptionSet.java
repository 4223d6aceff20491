package SelveVik;

import java.util.Vector;

/**
 * The known command-line options, looked up by an argument as given ("-P" or "--port").
 */
public class CliOptionSet {
  private Vector<CliOption> options = new Vector<CliOption>();

  public void addOption(CliOption option) {
    options.add(option);
  }

  public Vector<CliOption> getOptions() {
    return options;
  }

  public boolean hasOption(String arg) {
    return getOption(arg) != null;
  }

  /**
   * "--name" matches a long name only, "-x" a short name or, failing that, a long name.
   */
  public CliOption getOption(String arg) {
    boolean isLong = arg.startsWith("--");
    String name = arg.substring(isLong ? 2 : arg.startsWith("-") ? 1 : 0);
    for (CliOption option : options) {
      if (!isLong && name.equals(option.getShortName()))
        return option;
    }
    for (CliOption option : options) {
      if (name.equals(option.getLongName()))
        return option;
    }
    return null;
  }
}
