/*
 * Three constants, File, Dir and Any, naming a kind of file-system object.
 */
package com.zenlalin.xeoma;

enum FileSystemObjectType {
    File,
    Dir,
    Any
}
