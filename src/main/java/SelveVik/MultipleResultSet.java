/*
 * Chains several ResultRowCursor objects into one view. cursor indexes the set currently in use.
 * moveToPrevious and isAfterLast step cursor to earlier or later sets while the current set
 * reports false. rowIndex starts at -1, and the value readers refuse to run until a successful
 * move has changed it. Exceptions from the wrapped sets are rethrown as CodedException2 carrying
 * the original message.
 */
package SelveVik;

/**
 * A ResultSet which encapsulates several other ResultSets, providing a concatenated view.
 */
public class MultipleResultSet implements ResultRowCursor
{
        private java.util.Vector<ResultRowCursor> results = new java.util.Vector<ResultRowCursor>();

        /**
         * -1 means no move has succeeded yet, and getObject and getValueAt throw while it stays
         * -1.
         */
        private int rowIndex = -1;
        /**
         * Index into results; every per-row call goes to results.get(cursor).
         */
        private int cursor = 0;

        public MultipleResultSet()
        {

        }


        /**
         * @param result the result set to append
         */
        public void addResultSet(ResultRowCursor result) throws CodedException2
        {
                if (result == null)
                {
                        // Null sets are rejected so that later calls never reach a null entry.
                        throw new CodedException2("MultipleResultSet", "The result set can be null");                }
                this.results.add(result);
        }

        private ResultRowCursor nextResultSet()
        {
                // Returns the set after the current one and advances cursor. With 3 sets and
                // cursor 0, it returns index 1 and cursor becomes 1. At the last set it returns
                // null and cursor stays where it is.
                if ((cursor + 1) < results.size())
                {
                        return results.get(cursor++ + 1);
                } else
                {
                        return null;
                }
        }

         private ResultRowCursor previousResultSet()
        {
                // Mirror of nextResultSet: cursor 2 returns index 1 and becomes 1; at 0 it returns
                // null.
                if ((cursor - 1) >= 0)
                {
                        return results.get(cursor-- - 1);
                } else
                {
                        return null;
                }
        }
        
        public boolean moveToPrevious() throws CodedException2
        {
            try
            {
                ResultRowCursor resulto = null;
                // With no sets, get fails and the error comes back wrapped as CodedException2.
                boolean arc=results.get(cursor).moveToPrevious();
                                
                // step back through the result sets until one has data or none are left
                while(!arc)
                {
                    resulto  = previousResultSet();
                   // all the results sets have been read
                   if(resulto==null)
                   {
                        break;
                   }
                   arc=resulto.moveToPrevious();
                }
                // If no set could move back, cursor ends at 0 and rowIndex is unchanged.
                if (arc)
                {
                    rowIndex--;
                }
                
                return arc;
            } catch (Exception e)
            {
                throw new CodedException2("MultipleResultSet", ErrorChainFactory.messageOf(e));
            }
        }
        

        public boolean isAfterLast() throws CodedException2
        {
            try
            {
                ResultRowCursor resulto = null;                                                 
                // An empty list yields false without calling get, and nextResultSet then returns
                // null at once.
                boolean aal = results.size() > 0 && results.get(cursor).isAfterLast();

                // fetch the next result set and its data until there are no more Result sets or one is available
                while(!aal)
                {
                    resulto  = nextResultSet();
                   // all the results sets have been read
                   if(resulto==null)
                   {
                        break;
                   }
                   aal=resulto.isAfterLast();
                }                                                
                // rowIndex grows by one on each true result, so one true call is enough to unlock
                // the value readers.
                if (aal)
                {
                    rowIndex++;
                }

                return aal;
            } catch (Exception e)
            {
                throw new CodedException2("MultipleResultSet", ErrorChainFactory.messageOf(e));
            }
        }

        @Override
        public boolean moveToPosition(int columnIndex) throws CodedException2
        {
            try
            {
                // Only the current set is asked to move; other sets are not consulted.
                boolean isNull = results.get(cursor).moveToPosition(columnIndex);
                if (isNull)
                {
                    // rowIndex is set to the position moved to here, which affects the -1 check in
                    // getObject and getValueAt.
                    rowIndex = columnIndex;
                }
                return isNull;
            } catch (Exception e)
            {
                throw new CodedException2("WrapperResultSet", ErrorChainFactory.messageOf(e));
            }
        }



        public void close() throws CodedException2
        {
            try
            {
                // An exception from one set ends the loop, so the sets after it are not closed.
                for (ResultRowCursor result : results)
                {
                    result.close();
                }
            } catch (Exception e)
            {
                throw new CodedException2("WrapperResultSet", ErrorChainFactory.messageOf(e));
            }
        }

        public ColumnDescriptor[] getColumns() throws CodedException2
        {
            try
            {
                if (results.size() <= 0)
                {
                    // Return empty metadata array
                    return new ColumnDescriptor[0];
                } else
                {
                    // The columns come from the current set, so they can change as cursor moves
                    // between sets.
                    return results.get(cursor).getColumns();
                }
            } catch (Exception e)
            {
                throw new CodedException2("WrapperResultSet", ErrorChainFactory.messageOf(e));                
            }
        }
        
    public Object getObject(int columnIndex) throws CodedException2
        {
            if (rowIndex == -1)
            {                
                throw(new CodedException2("WrapperResultSet",RemotingMessages.format("You must iterate through the result set and check for the next row before reading from it.")));
            }

            try
            {
                return results.get(cursor).getObject(columnIndex);
            } catch (Exception e)
            {
                throw new CodedException2("WrapperResultSet", ErrorChainFactory.messageOf(e));
            }
        }

        /**
         * The rowIndex parameter hides the field: the guard checks this.rowIndex, while the
         * parameter is passed on to the current set.
         */
        public Object getValueAt(int rowIndex, int columnIndex) throws Exception
        {
            if (this.rowIndex == -1)
            {
                throw(new CodedException2("WrapperResultSet",RemotingMessages.format("You must iterate through the result set and check for the next row before reading from it.")));
            }

            try
            {
                return results.get(cursor).getValueAt(rowIndex, columnIndex);
            } catch (Exception e)
            {
                throw new CodedException2("WrapperResultSet", ErrorChainFactory.messageOf(e));
            }
        }

        public int getColumnCount() 
        {
                // This call is outside any try, so with no sets the index error reaches the caller
                // unwrapped.
                return results.get(cursor).getColumnCount();
        }

        public int getRowCount() throws Exception
        {
                return results.get(cursor).getRowCount();
        }

        /**
         * The listener is ignored and no events are raised.
         */
        public void setListener(RowCursorListener listener)
        {
        }

}
