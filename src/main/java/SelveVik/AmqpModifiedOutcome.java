package SelveVik;

class AmqpModifiedOutcome extends AmqpValue {

  private String errorCondition = "";

  private String errorDescription = "";

  private boolean deliveryFailed = false;

  private boolean undeliverableHere = false;

  private String messageAnnotations = "";

  private int state = 0;

  private boolean inEventHandler = false;

  // Takes over the described outcome value; a missing value leaves this outcome empty.
  public void setValue(AmqpValue value) {
    if (value == null)
      reset();
    else
      copyFrom(value);
  }

  /**
   * Maps the descriptor code (35..39) to the outcome state
   * (0 accepted, 1 rejected, 2 released, 3 modified, 4 received).
   *
   * @return the outcome state, or -1 for an unknown descriptor.
   */
  public int getOutcomeState() {

    switch ((int)getDescriptorCode()) 
    {
      case 35:
        return 4;
      case 36:
        return 0;
      case 37:
        return 1;
      case 38:
        return 2;
      case 39:
        return 3;
      default:
        return -1;
    }
  }

  @Override
  public byte[] encode() {


    switch (state) {

      case 0: {


        setDescriptor(ofULong(36L));
        setTypeCode(69);

      }
      break;

      case 1: {


        setDescriptor(ofULong(37L));
        setTypeCode(192);
        setChild(new OptionRecord(errorCondition, errorDescription), 0);

      }
      break;


      case 2: {

        setDescriptor(ofULong(38L));
        setTypeCode(69);

      }
      break;


      case 3: {



        setDescriptor(ofULong(39L));
        setTypeCode(192);
        setChild(ofBoolean(deliveryFailed), 0);
        setChild(ofBoolean(undeliverableHere), 1);

        if (!StringUtil.isBlank(messageAnnotations)) {
          AmqpValue amqpValue = new AmqpValue();

          amqpValue.fromJson(messageAnnotations);

          if (amqpValue.isMap()) {
            setChild(amqpValue, 2);
          } else {
            throw new ProviderException(
              202, "Invalid JSON supplied for modified message annotations.");
          }

        }

      }
      break;


      default: {
      }
    }

        return super.encode();

  }

    /**
   * Resets to the base state.
   */
  @Override
  public void reset() {

    super.reset();

        errorCondition = "";
        errorDescription = "";
        deliveryFailed = false;
        undeliverableHere = false;
        messageAnnotations = "";
        state = 0;
        inEventHandler = false;

  }


    // methods to set fields
//----------------------------------------------------------------------

    /**
     *
     * Set reject error condition.
     */
  public void setErrorCondition(String value) {

    checkModifiable("RejectErrorCondition");

    errorCondition = value;

  }

    /**
     *
     * Set reject error description.
     */
  public void setErrorDescription(String value) {

    checkModifiable("RejectErrorDescription");

    errorDescription = value;

  }

    /**
     *
     * Set modified delivery failure.
     */
  public void setDeliveryFailed(boolean value) {

    checkModifiable("ModifiedDeliveryFailed");

    deliveryFailed = value;

  }

    /**
     *
     * Set modified undeliverable here.
     */
  public void setUndeliverableHere(boolean value) {

    checkModifiable("ModifiedUndeliverableHere");

    undeliverableHere = value;

  }

    /**
     *
     * Set modified message annotations.
     */
  public void setMessageAnnotations(String value) {

    checkModifiable("ModifiedMessageAnnotations");

    messageAnnotations = value;

  }

    /**
     *
     * Set outcome state.
     */
  public void setState(int value) {

    state = value;

  }

    /**
     *  Get reject error condition.
     *  @return String
     */
  public String getErrorCondition() {

    if (getOutcomeState() != 1) {
      return "";
    }

    OptionRecord opaqueString = OptionRecord.fromRecord(getChild(0));
    if (opaqueString == null) {
      return "";
    }
    return opaqueString.encodeHeader();
  }

    /**
     *  Get reject error description.
     *  @return String
     */
  public String getErrorDescription() {

    if (getOutcomeState() != 1) {
      return "";
    }
    OptionRecord opaqueString = OptionRecord.fromRecord(getChild(0));
    if (opaqueString == null) {
      return "";
    }
    return opaqueString.encodeScalar();
  }

    /**
     *  Get modified delivery failure.
     *  @return boolean
     */
  public boolean isDeliveryFailed() {

    if (getOutcomeState() != 3) {
      return false;
    }


    return getChild(0).getBoolean();

  }

    /**
     *  Get modified undeliverable here.
     *  @return boolean
     */
  public boolean isUndeliverableHere() {

    if (getOutcomeState() != 3) {
      return false;
    }

    return getChild(1).getBoolean();
  }

    /**
     *  Get modified message annotations.
     *  @param isCompress boolean
     *  @return String
     */
  public String getMessageAnnotations(
    boolean isCompress) {

    if (getOutcomeState() != 3) {
      return "";
    }

    return getChild(2).toJson(isCompress);
  }

  /**
   * Sets the flag indicating whether this object is in the MessageIn event handler.
   *
   * @param isInMessageInEventHandler the flag value.
   */
  public void setInEventHandler(boolean isInMessageInEventHandler) {

    inEventHandler = isInMessageInEventHandler;
  }


    // private methods
//---------------------------------------------------------------------

    /**
     *
     * Checks to make sure object properties can be changed.
     * @param fieldName String The name of the field to correlate with any errors thrown.
     */
  private void checkModifiable(String fieldName) {

    if (!inEventHandler) {
      throw new ProviderException(606, fieldName + " cannot be set outside of the MessageIn event handler.");
    }

  }

}
