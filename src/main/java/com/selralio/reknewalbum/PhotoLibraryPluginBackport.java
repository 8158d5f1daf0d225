/*
 * Declares an empty package-private final class with no members.
 */
package com.selralio.reknewalbum;

final class PhotoLibraryPluginBackport {}
