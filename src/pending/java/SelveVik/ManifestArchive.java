package SelveVik;

import java.io.IOException;

/**
 * Zip archive whose manifest entry text can be replaced when the archive is written.
 */
public class ManifestArchive extends ZipArchive2
{
    private byte[] magicBytes ;
    private String manifestText = "" ;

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
        if( target instanceof SqlSource )
            listener = ( SqlSource )target ;
    }

    public String getCanonicalPaths()
    {
        return this.manifestText ;
    }

    /**
     * Refused while state is 2 (busy) so the manifest cannot change in the middle of an operation.
     */
    public void parseFlags( String manifestText ) throws ProviderException
    {
        if( state == 2 )
            raiseError( 125, "Component is busy." ) ;
        manifestText = prepareString( manifestText ) ;
        this.manifestText = manifestText ;
    }

    @Override
    protected void addEntry()
    {
        entries.add( new SqlAnywhereWrapper() ) ;
    }

    @Override
    public void initialize() throws ProviderException
    {
        super.initialize() ;
        this.manifestText = "" ;
        // Loads the existing manifest text; the name match ignores case and accepts a leading
        // slash.
        for( int entryIndex = 0 ; entryIndex < entries.size() ; entryIndex++ )
        {
            String fileName = ( ( SqlAnywhereWrapper )entries.elementAt( entryIndex ) ).getFileName().toUpperCase() ;
            if( ( fileName.equals( "META-INF/MANIFEST.MF" ) )
                || ( fileName.equals( "/META-INF/MANIFEST.MF" ) ) )
            {
                String manifestText = ( ( SqlAnywhereWrapper )entries.elementAt( entryIndex ) ).getText() ;
                this.manifestText = manifestText ;
                break ;
            }
        }
    }

    @Override
    protected void isSimulable( int entryIndex ) throws ProviderException
    {
        String fileName = ( ( SqlAnywhereWrapper )entries.elementAt( entryIndex ) ).getFileName().toUpperCase() ;
        // The manifest is rewritten only when replacement text is set and not bypassed; every
        // other entry is copied as usual.
        if( ( ( fileName.equals( "META-INF/MANIFEST.MF" ) )
            || ( fileName.equals( "/META-INF/MANIFEST.MF" ) ) )
            && !this.manifestText.equals( "" )
            && !bypassManifest )
            try
            {
                writeTextEntry(
                    ( ( SqlAnywhereWrapper )entries.elementAt( entryIndex ) ).getText(),
                    this.manifestText, archiveReader.getEntryData( entryIndex ),
                    archiveReader.getEntry( entryIndex ).getTimestamp(), entryIndex,
                    ( ( SqlAnywhereWrapper )entries.elementAt( entryIndex ) ).getAttributes()
                ) ;
            }
            catch( IOException ex1 )
            {
                handleException( ex1 ) ;
            }
        else
            super.isSimulable( entryIndex ) ;
    }

    @Override
    public void reset() throws ProviderException
    {
        super.reset() ;
        // Reset clears the replacement manifest and restores the UTF-8 charset.
        parseFlags( "" ) ;
        setCharset(
            "UTF-8" ) ;
    }

}
