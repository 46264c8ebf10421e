/*
 * Holds a COM reference's include value and its version as separate major and minor strings.
 */
package com.telralix.insight.scan.file.nuget.model;

import org.apache.commons.lang3.StringUtils;

public class COMReference
{
    private String include;

    private String versionMajor;

    private String versionMinor;

    public String getInclude()
    {
        return include;
    }

    /**
     * Returns "major.minor", or null when either part is blank.
     */
    public String getVersion()
    {
        // isAnyBlank counts null, empty and whitespace-only as blank, so a missing minor part
        // gives null rather than "1.null".
        if ( StringUtils.isAnyBlank( versionMajor, versionMinor ) )
        {
            return null;
        }
        return versionMajor + "." + versionMinor;
    }
}
