package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class CacheElement  implements Visitable {

	//This class handles the parsing and execution of the <cache></cache> tags and the attributes
	//held in them.
	static final PrefixedNames CACHE_NAMES = new PrefixedNames( "cache", "rsb:cache", "api:cache", "arc:cache" );
	private String cacheName = null;
	private CachingOutputStream cacheWriter = null;
	private String priority = "default";
	long duration = -1;
	private FormatParser fileExpr = null;
	private FormatParser dependencyExpr = null;
	private FormatParser recurseDependencyExpr = null;
	private FormatParser keyExpr = null;
	private FormatParser updateExpr = null;
	private String cacheFilePath = null;
	private String tableName = null;
	private String cacheKey = null;
	public boolean cacheEnabled = true;
	private XmlElement elementInfo;
	private boolean cached = false;
	private int format = 0;
	private String sourcePath = null;

	public CacheElement(XmlElement inEl) throws ContextualException {

		//read the attributes
		elementInfo = inEl;
	   	cacheName = CACHE_NAMES.resolveForRequest( elementInfo );
	   	sourcePath = elementInfo.source.path;

		//The parent of the cache element must be a script, otherwise an error is thrown
		SqlClauseParserFactory.createParser( elementInfo.getParent() );
		if(!OperationRef.SCRIPT_NAMES.matches(elementInfo.getParent().getLocalName()))
			throw new ContextualException(cacheName, "Only results of a script can be cached, " + cacheName + " cannot be a child of " + elementInfo.getParent().getName() + ".", elementInfo);

		int count = 0;
		XmlAttribute att;
		for (Enumeration e = elementInfo.attributes.elements(); e.hasMoreElements(); ) {

			att = (XmlAttribute)e.nextElement();
			String name = att.getName();
			String value = att.getValue();

			//Get the duration attribute
			if(name.equals("duration")) {

				try {
					// Minutes. A value of -1 means unset, and the file-cache check below relies on
					// that.
					duration = Integer.parseInt(value);
				}
				catch(Exception ex) {
					throw new ContextualException(cacheName, "Duration is specifed as number of minutes a feed may be cached before it is refreshed, '" + value + "' does not represent minutes.", elementInfo);
				}
			}

			//Get the file attribute
			else if (name.equals("file")) {
				fileExpr = new FormatParser(value, elementInfo);
			}

			//get the key attribute
			else if ( name.equals("key") ) {

				keyExpr = new FormatParser(value, elementInfo);
			}

			//get the update attribute
			else if ( name.equals("update") ) {

				updateExpr = new FormatParser(value, elementInfo);
			}

			//Get the cache priority
			else if ( name.equals("priority") ) {

				//make sure the cache priority is set to one of the allowed values
				value = value.toLowerCase();
				if (!(value.equals("low") || value.equals("belownormal") || value.equals("normal") ||
					  value.equals("abovenormal") || value.equals("high") || value.equals("notremoveable"))) {
					throw new ContextualException(cacheName, "Cache priority must be one of the following: Low, BelowNormal, Normal, AboveNormal, High, NotRemovable." , elementInfo);
				}

				priority = value;
				// Any priority attribute, valid or not, ends in an error. Validation only decides
				// which message is given.
				throw new ContextualException(cacheName, "The Java version of the Feedmill engine does not support cache priority.", elementInfo );
			}

			//Get the cache dependency
			else if ( name.equals("dependency") ) {

				dependencyExpr = new FormatParser(value, elementInfo);
			}
			else if( name.startsWith("recursedep") ) {

				recurseDependencyExpr = new FormatParser(value, elementInfo);

			}

			//Get the xml format - only rss supported now
			else if ( name.equals("format") ) {

				value = value.toLowerCase();
				if (!value.equals("rss")) {
					throw new ContextualException(cacheName, "Format must be one of the following: Rss.", elementInfo );
				}
				format = 0;
			}

			else if( name.equals("table")) {
				tableName = value;
			}

			else {
				//Return error because the attribute is not recognized
				throw new ContextualException(cacheName, "Unknown attribute " + name + "." , elementInfo);
			}

			count++;
		}

		// A file cache must expire somehow, so it needs a duration or a dependency.
		if(duration == -1 && dependencyExpr == null && fileExpr != null) {
			throw new ContextualException(this.getCacheName(), "The 'duration' (in minutes) or dependency must be specified to use the file cache.", elementInfo);
		}

		if(fileExpr == null && keyExpr == null) {
			throw new ContextualException(this.getCacheName(), "Either a file or a key must be specified to cache contents.", elementInfo);
		}
	}

	//Writes the given rows to the cache file, unless the content was served from the cache.
	public void writeCache(Context ec, Vector data) {

		// Nothing is written if the content was replayed from the cache or if no target was
		// resolved.
		if(cached == true || (cacheFilePath == null && cacheKey == null))
			return;

		//cache the data
		try {
			if(cacheFilePath != null)
				FeedCache.writeFeedCache(ec, data, cacheFilePath);
		}
		catch(Exception ex) {
		}
	}

	//Serves keyed cache content, or redirects the output into a new keyed cache
	private void applyKeyedCache(Context ec) throws CodedException2 {

		Object cacheData = null;
		// This is always null here, so only the branch that sets up a new keyed cache can run.
		if (cacheData != null) {

			//Send the cached content to the writer, if caching is enabled
			if(cacheEnabled) {
				try {
					Vector rowData = (Vector)cacheData;

					if(rowData.size() > 0) {

						//the first record goes to the current meta data
						Attribute firstAtt = (Attribute) (rowData.elementAt(0));
						ec.currentMeta().copyFrom(firstAtt, false);

						//Send the rest of the data as output
						for (int i = 1; i < rowData.size(); i++) {

							//write the *
							ec.currentOutput().setName("*");

							//Write the data
							ec.currentOutput().copyFrom((Attribute) (rowData.elementAt(i)), false);

							//write the current row as output
							ec.invokeCurrent(ec.currentOutput());
						}

						cached = true;
					}
				}
				catch(Exception cux) {
				}
			}

			//write the raw cached bytes to the output stream
			else {
				try {
					byte[] data = (byte[])cacheData;
					ec.getOutputStream().write(data);
					cached = true;
				}
				catch(Exception cux) {
				}
			}
		}

		//Replace the write out with a new cache
		else {
			// The output is redirected only when caching is off, which happens for .rst or .aspx
			// sources with an output stream.
			if(!cacheEnabled) {
				try {

					String dependency = null;
					if(dependencyExpr != null)
						dependency = dependencyExpr.evaluate(ec);

					boolean recurse = recurseDependencyExpr != null && StringUtil.parseBoolean(recurseDependencyExpr.evaluate(ec), false);

					// The duration is narrowed to int minutes.
					ServiceFileStream cache = new ServiceFileStream(cacheKey, (int)duration, priority, dependency, recurse);
					CachingOutputStream writer = new CachingOutputStream(ec.getOutputStream(), cache, ec);
					cacheWriter = writer;
					ec.setOutput(writer);
				}
				catch (Exception ex) {
					ec.writer.logException("Could not open the cache file " + cacheFilePath + ".", ex);
				}
			}
		}
	}

	//execute the cache element
	@Override
	public void accept(Context ec) throws CodedException2 {

		//disable caching for .rst and .aspx sources
		if(sourcePath != null && (sourcePath.endsWith(".rst") || sourcePath.endsWith(".aspx")) && ec.getOutputStream() != null)
			cacheEnabled = false;

		if ( this.keyExpr != null ) {
			// The server URL prefix keeps keys separate across servers. A key takes precedence
			// over a file.
			cacheKey = NameUtil.getServerUrl() + "_" + keyExpr.evaluate( ec );

			this.applyKeyedCache(ec);

			return;
		}
		//There is a file expression in the cache element, so, get the cache file name
		//and check if the cache file is still valid. If it is, serve the cached data,
		//otherwise prepare to write the new data.
		String cacheFile = fileExpr.evaluate(ec);
		cacheFilePath = NameUtil.resolvePath(ec, cacheFile);

		//Open and look at the cache file.
		ResourceStore fileService = (ResourceStore)ec.createService("file.service");
		// A one-element array lets isCacheValid hand back the cache timestamp.
		long[] lastModified = new long[1];
		if(isCacheValid(ec, lastModified, fileService)) {

			//The cache file is valid, check whether the cached content should be served
			if (this.checkScript(ec, cacheFile, lastModified[0]) == true) {

				//If caching is enabled, get the data from the cache and send to the writer
				if(cacheEnabled)
					this.replayCache(ec, fileService);

				//If not, write the file directly to the output stream
				else
					this.copyCacheToOutput(ec, fileService);
			}
			else
				cached = true;
		}
		else {
			//The cache file is missing or expired. If caching is disabled,
			//write the output through a new file cache
			if(!cacheEnabled) {
				try {
					ServiceFileStream cache = new ServiceFileStream(cacheFilePath, ec);
					CachingOutputStream writer = new CachingOutputStream(ec.getOutputStream(), cache, ec);
					cacheWriter = writer;
					ec.setOutput(writer);
				}
				catch (Exception ex) {
					ec.writer.logException("Could not open the cache file " + cacheFilePath + ".", ex);
				}
			}
		}
	}

	//Returns true if the cache file exists and is still valid, false otherwise
	private boolean isCacheValid(Context ec, long[] lastModified, ResourceStore fileService) throws CodedException2 {

		// An update expression that evaluates to true forces a refresh whatever the file age.
		if(updateExpr != null && updateExpr.evaluate( ec ).equalsIgnoreCase( "true" ) )
			return false;

		try {
	        //Get the cache file and check the last modified time.
	        lastModified[0] = fileService.getLength(cacheFilePath);
		}
		catch (Exception ex) {
          //If the cache file was not found, then we return false
          return false;
		}

		//If the source file has changed, then return false
		if ( new File(sourcePath).lastModified() >= lastModified[0])
			return false;

		else if(dependencyExpr != null) {
			//Check to see if the files listed in the dependency expression have changed
	        String dependency = dependencyExpr.evaluate(ec);

            if(StringUtil.isEmpty(dependency))
				throw new CodedException2(getCacheName(), "The dependency list should not be empty.");

			boolean recurse = false;
			if(recurseDependencyExpr != null && StringUtil.parseBoolean(recurseDependencyExpr.evaluate(ec), false))
				recurse = true;

			return !dependenciesChanged(lastModified[0], dependency, recurse, fileService);
		}
		else {
	        //The dependency has not been set, go by the duration of the cache
	        if (lastModified[0] > System.currentTimeMillis())
	          return false;
	        else if(System.currentTimeMillis() - lastModified[0] >= (duration * 60 * 1000))
	          return false;
		}
      return true;
	}

	//Returns true if any of the dependencies has changed after the given time
	private boolean dependenciesChanged(long lastModified, String dependency, boolean recurse, ResourceStore fileService) throws CodedException2 {

        Vector dependencyList = NameUtil.splitTokens(dependency, ",");
        for(int i = 0; i < dependencyList.size(); i++) {
			String curDependency = (String)dependencyList.elementAt(i);
			try {
				if(fileService instanceof ResourceProvider) {

					if( dependencyChanged(lastModified, curDependency, recurse, (ResourceProvider) fileService) )
						return true;
				}
				else if(!recurse) {
					//Check the last modified time for the current dependency with the one in the cache file
		        	long lm = fileService.getLength(curDependency);
		        	if(lm > lastModified)
		        		return true;
		        }
		        else
		        	throw new CodedException2(getCacheName(), "File service does not support Recurse Dependency mode. " + fileService.toString());
			}
			catch(Exception ex) {
				// Every failure, including the unsupported-recurse case, is rewrapped with the
				// dependency named.
				throw new CodedException2(getCacheName(), "Could not check the last modified time for the dependency: " + curDependency + ". The error was " + CryptoException.messageOf(ex));
			}
		}
		return false;
	}

	private boolean dependencyChanged(long lastModified, String curDependency,boolean recurse, ResourceProvider fileService) throws IOException, CodedException2 {

		if( fileService.getLength(curDependency) > lastModified )
			return true;

		// Files in a directory are always checked. Subdirectories are descended only in recurse
		// mode.
		if(StringUtil.sameText(fileService.readEntry(curDependency,""), "dir")) {
			FileListEntry files[] = fileService.listEntries(curDependency,"*","");
			for (int j = 0; files!= null && j < files.length; j++) {
				String curFile = files[j].path;

				if( StringUtil.sameText(fileService.readEntry(curFile, ""), "dir") ) {
					if( recurse && dependencyChanged(lastModified, curFile, recurse, fileService))
						return true;
				} else {
					if( fileService.getLength( curFile ) > lastModified )
						return true;
				}
			}
		}

		return false;
	}

	//Write the contents of the cache file to the output stream without caching it again.
	private void copyCacheToOutput(Context ec, ResourceStore fileService) {

		//Read from the cache file and write the contents to the output stream
		InputStream in = null;
		try {
			// This is a 200 KB copy buffer.
			byte buffer[] = new byte[200*1024];
			int readCount;

			in = fileService.openInput(cacheFilePath, "r", false);
			while ((readCount = in.read (buffer)) != -1) {

				ec.getOutputStream().write(buffer, 0, readCount);
			}
			cached = true;
		}
		catch(Exception ex) {
		}
		finally {

			if(in != null) {
				try {
					in.close();
				}
				catch(Exception ex) {
				}
			}
		}
	}

	//Reads the cache file and passes its contents to the body parser of the execution context.
	private void replayCache(Context ec, ResourceStore fileService) {

		InputStream in = null;
		FeedHandler parser = new FeedHandler(ec);

		try {

			byte buffer[] = new byte[200*1024];
			int readCount;

			in = fileService.openInput(cacheFilePath, "r", false);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			while ((readCount = in.read (buffer)) != -1) {

				// The whole file is collected first, so multi-byte characters are decoded intact.
				content.write(buffer, 0, readCount);
			}
			byte[] allBytes = content.toByteArray();
			parser.parseString( ByteStringUtils.bytesToStringRange(allBytes, 0, allBytes.length) );
			cached = true;
		}
		catch(Exception ex ) {
		}
		finally {

			if(in != null) {
				
				try {
					in.close();
				}
				catch(Exception ex) {
				}
			}
		}
	}

	//Loads the cached script when a thread context exists; always returns true
	private boolean checkScript(Context ec, String cacheFile, long lastModified) throws CodedException2 {

		boolean needsCaching = true;
		if (ThreadContext.current() != null) {
			NameUtil.loadScript(ec, cacheFile, null);
		}
		return needsCaching;
	}


	public boolean isCached() {

		return cached;
	}

	//Closes the cache writer when execution finished without error
	public void complete(Context ec, Exception err) {

		try {

			// The cache is committed only on success, so failed runs leave no partial cache
			// behind.
			if (cacheWriter != null && err == null) {
				//close the stream.
				cacheWriter.closeCache();
			}
		}
		catch (Exception ex) {
			ec.writer.logException("Could not write to the cache.", ex);
 		}
	}

	public String getCacheName() {

		return cacheName;
	}

	public void setSourcePath(String sourcePath) {

		this.sourcePath = sourcePath;
	}


}
