package com.fenrorel.playershops.persistence;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * One durable state file. Every write goes to a temporary file beside it, is synced and moved over
 * the old file, and the newest backupRetention copies of the previous file are kept beside it as
 * &lt;name&gt;.&lt;millis&gt;.bak. Callers serialize their own writes.
 */
public final class StateFile {
    private final Path file;
    private final int backupRetention;
    private long lastBackupMillis;

    public StateFile(Path file, int backupRetention) {
        this.file = file;
        this.backupRetention = backupRetention;
    }

    /** The file's content, or null when there is no file; an unreadable file throws. */
    public String read() {
        if (!Files.exists(file)) {
            return null;
        }
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new ShopPersistenceException("Could not read " + file, exception);
        }
    }

    public void write(String content) {
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (FileOutputStream out = new FileOutputStream(temp.toFile())) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            if (backupRetention > 0 && Files.exists(file)) {
                // Names sort by time; a second write in the same millisecond takes the next one.
                lastBackupMillis = Math.max(System.currentTimeMillis(), lastBackupMillis + 1);
                Files.copy(file, file.resolveSibling(String.format("%s.%013d.bak",
                        file.getFileName(), lastBackupMillis)), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            pruneBackups();
        } catch (IOException exception) {
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
                // The write already failed; the leftover temporary file is overwritten next time.
            }
            throw new ShopPersistenceException("Could not write " + file, exception);
        }
    }

    private void pruneBackups() throws IOException {
        Pattern backupName = Pattern.compile(Pattern.quote(file.getFileName() + ".") + "\\d{13}\\.bak");
        List<Path> backups;
        try (Stream<Path> siblings = Files.list(file.toAbsolutePath().getParent())) {
            backups = siblings
                    .filter(path -> backupName.matcher(path.getFileName().toString()).matches())
                    .sorted()
                    .toList();
        }
        for (int index = 0; index < backups.size() - backupRetention; index++) {
            Files.delete(backups.get(index));
        }
    }
}
