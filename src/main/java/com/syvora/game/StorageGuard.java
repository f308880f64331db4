/*
 * Runs each filesystem operation as a lambda and rethrows any IOException as StorageException with
 * a fixed message and the original cause. run and call are the single conversion point;
 * StoredOutput, deleteIfExists, atomicMove and open all go through them, so callers handle one
 * exception type.
 */
package com.syvora.game;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Converts local filesystem failures to StorageException at each operation boundary. */
final class StorageGuard {
    @FunctionalInterface
    interface IoAction { void run() throws IOException; }

    @FunctionalInterface
    interface IoSupplier<T> { T get() throws IOException; }

    /**
     * Holds the stream returned by open; callers must close it, for example with
     * try-with-resources.
     */
    static final class StoredOutput implements AutoCloseable {
        private final FileOutputStream output;

        private StoredOutput(FileOutputStream output) { this.output = output; }

        void write(byte[] bytes) throws StorageException {
            run("cannot write local storage", () -> output.write(bytes));
        }

        void write(byte[] bytes, int offset, int length)
                throws StorageException {
            run("cannot write local storage",
                    () -> output.write(bytes, offset, length));
        }

        /**
         * Forces written bytes to the device through the file descriptor; write alone can leave
         * them in system buffers.
         */
        void sync() throws StorageException {
            run("cannot sync local storage", () -> output.getFD().sync());
        }

        @Override public void close() throws StorageException {
            // Qualified because this class's no-argument close hides the static two-argument
            // helper by name.
            StorageGuard.close("cannot close local storage", output);
        }
    }

    static void run(String message, IoAction action)
            throws StorageException {
        try {
            action.run();
        } catch (IOException error) {
            throw new StorageException(message, error);
        }
    }

    static <T> T call(String message, IoSupplier<T> action)
            throws StorageException {
        try {
            return action.get();
        } catch (IOException error) {
            throw new StorageException(message, error);
        }
    }

    static void close(String message, Closeable closeable)
            throws StorageException {
        run(message, closeable::close);
    }

    /**
     * A missing file is not an error; only a failed deletion is reported.
     */
    static void deleteIfExists(Path path) throws StorageException {
        run("cannot delete stale local storage",
                () -> Files.deleteIfExists(path));
    }

    static void atomicMove(File source, File target)
            throws StorageException {
        // ATOMIC_MOVE makes the target appear whole or not at all; if the filesystem cannot do
        // that, the IOException is wrapped rather than falling back to a copy.
        run("cannot publish local storage", () -> Files.move(
                source.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE));
    }

    static StoredOutput open(File file) throws StorageException {
        // FileOutputStream truncates an existing file; failures such as a missing parent directory
        // are wrapped like any other.
        return new StoredOutput(call("cannot open local storage",
                () -> new FileOutputStream(file)));
    }

    private StorageGuard() {}
}
