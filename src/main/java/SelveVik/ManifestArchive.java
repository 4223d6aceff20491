/*
 * Extends the zip archiver so a JAR's manifest entry is handled by name. initialize records the
 * manifest entry it finds, parseFlags lets a caller replace that text while state is not 2, and
 * isSimulable passes the text to writeEntry for the manifest entry only. reset clears the text and
 * restores UTF-8.
 */
package SelveVik;

import java.io.IOException;

/**
 * Zip (JAR) archive that keeps the name of its manifest entry: initialize finds it, and extraction
 * reports the manifest's data under that name unless bypassManifest is set.
 */
public class ManifestArchive extends ZipArchiver
{
    private byte[] magicBytes ;
    /**
     * Empty means no manifest is known, so isSimulable extracts the manifest like any other entry.
     */
    private String manifestText = "" ;
    private boolean bypassManifest = false ;

    private void initMagicBytes()
    {
        magicBytes = new byte[4] ;
        magicBytes[0] = ( byte )0xFE ;
        magicBytes[1] = ( byte )0xCA ;
        magicBytes[2] = ( byte )0x00 ;
        magicBytes[3] = ( byte )0x00 ;
    }

    public ManifestArchive( Object target, Object continuator )
    {
        super( target, continuator ) ;
        initMagicBytes() ;
        setCharset(
            "UTF-8" ) ;
        // A target that is an SqlSource also becomes the listener.
        if( target instanceof SqlSource )
            listener = ( SqlSource )target ;
    }

    public String getCanonicalPaths()
    {
        return this.manifestText ;
    }

    public void parseFlags( String manifestText ) throws ProviderException
    {
        // Changing the text while state is 2 raises error 125.
        if( state == 2 )
            raiseError( 125, "Component is busy." ) ;
        manifestText = toArchiveSeparators( manifestText ) ;
        this.manifestText = manifestText ;
    }

    public void setBypassManifest( boolean value )
    {
        this.bypassManifest = value ;
    }

    @Override
    protected void addEntry()
    {
        // Entries are created as ManifestArchiveEntry, so the casts in initialize and isSimulable
        // hold.
        entries.add( new ManifestArchiveEntry() ) ;
    }

    @Override
    public void initialize() throws ProviderException
    {
        super.initialize() ;
        // The text is cleared before the scan, so an archive without a manifest leaves it empty.
        // Only the comparison is upper-cased; the stored value keeps the entry's own case, and
        // only the first match is kept.
        this.manifestText = "" ;
        // Finds the existing manifest entry; the name match ignores case and accepts a leading
        // slash.
        for( int entryIndex = 0 ; entryIndex < entries.size() ; entryIndex++ )
        {
            String fileName = ( ( ManifestArchiveEntry )entries.elementAt( entryIndex ) ).getFileName().toUpperCase() ;
            if( ( fileName.equals( "META-INF/MANIFEST.MF" ) )
                || ( fileName.equals( "/META-INF/MANIFEST.MF" ) ) )
            {
                String manifestText = ( ( ManifestArchiveEntry )entries.elementAt( entryIndex ) ).getFileName() ;
                this.manifestText = manifestText ;
                break ;
            }
        }
    }

    @Override
    protected void isSimulable( int entryIndex ) throws ProviderException
    {
        String fileName = ( ( ManifestArchiveEntry )entries.elementAt( entryIndex ) ).getFileName().toUpperCase() ;
        // The manifest is written under the set manifest name unless that is empty or bypassed;
        // every other entry is extracted as usual.
        if( ( ( fileName.equals( "META-INF/MANIFEST.MF" ) )
            || ( fileName.equals( "/META-INF/MANIFEST.MF" ) ) )
            && !this.manifestText.equals( "" )
            && !bypassManifest )
            try
            {
                writeEntry(
                    ( ( ManifestArchiveEntry )entries.elementAt( entryIndex ) ).getFileName(),
                    this.manifestText, archiveReader.getInputStream( entryIndex ),
                    archiveReader.getEntry( entryIndex ).getLastModified(), entryIndex,
                    ( ( ManifestArchiveEntry )entries.elementAt( entryIndex ) ).getTarget()
                ) ;
            }
            catch( IOException ex1 )
            {
                // IO failures while reading the entry go to handleException instead of
                // propagating.
                handleException( ex1 ) ;
            }
        else
            super.isSimulable( entryIndex ) ;
    }

    @Override
    public void reset() throws ProviderException
    {
        super.reset() ;
        // reset goes through parseFlags, so it is subject to the same state-2 check.
        parseFlags( "" ) ;
        setCharset(
            "UTF-8" ) ;
    }

}
