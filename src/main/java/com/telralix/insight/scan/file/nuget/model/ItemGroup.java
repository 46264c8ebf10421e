/*
 * Holds the PackageReference, Reference and COMReference lists of one csproj ItemGroup; each list
 * starts empty and immutable, so its getter returns a non-null list until a setter replaces it.
 */
package com.telralix.insight.scan.file.nuget.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemGroup
{
    private List<PackageReference> packageReferences = Collections.emptyList();

    private List<Reference> references = Collections.emptyList();

    private List<COMReference> comReferences = Collections.emptyList();

    public List<PackageReference> getPackageReferences()
    {
        return packageReferences;
    }

    public void setPackageReferences( final List<PackageReference> packageReferences )
    {
        // Copies the argument, so later changes to the caller's list are not seen; a null argument
        // throws NullPointerException from the ArrayList constructor.
        this.packageReferences = new ArrayList<>( packageReferences );
    }

    public List<Reference> getReferences()
    {
        return references;
    }

    public void setReferences( final List<Reference> references )
    {
        this.references = new ArrayList<>( references );
    }

    public List<COMReference> getComReferences()
    {
        return comReferences;
    }

    public void setComReferences( final List<COMReference> comReferences )
    {
        // Unlike the other two setters, this one keeps the caller's list itself.
        this.comReferences = comReferences;
    }
}
