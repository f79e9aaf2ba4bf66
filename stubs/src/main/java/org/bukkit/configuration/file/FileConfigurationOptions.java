/*
 * Stand-in for the Paper API: org.bukkit.configuration.file.FileConfigurationOptions, the header
 * comment lines written at the top of a saved file.
 */
package org.bukkit.configuration.file;

import java.util.List;

public class FileConfigurationOptions {
    private List<String> header = List.of();

    public List<String> getHeader() { return header; }

    public FileConfigurationOptions setHeader(List<String> lines) {
        header = lines == null ? List.of() : List.copyOf(lines);
        return this;
    }
}
