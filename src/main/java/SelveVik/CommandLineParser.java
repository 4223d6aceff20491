package SelveVik;

/**
 * Parser for command line arguments checked against a set of known options.
 */
public class CommandLineParser {

  private HeaderRegistry    result;
  private CliOptionSet  options;

  /**
   * Parses the given arguments with the given options.
   *
   * An option that accepts values takes the following argument as its value,
   * unless that argument is itself a known option.
   *
   * @param spec the known options
   * @param args an array of strings, may be null
   * @return the options found in the arguments
   * @throws CodedException2 if an option is unknown or a value is missing
   */
  public HeaderRegistry parse(CliOptionSet spec, String[] args)
      throws CodedException2 {

    // Values are cleared on every option first, so a reused option set never carries values over
    // from an earlier parse.
    for (CliOption option : spec.getOptions()) {
      option.clearValues();
    }

    options = spec;
    result = new HeaderRegistry();

    // A null argument array is treated as empty, so only the final check on required options can
    // still throw.
    if (args == null) {
      args = new String[0];
    }

    for (int i = 0; i < args.length; i++) {
      String arg = args[i];

      // Any argument starting with "-" counts as an option (the "--" test is covered by it);
      // arguments without a dash are skipped and never become values unless they follow a
      // value-taking option.
      if (arg.startsWith("--") || arg.startsWith("-")) {

        if (!spec.hasOption(arg)) {
          throw
            new CodedException2("CommandLineParser",
                                  StringUtil.formatMessage(
                                      OptionMessages.UNRECOGNIZED_OPTION,
                                      new String[]{arg}
                                       )
                                 );
        } else {
          CliOption option = options.getOption(arg);

          if (option.acceptsValues()) {
            String nextArg = i < (args.length - 1) ? args[i + 1] : null;
            // The next argument is taken as a value unless it is absent or is itself a known
            // option; an unknown dash argument such as "-5" is still accepted as a value.
            boolean nextArgIsOption = (nextArg == null || ((nextArg.startsWith("--") || nextArg.startsWith("-")) && spec.hasOption(nextArg)));

            if (!nextArgIsOption) {
              option.addValue(ArgumentValues.parse(nextArg));
              // Skips the consumed value so it is not parsed again as an argument.
              i++;
            }
            else if (!option.hasOptionalArg()) {
              // A missing value throws unless the argument is optional; an option with an optional
              // argument is added with no values.
              throw
                new CodedException2("CommandLineParser",
                                      StringUtil.formatMessage(
                                          OptionMessages.MISSING_ARGUMENT,
                                          new String[]{arg}
                                           )
                                     );
            }
          }
          // The option is added again each time it appears, so a repeated option is added more
          // than once.
          result.addEntry(option);
        }
      }
    }

    for (CliOption option : options.getOptions()) {
      // Only required options are checked here: a required option that ended with no values makes the
      // parse fail, named by its long name.
      if (!option.isRequired() || 0 != option.getValues().size()) {
        continue;
      }

      throw
        new CodedException2("CommandLineParser",
                              StringUtil.formatMessage(
                                  OptionMessages.MISSING_ARGUMENT,
                                  new String[]{option.getLongName()}
                                   )
                             );
    }

    return result;
  }
}
