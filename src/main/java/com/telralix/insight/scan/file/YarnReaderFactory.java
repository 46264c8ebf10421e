/*
 * Picks the lockfile reader from the file's content. Text with the "# yarn lockfile v1" marker, or
 * text that Jackson's YAML mapper cannot read, goes to the line-based YarnLockFileReaderV1; any
 * other text is parsed into a tree for YarnLockFileReaderV2.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class YarnReaderFactory {

    private static final Logger log = LoggerFactory.getLogger( YarnReaderFactory.class );

    static NpmManifestFileReader getInstance( TFile file ) {
        final List<String> lines = FileUtils.readLines( file );
        final String content = StringUtils.join( lines, '\n' );

        JsonNode jsonNode = null;

        if ( !content.contains( "# yarn lockfile v1" ) ) {
            try {
                jsonNode = new ObjectMapper( new YAMLFactory() ).readTree( content );
            }
            catch ( final IOException e ) {
                // A parse failure is only logged, so jsonNode stays null and the V1 reader becomes
                // the fallback.
                log.debug( "Failed to process yarn.lock file as yaml.", e );
            }
        }

        if ( jsonNode == null ) {
            return new YarnLockFileReaderV1( lines );
        }

        return new YarnLockFileReaderV2( jsonNode );

    }
}
