/*
 * Collects validation messages for connection properties and reports them as one exception. The
 * constructor indexes the validator entries by lower-cased name. validate looks up each suite key,
 * lower-cased, in the properties, runs its PropertyValidator array on present values and adds
 * failures to errorBuffer. throwIfInvalid then throws once for everything gathered, so it belongs
 * after validate.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Validates connection properties against a set of validators.
 */
public class ValidationReport {
  private final Hashtable<String, Object> properties;
  private final DatabaseValueConverter context;
  private final HashMap<String, ValidatorEntry> validatorsByName;
  private final StringBuilder errorBuffer;
  private final boolean unitTestMode;

  public ValidationReport(Hashtable<String, Object> properties, List<ValidatorEntry> validators, DatabaseValueConverter context) {
    this.properties = properties;
    this.context = context;
    this.errorBuffer = new StringBuilder();
    // The isunittest property makes validate take its key order from StringUtil.getKeys instead of
    // getKeysInMapOrder.
    this.unitTestMode = StringUtil.parseBoolean((String) properties.get("isunittest"), false);
    this.validatorsByName = new HashMap<String, ValidatorEntry>();
    if (validators != null) {
      for (int i = 0; i < validators.size(); i++) {
        ValidatorEntry entry = validators.get(i);
        validatorsByName.put(entry.name.toLowerCase(), entry);
      }
    }
  }

  public void validate(HashMap<String, PropertyValidator[]> suite) throws CodedException2 {
    if (suite == null || suite.size() == 0)
      return;

    String[] keys;
    if (unitTestMode)
      keys = StringUtil.getKeys(suite);
    else
      keys = StringUtil.getKeysInMapOrder(suite);

    for (String key : keys) {
      String propName = key.toLowerCase();
      Object value = properties.get(propName);
      if (value != null) {
        validateProperty(propName, value, (suite.get(key)));
      }
    }
  }

  /**
   * Returns null when nothing failed. Otherwise it throws with code 327683 in the CORE category
   * and the whole buffer as the message, so it never returns an exception.
   */
  public CodedException2 throwIfInvalid() throws CodedException2 {
    if (errorBuffer.length() > 0) {
      String message = errorBuffer.toString();
      throw SqlExceptions.create(new ErrorDetails.Builder().setMessage(message)
          .setCategory(ErrorCategory.CORE).setCode(327683).build());
    }
    return null;
  }

  private void validateProperty(String propName, Object value, PropertyValidator[] validators) throws CodedException2 {
    if (validators == null || validators.length == 0)
      return;

    List<String> errors = new ArrayList<String>();
    ValidatorEntry entry = validatorsByName.get(propName);
    // A property with no matching ValidatorEntry is skipped, even when validators are listed for
    // it.
    if (entry == null)
      return;

    String displayName = entry.propertyName;
    for (PropertyValidator validator : validators) {
      ValidationResult result = validator.validate(entry, value, context);
      if (!result.isValid()) {
        errors.add(result.getMessage());
        // A failing result that asks to stop ends the loop at once; the messages gathered so far,
        // its own included, are still appended.
        if (result.isStopOnError()) {
          appendErrors(displayName, errors.size(), errors);
          return;
        }
      }
    }
    int count = errors.size();
    if (count > 0) {
      appendErrors(displayName, count, errors);
    }
  }

  /**
   * Each property's block starts with CRLF, a dashed line and a header that says 'error' for one
   * message and 'errors' otherwise, followed by bullet lines joined by CRLF.
   */
  private void appendErrors(String displayName, int count, List<String> messages) {
    errorBuffer.append("\r\n");
    StringBuilder buf = new StringBuilder();
    buf.append("------------------------------------------------").append("\r\n");
    buf.append("Validation error" + (count == 1 ? "" : "s") + " for property '" + displayName + "': ").append("\r\n");
    for (int i = 0; i < count; i++) {
      if (i > 0)
        buf.append("\r\n");
      buf.append("\u2022 ").append(messages.get(i));
    }
    errorBuffer.append(buf);
  }
}
