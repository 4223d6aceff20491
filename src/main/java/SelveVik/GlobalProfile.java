/*
 * Finds the XML global profile file and reads its top-level elements into a table keyed by
 * lowercase element name. The constructor fixes the path, and loadProfile reads the file again on
 * every call, including each getProfileValue lookup. Read or parse failures are swallowed, so
 * callers get whatever entries were read before the failure.
 */
package SelveVik;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

/**
 * Reads the global profile settings stored in WEB-INF/RSSBus.xml.
 */
public class GlobalProfile {
    private String configPath = null;  

    /**
     * A session context on the current thread takes precedence, and webAppRoot is then ignored;
     * without either, the path is relative to the working directory.
     */
    public GlobalProfile(String webAppRoot) {
        SessionContext rsCtx = ThreadContext.current();
        if (rsCtx != null) {
            configPath = rsCtx.getSetting("~/WEB-INF/RSSBus.xml");
        } else {
            if (webAppRoot != null) {
                configPath = RsbUtils.resolveRelative(webAppRoot, "WEB-INF/RSSBus.xml");
            } else {
                configPath = "WEB-INF/RSSBus.xml";
            }
        }
    }

    public Hashtable loadProfile() {
        Hashtable profile = null;
        FileInputStream in = null;
        try {
            if (profile == null) {
                profile = new Hashtable();
                // An empty path or a missing file yields an empty table rather than an error.
                if (!StringUtil.isEmpty(configPath) && StringUtil.fileExists(new File(configPath))) {
                    InfoParser entries = new InfoParser(this, this);
                    entries.setBuildDom(true);
                    in = new FileInputStream(configPath);
                    
                    ByteAccumulator baos = new ByteAccumulator();
                    byte[] data = new byte[4096];
                    int read = 0;
                    while ((read = in.read(data)) > 0) baos.write(data, 0, read);
                    entries.parse(Base64Codec.bytesToTrimmedString(baos.toByteArray()));
                    
                    entries.setXPath("/RSSBusGlobalProfile/");
                    // Element indices start at 1; each pass selects one child, takes its name and
                    // text, then returns to the root so childCount still refers to the root. A
                    // later duplicate name overwrites an earlier one, and a null text makes
                    // Hashtable.put throw, which ends the loop with the entries read so far.
                    for (int index = 1; index <= entries.currentElement.childCount(); index++) {
                        entries.setXPath("/RSSBusGlobalProfile/["+index+"]");
                        String key = entries.getElementName(), val = entries.getElementText();
                        profile.put(key.toLowerCase(), val);
                        entries.setXPath("/RSSBusGlobalProfile/");
                    }
                }
            }
        } catch (Throwable e) {
            // a broken profile file yields the entries read so far
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignore) {}
        }
        return profile;
    }

    public String getProfileValue(String key) {
        // The key is lowercased to match how loadProfile stores entries; a null key throws before
        // the file is read.
        return (String)loadProfile().get(key.toLowerCase());
    }
}
