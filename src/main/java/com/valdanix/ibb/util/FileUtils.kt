/*
 * Copies content into memory or onto disk. Two readFile overloads return text read from a content
 * Uri or from a File, and createFileFromUri copies a Uri's bytes into a destination file. Both Uri
 * methods move data in 1 KB chunks until read returns -1.
 */
package com.valdanix.ibb.util

import android.content.ContentResolver
import android.net.Uri
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

class FileUtils {


    internal fun readFile(contentResolver: ContentResolver, sourceuri: Uri): String? {
        var returnValue: String

        // If the resolver yields no stream, the method returns null before anything else is
        // opened.
        val iStream = contentResolver.openInputStream(sourceuri) ?: return null
        val inputStream = BufferedInputStream(iStream)

        val outputStream = ByteArrayOutputStream()

        inputStream.use { input ->
            outputStream.use { fileOut ->
                var buffer = ByteArray(1 * 1024)
                // The first chunk is read from the raw stream, the rest through the buffer
                var length = iStream.read(buffer)
                while (length != -1) {
                    fileOut.write(buffer, 0, length)
                    length = input.read(buffer)
                }
                fileOut.flush()
            }
        }

        // toString decodes the collected bytes with the platform default charset, while the File
        // overload decodes with UTF-8.
        outputStream.use { out ->
            returnValue = out.toString()

        }

        iStream.close()

        return returnValue

    }

    internal fun readFile ( file: File ): String? {
        var text: String? = null

        try {
            val `is`: InputStream = FileInputStream(file)
            // The buffer is sized by available() and filled by a single read call.
            val size: Int = `is`.available()
            val buffer = ByteArray(size)
            `is`.read(buffer)
            `is`.close()
            text = String(buffer, Charset.forName("UTF-8"))

        } catch (e: IOException) {
            // An IOException from opening or reading is printed and turned into a null result.
            e.printStackTrace()
            return null
        }

        return text
    }

    internal fun createFileFromUri(contentResolver: ContentResolver, sourceuri: Uri, destination: File): File? {

        // Any existing destination is removed and an empty file is created first, so the copy
        // never appends to old content.
        if (destination.exists()) {
            destination.delete()
        }
        destination.createNewFile()

        val inputStream = contentResolver.openInputStream(sourceuri)

        return if (inputStream != null) {
            val fileOutputStream = FileOutputStream(destination)

            inputStream.use { input ->
                fileOutputStream.use { fileOut ->
                    var buffer = ByteArray(1 * 1024)
                    var length = input.read(buffer)
                    while (length != -1) {
                        fileOut.write(buffer, 0, length)
                        length = input.read(buffer)
                    }
                    fileOut.flush()
                }
            }
            destination
        }
        else {
            // When no stream can be opened, the newly created empty file is deleted and null is
            // returned.
            destination.delete()
            null
        }
    }
}
