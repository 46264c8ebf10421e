/*
 * Builds XStream instances that read two NuGet XML formats into the model classes. One reads
 * packages.config, a <packages> root of <package id version> elements. The other reads csproj, a
 * <Project> root whose <ItemGroup> children hold PackageReference, Reference and COMReference
 * elements. Each call starts from the same kind of base instance, denies every type, allows only
 * the model hierarchies it needs, then sets aliases and attribute mappings.
 */
package com.telralix.insight.scan.file.nuget.model;

import com.telralix.insight.scan.model.io.IgnoreDefaultsPropertiesConverter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.NoTypePermission;

public class NugetFactory
{
    public static XStream newPackagesConfigInstance()
    {
        final XStream xstream = getXStream();

        // Denying all types and then allowing only these hierarchies means input that names any
        // other class is rejected instead of instantiated.
        xstream.addPermission( NoTypePermission.NONE );
        xstream.allowTypeHierarchy( Packages.class );
        xstream.allowTypeHierarchy( Package.class );
        // Model classes are resolved through the loader that loaded this factory.
        xstream.setClassLoader( NugetFactory.class.getClassLoader() );

        xstream.alias( "packages", Packages.class );
        xstream.alias( "package", Package.class );

        // The <package> elements sit directly under <packages>, with no wrapper element, and are
        // collected into the Packages field "packages".
        xstream.addImplicitCollection( Packages.class, "packages" );

        // id and version are read from XML attributes, as in <package id="X" version="1.0.0"/>.
        xstream.useAttributeFor( Package.class, "id" );
        xstream.useAttributeFor( Package.class, "version" );

        return xstream;
    }

    public static XStream newCsProjInstance()
    {
        final XStream xstream = getXStream();

        xstream.addPermission( NoTypePermission.NONE );
        xstream.allowTypeHierarchy( Project.class );
        xstream.allowTypeHierarchy( ItemGroup.class );
        xstream.allowTypeHierarchy( PackageReference.class );
        xstream.allowTypeHierarchy( Reference.class );
        xstream.allowTypeHierarchy( COMReference.class );
        xstream.setClassLoader( NugetFactory.class.getClassLoader() );

        xstream.alias( "Project", Project.class );
        xstream.alias( "ItemGroup", ItemGroup.class );
        xstream.alias( "PackageReference", PackageReference.class );
        xstream.alias( "Reference", Reference.class );
        xstream.alias( "COMReference", COMReference.class );

        xstream.addImplicitCollection( Project.class, "itemGroups" );
        // Naming the element type lets ItemGroup hold three implicit lists side by side, each
        // child element going to the list for its type.
        xstream.addImplicitCollection( ItemGroup.class, "packageReferences", PackageReference.class );

        // csproj uses capitalized attribute names, so Include and Version are mapped to the
        // lowercase fields.
        xstream.aliasAttribute( PackageReference.class, "include", "Include" );
        xstream.aliasAttribute( PackageReference.class, "version", "Version" );

        xstream.useAttributeFor( PackageReference.class, "include" );
        xstream.useAttributeFor( PackageReference.class, "version" );

        // IncludeAssets and ExcludeAssets are read as child elements, not attributes.
        xstream.aliasField( "IncludeAssets", PackageReference.class, "includeAssets" );
        xstream.aliasField( "ExcludeAssets", PackageReference.class, "excludeAssets" );

        xstream.addImplicitCollection( ItemGroup.class, "references", Reference.class );

        xstream.aliasAttribute( Reference.class, "include", "Include" );
        xstream.useAttributeFor( Reference.class, "include" );

        xstream.addImplicitCollection( ItemGroup.class, "comReferences", COMReference.class );

        xstream.aliasAttribute( COMReference.class, "include", "Include" );
        xstream.aliasField( "VersionMajor", COMReference.class, "versionMajor" );
        xstream.aliasField( "VersionMinor", COMReference.class, "versionMinor" );

        xstream.registerConverter( new IgnoreDefaultsPropertiesConverter() );
        return xstream;
    }

    /**
     * The wrapped mapper reports fields declared in Object as not serializable; XStream asks this
     * with Object as the declaring class for an element that matches no field, so such elements
     * are skipped rather than causing an error.
     */
    private static XStream getXStream()
    {
        return new XStream( new PureJavaReflectionProvider(), new Xpp3Driver() )
        {
            @Override
            protected MapperWrapper wrapMapper( final MapperWrapper next )
            {
                return new MapperWrapper( next )
                {
                    @Override
                    public boolean shouldSerializeMember( final Class definedIn, final String fieldName )
                    {
                        if ( Object.class == definedIn )
                        {
                            return false;
                        }
                        return super.shouldSerializeMember( definedIn, fieldName );
                    }
                };
            }
        };
    }
}
