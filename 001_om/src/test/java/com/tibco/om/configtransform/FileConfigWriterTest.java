/*
 * Checks that FileConfigWriter overwrites an existing file with one "key | value | name" line per
 * property, working in a JUnit temporary directory.
 */
package com.tibco.om.configtransform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileConfigWriterTest {

    @Test
    void writeConfigReplacesTheFileWithOneLinePerProperty(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("orch.txt");
        // This old line must be gone afterwards, which shows writing replaces the file rather than
        // appending to it.
        Files.writeString(file, "old content\n");
        Properties properties = new Properties();
        properties.setProperty("db.user", "admin");
        properties.setProperty("db.poolSize", "10");

        new FileConfigWriter(file.toString(), properties, "orch").writeConfig();

        List<String> lines = Files.readAllLines(file);
        // Compared as a set because Properties iterates in no fixed order. The size check below
        // catches repeated lines that the set would hide.
        assertEquals(Set.of("db.user | admin | orch", "db.poolSize | 10 | orch"), Set.copyOf(lines));
        assertEquals(2, lines.size());
    }
}
