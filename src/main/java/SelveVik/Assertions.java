package SelveVik;

/**
 * Methods which are used to check invariants and detect programmer errors. If the condition is not met and assertions are enabled, AssertionErrors are thrown. These exceptions are not intended to be caught.
 */
public class Assertions
{

        /**
         * check checks that the specified condition is true. AssertionErrors are thrown if the condition is false and assertions are enabled.
         */
        public static void check(boolean condition) throws AssertionError
        {
                check(condition, "Assertion");
        }

        /**
         * check checks that the specified condition is true. AssertionErrors are thrown if the condition is false and assertions are enabled.
         */
        public static void check(boolean condition, String message) throws AssertionError
        {
                // Only effective when the JVM runs with assertions enabled; otherwise the call
                // does nothing, and a null message yields an empty suffix.
                assert condition : "Assertion error " + (message == null ? "" : message);
        }

}
