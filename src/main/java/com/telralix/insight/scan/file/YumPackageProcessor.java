/*
 * Reads a yum package listing, removes the lines that the owning FileVisitor's include filter
 * rejects, parses the remaining lines into YumPackage objects and returns them as newline-joined
 * text. The logger is the visitor's own, so messages appear under the visitor's logger name.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.YumPackage;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class YumPackageProcessor
{
    private final FileVisitor fileVisitor;

    private final Logger log;

    public YumPackageProcessor( final FileVisitor fileVisitor )
    {
        this.fileVisitor = fileVisitor;
        this.log = fileVisitor.log;
    }

    public String process( final TFile file )
    {
        log.debug( "Processing Yum Package file: {}", file.getAbsolutePath() );

        List<String> lines = FileUtils.readLines( file );

        // The list is filtered in place before parsing, so excluded lines never reach
        // YumPackage.fromLine; this relies on the list from readLines supporting Iterator.remove.
        filterSensitiveContent( lines );

        final YumPackageFile yumPackageFile = YumPackageFile.fromLines( lines );

        return yumPackageFile.toString();
    }

    private void filterSensitiveContent( final List<String> lines )
    {
        final Iterator<String> iterator = lines.iterator();

        while ( iterator.hasNext() )
        {
            final String line = iterator.next();

            // The whole untrimmed line is given to the visitor's filter as the resource name.
            if ( !fileVisitor.includeResourceName( line ) )
            {
                log.debug( "Excluding Yum package '{}'.", line );
                iterator.remove();
            }
        }
    }

    public static class YumPackageFile
    {

        private final List<YumPackage> packages = new ArrayList<>();

        private YumPackageFile( final List<String> lines )
        {
            filterPackages( lines );
        }

        public static YumPackageFile fromLines( final List<String> lines )
        {
            // Null input gives null, not an empty file.
            if ( lines == null )
            {
                return null;
            }

            return new YumPackageFile( lines );
        }

        private void filterPackages( final List<String> lines )
        {
            for ( String line : lines )
            {
                // Lines are trimmed first, and any line for which fromLine returns null is dropped
                // without logging.
                final YumPackage yumPackage = YumPackage.fromLine( line.trim() );
                if ( yumPackage != null )
                {
                    packages.add( yumPackage );
                }
            }
        }

        public List<YumPackage> getPackages()
        {
            // Returns the internal list itself, so changes made by a caller show up in later
            // toString output.
            return packages;
        }

        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder();

            // Newlines go only between packages: two packages give "a\nb", and none give "".
            final Iterator<YumPackage> iterator = this.packages.listIterator();

            while ( iterator.hasNext() )
            {
                sb.append( iterator.next() );
                if ( iterator.hasNext() )
                {
                    sb.append( "\n" );
                }
            }
            return sb.toString();
        }
    }
}
