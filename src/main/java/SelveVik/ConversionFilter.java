/*
 * Joins a pair of rows through its Converter and keeps the joined row only when the optional
 * SqlExpression handler evaluates it to TRUE. handleCommand runs the join and the filter, stores
 * the outcome in matched and appends passing rows to the caller's list. process pulls the next row
 * straight from the converter.
 */
package SelveVik;

import java.util.List;

class ConversionFilter implements ReportHandler
{
	private Converter converter; //The converter

	private SqlExpression handler; //Expression that decides whether a converted row passes
	private boolean matched; //Whether the last converted row passed the filter

 public ConversionFilter(Converter converter)
 {
  this.converter = converter;
 }

 protected ElementList joinRows(ElementList savePoint, ElementList current) throws Exception
 {
  return converter.convert(savePoint, current);
 }

 protected JoinType getJoinType()
 {
  return converter.getParameters();
 }

 protected boolean isMatched()
 {
  return matched;
 }

 protected ElementList filter(ElementList savePoint, ElementList current, ElementList row) throws Exception
 {
  // The row passes when no handler is set or the handler yields TriState.TRUE; any other result
  // rejects it.
  return ((handler != null) && !handler.evaluate(row).equals(TriState.TRUE)) == false ? row : null;
 }

 @Override
 public void setHandler(SqlExpression handler)
 {
  this.handler = handler;
 }

 @Override
 public boolean isOpen()
 {
  return true;
 }

 @Override
 public boolean isClosed()
 {
  return true;
 }

 @Override
 public ElementList process(ElementList savePoint) throws Exception
 {
  return converter.nextField();
 }

 @Override
 public boolean handleCommand(ElementList savePoint, ElementList current, List<ElementList> rows) throws Exception
 {
  ElementList row = filter(savePoint, current, joinRows(savePoint, current));
  // Kept so isMatched can report the outcome after the call.
  matched = row != null;

  if (matched)
   rows.add(row);

  return matched;
 }

 @Override
 public boolean setBlocking(boolean savePoint)
 {
  return false;
 }

 @Override
 public void dispatch(ElementList savePoint, List<ElementList> rows) throws Exception
 {
 }
}
