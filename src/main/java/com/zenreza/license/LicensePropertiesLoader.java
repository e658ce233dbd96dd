package com.zenreza.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a {@code license.properties} file.
 *
 * <p>An explicit path can be given (e.g. via a CLI flag); when it is null or
 * blank, the {@code heirloom.licenseproperties} system property is used
 * instead.
 *
 * <p>A file named by the explicit path or the system property must exist and
 * be readable — otherwise that's a configuration error. A missing
 * {@link #DEFAULT_FILENAME} in the default locations is not an error.
 *
 * <p>Discovery order (first found wins):
 * <ol>
 *   <li>explicit path argument (CLI flag)</li>
 *   <li>{@code heirloom.licenseproperties} system property</li>
 *   <li>{@link #DEFAULT_FILENAME} on the working directory</li>
 *   <li>{@link #DEFAULT_FILENAME} on the user's home directory</li>
 * </ol>
 *
 * <p>{@link #findDefaultH2Database()} probes the working directory, then the
 * user's home directory, for an {@code *.mv.db} H2 database file. Within one
 * directory, a single match is used; with several, the one named
 * {@link #DEFAULT_H2_FILENAME} is preferred, and if none has that name the
 * directory is skipped with a {@code WARN}.
 */
public final class LicensePropertiesLoader {

    private static final Logger log = LoggerFactory.getLogger(LicensePropertiesLoader.class);

    static final String DEFAULT_FILENAME = "license.properties";
    static final String OVERRIDE_SYSTEM_PROPERTY = "heirloom.licenseproperties";
    static final String DEFAULT_H2_FILENAME = "license-checkout.mv.db";

    private static final String H2_FILE_SUFFIX = ".mv.db";

    private LicensePropertiesLoader() {
    }

    /**
     * @param explicitPath from a CLI flag; null/blank defers to {@link
     *                     #OVERRIDE_SYSTEM_PROPERTY}, then {@link
     *                     #DEFAULT_FILENAME} in the working and home directories.
     * @return the loaded properties, with keys trimmed and lower-cased and
     *         values trimmed — or null if no explicit path was configured and
     *         no default file was found.
     * @throws LicenseException {@link LicenseException.ErrorCode#CONFIGURATION_ERROR}
     *                          when an explicit path (argument or system
     *                          property) was given but couldn't be found or
     *                          read, or when a file couldn't be read.
     */
    public static Properties load(String explicitPath) throws LicenseException {
        // A blank flag counts as no flag, so an empty value falls through to the system property
        // instead of being opened as a path.
        boolean pathWasExplicit = explicitPath != null && !explicitPath.isBlank();
        String path = explicitPath;
        if (!pathWasExplicit) {
            path = System.getProperty(OVERRIDE_SYSTEM_PROPERTY);
            // A blank system property is likewise ignored, and the default locations are tried.
            pathWasExplicit = path != null && !path.isBlank();
        }
        if (pathWasExplicit) {
            // An explicit path never falls back to the defaults: a missing or unreadable file here
            // throws instead of returning null.
            return loadRequired(path);
        }

        // No explicit path: fall back to the default filename on the
        // working directory, then the user's home directory (not an error
        // when missing).
        for (String dir : new String[]{System.getProperty("user.dir"),
                                       System.getProperty("user.home")}) {
            // Either system property can be unset; that location is then skipped rather than
            // resolved against the current directory.
            if (dir == null) {
                continue;
            }
            File candidate = new File(dir, DEFAULT_FILENAME);
            // A directory or unreadable file named license.properties in the working directory is
            // passed over silently, and the home directory is tried next.
            if (candidate.exists() && candidate.isFile() && candidate.canRead()) {
                return readFile(candidate);
            }
        }
        return null;
    }

    /**
     * Searches each of CWD then HOME (in that order) for {@code
     * *.mv.db} files, and returns the first directory's result, if any —
     * see {@link #findH2InDirectory} for what counts as a usable match
     * in each directory.
     *
     * @return the matched database's absolute path without the {@code .mv.db}
     *         suffix, or {@code null} if neither directory has a usable match.
     */
    static String findDefaultH2Database() {
        for (String dir : new String[]{System.getProperty("user.dir"),
                                       System.getProperty("user.home")}) {
            if (dir == null) {
                continue;
            }
            String match = findH2InDirectory(new File(dir));
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * @return {@code dir}'s usable {@code .mv.db} match as an absolute path
     *         without the suffix, or {@code null} when there's nothing there
     *         to use — no {@code .mv.db} files at all, more than one with
     *         none named {@link #DEFAULT_H2_FILENAME}, or a match that isn't
     *         a readable file. With more than one but one named
     *         {@link #DEFAULT_H2_FILENAME}, that one is used.
     */
    private static String findH2InDirectory(File dir) {
        // The suffix test ignores case, so "DATA.MV.DB" also matches. Directories with that suffix
        // are matched too and are rejected at the isFile check below. listFiles returns null when
        // dir is not a readable directory.
        File[] matches = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(H2_FILE_SUFFIX));
        if (matches == null || matches.length == 0) {
            return null;
        }
        File chosen;
        if (matches.length == 1) {
            chosen = matches[0];
        } else {
            // Ambiguous in general — except when the default name is
            // among them.
            chosen = Arrays.stream(matches)
                    .filter(f -> f.getName().equals(DEFAULT_H2_FILENAME))
                    .findFirst()
                    .orElse(null);
            // The default-name comparison is case-sensitive. With no exact match this directory
            // yields nothing, and the caller moves on to the home directory.
            if (chosen == null) {
                log.warn("Found {} .mv.db files in {} and none is named '{}' — "
                                + "skipping H2 auto-detect here since it's ambiguous which one to use. "
                                + "Rename the intended one to '{}', or configure it explicitly "
                                + "(license.h2.db / .licenseJdbc(...)).",
                        matches.length, dir, DEFAULT_H2_FILENAME, DEFAULT_H2_FILENAME);
                return null;
            }
        }
        // Only the chosen entry is checked. If it is not a readable file, no other match in this
        // directory is tried.
        if (!chosen.isFile() || !chosen.canRead()) {
            return null;
        }
        String path = chosen.getAbsolutePath();
        // Strips by length, so case is irrelevant: "/work/license-checkout.mv.db" becomes
        // "/work/license-checkout".
        return path.substring(0, path.length() - H2_FILE_SUFFIX.length());
    }

    private static Properties loadRequired(String path) throws LicenseException {
        File file = new File(path);
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            throw new LicenseException(LicenseException.ErrorCode.CONFIGURATION_ERROR,
                "License properties file not found or not readable: " + path);
        }
        return readFile(file);
    }

    private static Properties readFile(File file) throws LicenseException {
        Properties raw = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            raw.load(in);
        } catch (IOException | IllegalArgumentException e) {
            // A value with a malformed unicode escape, as in a Windows path, is unreadable too.
            throw new LicenseException(LicenseException.ErrorCode.CONFIGURATION_ERROR,
                "Failed to read license properties file: " + file, e);
        }

        // Normalize keys (trim + lower-case) so variants like
        // "DB_PASSWORD ", "DB_PASSWORD", and "db_password" all map to the
        // same lookup name. Values are trimmed but keep their case.
        Properties normalized = new Properties();
        // Keys that differ only in case or surrounding spaces collapse into one entry. Which value
        // is kept depends on the set's iteration order.
        for (String key : raw.stringPropertyNames()) {
            normalized.setProperty(key.trim().toLowerCase(Locale.ROOT),
                raw.getProperty(key).trim());
        }
        return normalized;
    }
}
