/*
 * Renders each feed attribute, and the header for the current metadata, through a result
 * formatter. The text is streamed straight out as UTF-8 bytes, buffered only until the flush that
 * follows each render.
 */
package SelveVik;

public class ResponseBuffer implements FeedSink
{
	private ResultFormatter engine = null;

	private StringBuffer buffer = new StringBuffer();

	public ResponseBuffer(ResultFormatter renderer)
	{
		engine = renderer;
	}

	@Override
	public void visit(Context context, Attribute attribute) throws CodedException2
	{
		RssItemWrapper cmd = new RssItemWrapper(attribute);
		cmd.setReturnAll(false);
		String ret = engine.render(cmd);
		// Null or empty output is skipped, so no empty write or flush happens.
		if ((ret != null) && !ret.equals(""))
		{
			buffer.append(ret);
			flushBuffer(context);
		}
	}

	private void flushBuffer(Context context) throws CodedException2
	{
		try
		{
			byte buf[] = Base64Codec.stringToUtf8Bytes(buffer.toString());
			if (context.stream != null)
			{
				context.stream.write(buf);
				context.stream.flush();
			}
			// The buffer is emptied after every flush, even when the context has no stream, in
			// which case the rendered text is discarded.
			buffer = new StringBuffer();
		} catch (Exception e)
		{
			throw new CodedException2("rsb:repsonse",
					"Unable to write to the response."
							+ "The write failed because of the following error."
							+ ExceptionUtils.messageOf(e));
		}
	}

	@Override
	public void visitNode(Context context) throws CodedException2
	{
		String ret = engine.header(new RssItemWrapper(context.currentMeta()), null);
		if ((ret != null) && !ret.equals(""))
		{
			buffer.append(ret);
			flushBuffer(context);
		}
	}
}
