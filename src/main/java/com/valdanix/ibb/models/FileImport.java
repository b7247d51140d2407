/*
 * Pairs a name with a file; both fields are private and the class declares no methods.
 */
package com.valdanix.ibb.models;

import java.io.File;

public class FileImport {
    private String name;
    private File file;
}
