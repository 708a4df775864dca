/*
 * Gives installers shared archive extraction: the package is unzipped into an "app" directory
 * beside it, and IO failures are rethrown unchecked.
 */
package installer;

import com.talterio.toolkit.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

public abstract class BaseInstaller implements Installer {

    /**
     * 将安装包解压到同级的 app 目录。
     */
    public File extractArchive(File srcFile) {
        File extractDir = new File(srcFile.getParentFile(), "app");
        try {
            ZipUtils.unzipFile(srcFile, extractDir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return extractDir;
    }

}
