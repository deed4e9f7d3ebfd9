package com.garvodex.boss.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the bundled <code>below-every-heaven.json</code> world-settings
 * file into the Hytale server's <code>EndlessLeveling</code> config
 * folder, so the server admin doesn't have to copy it by hand.
 *
 * <p><b>Version handling.</b> Copies the bundled file only when the
 * installed file is missing, malformed, or carries a strictly lower
 * {@code _BEH_ConfigVersion} than the bundled copy. User edits with
 * an equal-or-higher version are preserved — operators can pin a
 * custom tuning by bumping the version field on their copy.
 */
public final class EndlessLevelingConfigInstaller {

    /**
     * The leading slash makes the path absolute on the classpath rather than relative to this
     * package.
     */
    private static final String RESOURCE_PATH =
            "/EndlessLeveling/world-settings/below-every-heaven.json";

    /**
     * Order matters: the first name that exists as a directory wins.
     */
    private static final String[] EL_FOLDERS = {
            "Airijko_EndlessLevelingCore",
            "EndlessLeveling"
    };

    private static final String SETTINGS_SUBPATH = "world-settings/below-every-heaven.json";

    /**
     * This matches raw text rather than parsed JSON and takes the first occurrence. Only unsigned
     * digits match, so a negative version reads as absent (-1).
     */
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("\"_BEH_ConfigVersion\"\\s*:\\s*(\\d+)");

    private EndlessLevelingConfigInstaller() {}

    /**
     * Outcome of the install pass. {@code success} is {@code false} when
     * the install could not be carried out (no EL folder, bundled resource
     * missing or unreadable, or a failed write).
     */
    public static final class InstallResult {
        public final boolean success;
        public final String message;
        public final Path target;

        public InstallResult(boolean success, String message, Path target) {
            this.success = success;
            this.message = message;
            this.target = target;
        }
    }

    /**
     * Install (or upgrade) the bundled EL world-settings file.
     *
     * <p>Looks for an EndlessLeveling folder under
     * {@code modDataDir.getParent()}. Known EL folder names, tried in order:
     * <ol>
     *   <li>{@code Airijko_EndlessLevelingCore}</li>
     *   <li>{@code EndlessLeveling}</li>
     * </ol>
     *
     * <p>If <i>neither</i> folder exists, nothing is written and a
     * failed result is returned; no fallback folder is created.
     *
     * @param modDataDir the BEH plugin's data directory
     */
    public static InstallResult install(Path modDataDir) {
        if (modDataDir == null) {
            return new InstallResult(false, "modDataDir is null", null);
        }
        // EL folders are looked for as siblings of this plugin's data directory.
        Path elDir = modDataDir.getParent();
        if (elDir == null) {
            return new InstallResult(false, "no parent for mod data dir", null);
        }
        Path target = findTarget(elDir);
        if (target == null) {
            return new InstallResult(false,
                    "EndlessLeveling data folder not present",
                    null);
        }

        // Read bundled file + parse its version.
        String bundledContent;
        int bundledVersion;
        try (InputStream in = EndlessLevelingConfigInstaller.class.getResourceAsStream(RESOURCE_PATH)) {
            if (in == null) {
                return new InstallResult(false,
                        "bundled resource missing: " + RESOURCE_PATH, target);
            }
            bundledContent = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // A bundled file with no version parses as -1. It then never replaces an existing
            // file, since the existing version is always >= -1.
            bundledVersion = parseVersion(bundledContent);
        } catch (IOException e) {
            return new InstallResult(false, "could not read bundled resource: " + e.getMessage(), target);
        }

        // Decide whether to install. We only overwrite if the on-disk
        // copy is missing, unparseable, or older than the bundled
        // version — operator edits with an equal or higher version are kept.
        if (Files.exists(target)) {
            int existingVersion;
            try {
                String existingContent = Files.readString(target, StandardCharsets.UTF_8);
                existingVersion = parseVersion(existingContent);
            } catch (IOException e) {
                // An unreadable existing file counts as unversioned, so any versioned bundled file
                // replaces it.
                existingVersion = -1;
            }
            // For example, existing 3 with bundled 3 is kept, while existing 2 with bundled 3 is
            // overwritten.
            if (existingVersion >= bundledVersion) {
                return new InstallResult(true,
                        "kept user copy (existing v" + existingVersion
                                + " >= bundled v" + bundledVersion + ")",
                        target);
            }
        }

        // Overwrite in place (TRUNCATE_EXISTING).
        try {
            // Only the EL folder is known to exist, so the world-settings subfolder may need
            // creating.
            Files.createDirectories(target.getParent());
            // TRUNCATE_EXISTING ensures a shorter bundled file leaves no trailing bytes from the
            // old copy.
            Files.writeString(target, bundledContent, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            return new InstallResult(false, "write failed: " + e.getMessage(), target);
        }

        return new InstallResult(true, "installed v" + bundledVersion, target);
    }

    /**
     * Locate the EndlessLeveling data folder under {@code dataRoot}.
     * Tries each known folder name in order; returns the target path
     * as soon as one exists. Returns {@code null} if none of the
     * known folders are present.
     */
    private static Path findTarget(Path dataRoot) {
        for (String folder : EL_FOLDERS) {
            Path folderPath = dataRoot.resolve(folder);
            if (Files.isDirectory(folderPath)) {
                return folderPath.resolve(SETTINGS_SUBPATH);
            }
        }
        return null;
    }

    private static int parseVersion(String content) {
        if (content == null) return -1;
        Matcher m = VERSION_PATTERN.matcher(content);
        if (m.find()) {
            try {
                // A version longer than int range, such as eleven digits, overflows here and reads
                // as -1.
                return Integer.parseInt(m.group(1));
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        // No version field present — treated as -1, so any versioned
        // bundled file replaces the user copy.
        return -1;
    }
}
