/*
 * Immutable pair of a mode string and a flag for whether files may be created.
 */
package com.zenlalin.xeoma;

class FileMode {
    public final String mode;
    public final boolean canCreateFile;


    public FileMode(String mode, boolean canCreateFile) {
        this.mode = mode;
        this.canCreateFile = canCreateFile;
    }
}
