package SelveVik;

import java.util.List;

/**
 * Receives the rows of a join side: converts and filters each one, and dispatches the matches.
 */
public interface ReportHandler {
	void setHandler(SqlExpression handler);

	boolean isOpen();

	boolean isClosed();

	ElementList process(ElementList savePoint) throws Exception;

	boolean handleCommand(ElementList savePoint, ElementList current, List<ElementList> rows) throws Exception;

	boolean setBlocking(boolean blocking);

	void dispatch(ElementList savePoint, List<ElementList> rows) throws Exception;
}
