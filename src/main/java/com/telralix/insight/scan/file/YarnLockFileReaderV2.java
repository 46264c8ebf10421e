/*
 * Turns a yarn lockfile that is already parsed into a JSON tree into the three collections passed
 * to parseDependencyData. Each top-level key, other than those starting with "__", holds one or
 * more comma-separated name@specifier entries that share one resolved block. The first entry gives
 * the package id, the block's "version" field gives the exact version, and its "dependencies"
 * object gives the direct dependencies as "name@specifier" strings. Each normalized entry maps to
 * one shared NpmDependency and one shared directs list. After all keys are read, each
 * NpmDependency collects the part after the last "@" of every key mapped to it.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.insight.scan.manifest.NpmDependency;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class YarnLockFileReaderV2
    extends AbstractYarnLockFileReader
{

    private static final Logger log = LoggerFactory.getLogger( YarnLockFileReaderV2.class );

    private final JsonNode jsonNode;

    YarnLockFileReaderV2( final JsonNode jsonNode )
    {
        this.jsonNode = jsonNode;
    }

    @Override
    void parseDependencyData( final Map<String, NpmDependency> npmDependencyByNameSpecifier,
                              final Map<String, List<String>> directByNameSpecifier,
                              final Set<NpmDependency> dependencies )
    {
        for ( final Iterator<Map.Entry<String, JsonNode>> fieldIterator = jsonNode.fields(); fieldIterator.hasNext(); )
        {
            final Map.Entry<String, JsonNode> field = fieldIterator.next();

            // Keys beginning with "__", such as "__metadata", are not treated as packages.
            if ( field.getKey().startsWith( "__" ) )
            {
                continue;
            }

            final String[] nameSpecifiers = field.getKey().split( "," );
            final String packageId;

            {
                // Searching from index 1 stops the leading "@" of a scoped name from being taken
                // as the separator, so "@babel/core@npm:^7.0.0" yields packageId "@babel/core".
                final int packageIdVersionSeparatorIndex = nameSpecifiers[0].indexOf( '@', 1 );

                if ( packageIdVersionSeparatorIndex == -1 )
                {
                    log.debug( "Unable to determine the packageId for {}.", field );
                    continue;
                }

                packageId = nameSpecifiers[0].substring( 0, packageIdVersionSeparatorIndex );
            }

            final String version;

            {
                final JsonNode versionNode = field.getValue().path( "version" );
                if ( !versionNode.isTextual() )
                {
                    log.debug( "Unable to determine the exact version for {}.", field );
                    continue;
                }

                version = NpmManifestFileReader.removeQuotes( versionNode.asText().trim() );
            }

            if ( StringUtils.isAnyBlank( packageId, version ) )
            {
                log.debug( "Unable to determine the packageId and/or exact version for {}.", field );
                continue;
            }

            // path() returns a missing node when there is no "dependencies" field, and that node's
            // field iterator is empty, so the entry gets an empty directs list instead of failing.
            final Iterator<Map.Entry<String, JsonNode>> dependencyIterator = field.getValue().path( "dependencies" ).fields();
            final List<String> directs = new ArrayList<>();

            while ( dependencyIterator.hasNext() )
            {
                final Map.Entry<String, JsonNode> dependency = dependencyIterator.next();

                final String dependencyPackageId = NpmManifestFileReader.removeQuotes( dependency.getKey().trim() );
                final String dependencySpecifier;

                {
                    if ( !dependency.getValue().isTextual() )
                    {
                        log.debug( "Unable to determine the dependency specifier for {}.", dependency );
                        continue;
                    }

                    dependencySpecifier = NpmManifestFileReader.removeQuotes( dependency.getValue().asText().trim() );
                }

                if ( StringUtils.isAnyBlank( dependencyPackageId, dependencySpecifier ) )
                {
                    log.debug( "Unable to determine the dependency packageId and/or specifier for {}.", dependency );
                    continue;
                }

                // A dependency "lodash" with value "^4.17.0" adds "lodash@^4.17.0"; non-textual or
                // blank values were skipped above.
                directs.add( dependencyPackageId + "@" + dependencySpecifier );
            }

            // One object is added per lockfile key. Every name specifier of that key below maps to
            // this same instance and to the same directs list.
            final NpmDependency npmDependency = new NpmDependency( packageId, version );
            dependencies.add( npmDependency );

            for ( final String nameSpecifier : nameSpecifiers )
            {

                final String processedNameSpecifier = processNameSpecifier( nameSpecifier.trim() );

                if ( processedNameSpecifier == null )
                {
                    log.debug( "Unable to process the package name and specifier {}.", nameSpecifier );
                    continue;
                }

                // put replaces any earlier mapping, so when two keys yield the same normalized
                // specifier, the later key wins in both maps.
                npmDependencyByNameSpecifier.put( processedNameSpecifier, npmDependency );
                directByNameSpecifier.put( processedNameSpecifier, directs );

            }
        }

        // populate the dependencies specifiers
        npmDependencyByNameSpecifier.forEach( ( key, value ) -> value.specifiers.add( key.substring( key.lastIndexOf( "@" ) + 1 ) ) );
    }

    /**
     * Drops everything up to the first ':' in the specifier and everything from the first '#'. For
     * example, "lodash@npm:^4.17.0" becomes "lodash@^4.17.0" and "pkg@github:user/repo#abc"
     * becomes "pkg@user/repo"; null means nothing usable is left.
     */
    private String processNameSpecifier( final String nameSpecifier )
    {

        final int packageIdSeparatorIndex = nameSpecifier.indexOf( '@', 1 );

        // There is nothing to split when no "@" follows index 0, or when it is the last character,
        // as in "lodash@".
        if ( packageIdSeparatorIndex == -1 || packageIdSeparatorIndex == nameSpecifier.length() - 1)
        {
            log.debug( "Unable to determine the packageId and/or specifier for {}.", nameSpecifier );
            return null;
        }

        final String name = nameSpecifier.substring( 0, packageIdSeparatorIndex );
        String specifier = nameSpecifier.substring( packageIdSeparatorIndex + 1 );

        int colonIndex = specifier.indexOf(':');
        if (colonIndex > -1)
        {
            specifier = specifier.substring(colonIndex +1 );
        }

        int hashIndex = specifier.indexOf('#');

        if(hashIndex > -1)
            specifier = specifier.substring(0, hashIndex);

        // Stripping can empty the specifier: "x@npm:" leaves "" after the colon, so null is
        // returned.
        if ( StringUtils.isAnyBlank( name, specifier ) )
        {
            log.debug( "Unable to determine the packageId and/or specifier for {}.", nameSpecifier );
            return null;
        }

        return name + "@" + specifier;
    }

}
