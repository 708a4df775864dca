package tv.huan.mobile.xiaoyou.cast.mirror.diagnostics;

import androidx.core.content.FileProvider;

/** Shares diagnostics report files with other apps. */
public final class DiagReportFileProvider extends FileProvider {
}
