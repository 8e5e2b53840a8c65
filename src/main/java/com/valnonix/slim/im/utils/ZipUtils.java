/*
 * Writes a single file, or the contents of a directory, into one zip archive. zip opens the output
 * stream and walks the top level, and zipFileOrDirectory recurses, building each entry name from
 * the parent folder names joined with "/". File bytes are streamed in 4 KB chunks. When the input
 * is a directory its own name is not used as a prefix, so its children sit at the archive root.
 * Only files become entries, so empty directories are not stored. Close errors are printed rather
 * than thrown.
 */
package com.valnonix.slim.im.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    public static void zip(String inputPath, String outputPath) throws IOException {
        // The output file is created or truncated before the input is examined.
        File outputFile = new File(outputPath);
        File inputFile = new File(inputPath);

        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(outputFile));

            if (inputFile.isFile()) {
                zipFileOrDirectory(zos, inputFile, "");
            } else {
                File[] files = inputFile.listFiles();
                for (File file:files) {
                    zipFileOrDirectory(zos, file, "");
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void zipFileOrDirectory(ZipOutputStream zos, File fileOrDirectory, String curPath) throws IOException {
        FileInputStream fis = null;

        try {
            if (fileOrDirectory.isDirectory()) {
                for (File file : fileOrDirectory.listFiles()) {
                    zipFileOrDirectory(zos, file, curPath + fileOrDirectory.getName() + "/");
                }
            } else {
                byte[] buffer = new byte[4096];
                int bytes_read = 0;
                fis = new FileInputStream(fileOrDirectory);

                ZipEntry ze = new ZipEntry(curPath + fileOrDirectory.getName());
                // Each entry must be opened with putNextEntry before its bytes are written and
                // closed with closeEntry before the next one starts.
                zos.putNextEntry(ze);
                while ((bytes_read = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, bytes_read);
                }

                zos.closeEntry();
            }
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
