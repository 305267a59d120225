/*
 * Unpacks a zip archive held in memory into the relative config directory, writing only the
 * entries named in a comma-separated list. The constructor stores both; extractZipEntries reads
 * the archive once and overwrites existing files of the same name.
 */
package com.tibco.om.configclient.propfiles;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileModulator {
    byte[] rawFiles ;
    String fileNames ;
    public FileModulator(byte[] rawBytes,String fileNames){
        this.rawFiles = rawBytes;
        this.fileNames = fileNames;
    }




    public  void extractZipEntries() throws IOException {
        // Names are split on commas without trimming and must equal the entry name exactly, so
        // "a.properties,b.yml" matches those two entries but " b.yml" would not.
        Set<String> filesToDownload = new HashSet<>(Arrays.asList(fileNames.split(",")));
        Path configDir = Paths.get("config");

        try (ByteArrayInputStream bis = new ByteArrayInputStream(rawFiles);
             ZipInputStream zipInputStream = new ZipInputStream(bis)) {

            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String fileName = entry.getName();
                // only the requested entries are written into the config directory
                if (filesToDownload != null && !filesToDownload.contains(fileName)) {
                    continue;
                }
                Path configFilePath = configDir.resolve(fileName);
                Path configBase = configDir.toAbsolutePath().normalize();
                // Normalizing both paths rejects names such as "../x"; the exception stops
                // extraction and leaves files already written in place.
                if (!configFilePath.toAbsolutePath().normalize().startsWith(configBase)) {
                    throw new IOException("Zip entry is outside of the config directory: " + fileName);
                }

                File configFile = configFilePath.toFile();

                try (FileOutputStream fos = new FileOutputStream(configFile);
                     BufferedOutputStream bos = new BufferedOutputStream(fos)) {

                    // readAllBytes stops at the end of the current entry, and the config directory
                    // must already exist.
                    bos.write(zipInputStream.readAllBytes());
                }

            }
        }
    }

}
