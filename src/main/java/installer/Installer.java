package installer;

import model.InstallInfo;

import java.io.File;
import java.util.zip.ZipFile;

public interface Installer {

    /**
     * 准备安装包信息（解析 manifest / 展开描述信息）。
     *
     * @param srcFile 本地安装包文件
     * @return 安装前描述信息
     */
    InstallInfo prepare(File srcFile);

    /**
     * 执行安装逻辑（解压、移动、版本选择等）。
     *
     * @param info 安装描述信息
     * @param appDir 应用安装目录根路径
     */
    void install(InstallInfo info, File appDir);

    /**
     * 判断安装包是否为本安装器支持的格式。
     */
    boolean matches(ZipFile zipFile);
}
