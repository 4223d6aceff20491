/*
 * Message texts for command-line option errors; {0} is the placeholder for the option concerned.
 */
package SelveVik;

class OptionMessages
{

    static String LONG_OPTION_MISSING       = "The long option is missing." ;
    static String OPTION_MISSING            = "Either the long or short option is missing." ;
    static String UNRECOGNIZED_OPTION       = "Unrecognized option: {0}." ;
    static String MISSING_ARGUMENT          = "Missing argument for option: {0}." ;
}
