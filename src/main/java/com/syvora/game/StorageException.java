/*
 * A distinct IOException subtype for local storage failures, keeping the underlying cause when
 * given.
 */
package com.syvora.game;

import java.io.IOException;

/** 本地持久化边界把文件系统失败归一为 IO 错误。 */
final class StorageException extends IOException {
    StorageException(String message) { super(message); }

    StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
