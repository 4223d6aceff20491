/*
 * Default dispatcher built around a DeletedRowFilter handed to its base.
 */
package SelveVik;

class ChangeRecord extends DefaultDispatcher
  {
    public ChangeRecord()
      {
        super(new DeletedRowFilter());
      }
  }
