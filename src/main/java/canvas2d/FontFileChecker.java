/*
 * Validates a font file by reading only its sfnt header and table directory. It bounds the file
 * size, checks the version word, and verifies that the directory and every listed table fit inside
 * the file. It also rejects a set of excluded table tags and requires five specific tables to be
 * present. It returns normally on success, throws AssetWrapException on any rejection or read
 * failure, and polls the cancellation token once per directory entry.
 */
package canvas2d;

import java.io.File;
import java.io.RandomAccessFile;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class FontFileChecker {
    @NotNull
    public static final FontFileChecker INSTANCE = new FontFileChecker();

    public final void check(@NotNull File file, @NotNull final CancellationToken token) {
        try {
            Intrinsics.checkNotNullParameter(file, "file");
            Intrinsics.checkNotNullParameter(token, "token");
            try {
                // Opened read-only. Every exit path below closes the file through closeFinally,
                // which receives any error already in flight so that a failure while closing does
                // not hide it.
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                try {
                    // Font files must be between 12 bytes and 30 MiB.
                    long length = raf.length();
                    if (length < 12L || length > 31457280L) {
                        throw new AssetWrapException(null, 1, null);
                    }
                    // sfnt version: 0x00010000 or 'true'.
                    int num = raf.readInt();
                    if (num != 65536 && num != 1953658213) {
                        throw new AssetWrapException(null, 1, null);
                    }
                    // Reads the unsigned 16-bit table count. The skip then moves past the rest of
                    // the 12-byte header, so the next read starts at the first directory entry.
                    int numTables = raf.readUnsignedShort();
                    raf.skipBytes(6);
                    // Each directory entry takes 16 bytes after the 12-byte header, so a file
                    // listing 10 tables needs at least 12 + 160 = 172 bytes.
                    if (numTables <= 0 || 12L + numTables * 16L > length) {
                        throw new AssetWrapException(null, 1, null);
                    }
                    boolean hasCmap = false;
                    boolean hasGlyf = false;
                    boolean hasLoca = false;
                    boolean hasHead = false;
                    boolean hasMaxp = false;
                    for (int i = 0; i < numTables; i++) {
                        token.throwIfCancelled();
                        int tag = raf.readInt();
                        // checksum, not used
                        raf.readInt();
                        // Offsets and lengths are unsigned 32-bit values. The mask stops a value
                        // with its high bit set from being sign-extended into a negative long.
                        long offset = ((long) raf.readInt()) & 4294967295L;
                        long tableLength = 4294967295L & ((long) raf.readInt());
                        if (offset > length) {
                            throw new AssetWrapException(null, 1, null);
                        }
                        // This subtraction is safe because the previous check guarantees that
                        // length - offset is not negative. For example, with length 1000, offset
                        // 900 and tableLength 200, the table is rejected because 200 exceeds 100.
                        if (tableLength > length - offset) {
                            throw new AssetWrapException(null, 1, null);
                        }
                        switch (tag) {
                            // Color, bitmap, CFF, SVG and variable-font tables are rejected.
                            case 1128416340:
                            case 1128418371:
                            case 1128678944:
                            case 1128678962:
                            case 1129270354:
                            case 1129333068:
                            case 1398163232:
                            case 1719034226:
                            case 1935829368:
                                throw new AssetWrapException(null, 1, null);
                            // A repeated tag just sets the same flag again and is not rejected;
                            // any tag not listed reaches the default branch and is ignored.
                            case 1668112752:
                                hasCmap = true;
                                break;
                            case 1735162214:
                                hasGlyf = true;
                                break;
                            case 1751474532:
                                hasHead = true;
                                break;
                            case 1819239265:
                                hasLoca = true;
                                break;
                            case 1835104368:
                                hasMaxp = true;
                                break;
                            default:
                                break;
                        }
                    }
                    if (!hasCmap || !hasGlyf || !hasHead || !hasLoca || !hasMaxp) {
                        throw new AssetWrapException(null, 1, null);
                    }
                } catch (Throwable error) {
                    CloseableKt.closeFinally(raf, error);
                    throw error;
                }
                CloseableKt.closeFinally(raf, null);
            } catch (AssetWrapException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (AssetException e) {
                throw e;
            } catch (Exception e) {
                throw new AssetWrapException(e);
            }
        } catch (Throwable thrown) {
            // Whatever escapes is thrown again as the same object. The helper's return value is
            // never produced, because the helper always throws.
            throw rethrowUnchecked(thrown);
        }
    }

    // Lets checked exceptions propagate without a throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
