package com.telralix.insight.scan.model;

/**
 * The kind of content stored on a scan item; {@link #format} is the package type used in package
 * URLs of that content, or null where there is none.
 */
public enum ItemContentType {
    ALPINE_FILE("apk"),
    SBOM(null),
    BOWER_FILE("bower"),
    CARGO("cargo"),
    CLAIR_SCANNER(null),
    COCOA_PODS("cocoapods"),
    CONAN_FILE("conan"),
    CONDA_FILE("conda"),
    CONDA_EXPLICIT_FILE("conda"),
    CRAN_PACKAGES_FILE("cran"),
    DEBIAN_FILE("deb"),
    DRUPAL_FILE("drupal"),
    GO_MODULE("golang"),
    JAVASCRIPT_PACKAGE_JSON("npm"),
    NPM_FILE("npm"),
    NPM_FILE_SBOM("npm"),
    MAVEN_POM_FILE("maven"),
    /**
     * Gradle dependencies are Maven coordinates, hence "maven".
     */
    GRADLE_BUILD_FILE("maven"),
    PHP_COMPOSER("composer"),
    PYTHON_REQUIREMENTS("pypi"),
    POETRY_LOCK("pypi"),
    RUBY_GEMS("gem"),
    NUGET_PACKAGES_CONFIG_FILE("nuget"),
    NUGET_CSPROJ_FILE("nuget"),
    YUM_PACKAGE_FILE("rpm"),
    SWIFT_PACKAGE_FILE("swift"),
    SPDX(null),
    TERRAFORM_PLAN_JSON(null),
    CONTAINER_URI(null);

    /**
     * Several constants share one format, e.g. NPM_FILE and JAVASCRIPT_PACKAGE_JSON both give
     * "npm", so a format does not lead back to one constant.
     */
    public final String format;

    ItemContentType(String format) {
        this.format = format;
    }
}
