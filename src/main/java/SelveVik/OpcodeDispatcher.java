/*
 * Routes each CommandPacket by its command type to a per-type ItemFactory and returns what that
 * factory creates. One CommandDispatchHandler instance serves many type codes and the fallback
 * slot 0x7e. The five handlers at 0x16 to 0x1a share one HandleRegistry.
 */
package SelveVik;

final class OpcodeDispatcher implements ItemFactory {
  private final SystemVariables context;
  private final HandleRegistry scratch;
  private RemotingLogger config;
  private ItemFactory[] handlers;

  public OpcodeDispatcher ( SystemVariables context, RemotingLogger config ) {
    super();

    this.scratch = new HandleRegistry();
    // 127 slots, indexes 0 to 0x7e; the last one is the fallback.
    this.handlers = new ItemFactory[ 0x7f ];

    this.context = context;
    this.config = config;

    // Must run after context and config are set, since every handler is built from them.
    registerHandlers();
  }

  private void registerHandlers () {
    CommandDispatchHandler dispatchHandler = new CommandDispatchHandler( this.context, this.config );

    this.handlers[ 0x0 ] = dispatchHandler;
    this.handlers[ 0x1 ] = new RowSourceFactory( this.context, this.config );
    this.handlers[ 0x2 ] = new UseDatabaseCommand( this.context, this.config );
    this.handlers[ 0x3 ] = new StatementExecutor( this.context, this.config );
    this.handlers[ 0x4 ] = new FieldListCommand( this.context, this.config );
    this.handlers[ 0x5 ] = dispatchHandler;
    this.handlers[ 0x6 ] = dispatchHandler;
    this.handlers[ 0x7 ] = dispatchHandler;
    this.handlers[ 0x8 ] = dispatchHandler;
    this.handlers[ 0x9 ] = dispatchHandler;
    this.handlers[ 0xa ] = dispatchHandler;
    this.handlers[ 0xb ] = dispatchHandler;
    this.handlers[ 0xc ] = dispatchHandler;
    this.handlers[ 0xd ] = dispatchHandler;
    this.handlers[ 0xe ] = dispatchHandler;
    this.handlers[ 0xf ] = dispatchHandler;
    this.handlers[ 0x10 ] = dispatchHandler;
    this.handlers[ 0x11 ] = dispatchHandler;
    this.handlers[ 0x12 ] = dispatchHandler;
    this.handlers[ 0x13 ] = dispatchHandler;
    this.handlers[ 0x14 ] = dispatchHandler;
    this.handlers[ 0x15 ] = dispatchHandler;
    this.handlers[ 0x1f ] = dispatchHandler;
    // These five receive the same scratch registry instance.
    this.handlers[ 0x16 ] = new AccessCheckingCommand( this.context, this.config, this.scratch );
    this.handlers[ 0x17 ] = new PreparedExecutor( this.context, this.config, this.scratch );
    this.handlers[ 0x18 ] = new PreparedParamAppender( this.context, this.config, this.scratch );
    this.handlers[ 0x19 ] = new ErrorReportingVisitor( this.context, this.config, this.scratch );
    this.handlers[ 0x1a ] = new StatementPreparer( this.context, this.config, this.scratch );
    this.handlers[ 0x1b ] = dispatchHandler;
    this.handlers[ 0x1c ] = dispatchHandler;
    this.handlers[ 0x7e ] = dispatchHandler;
  }

  @Override
  public Deadline create ( CommandPacket command ) throws Exception {
    ItemFactory handler = null;

    // Types of 127 or more, and types whose slot was never filled (such as 0x1d or 0x30), go to
    // slot 0x7e, the shared dispatch handler. Type 0x17 reaches the PreparedExecutor.
    if ( command.getCommandType() >= this.handlers.length )
      handler = this.handlers[ 0x7e ];
    else
      handler = this.handlers[ command.getCommandType() ];

    if ( null == handler )
      handler = this.handlers[ 0x7e ];

    return handler.create( command );
  }
}
