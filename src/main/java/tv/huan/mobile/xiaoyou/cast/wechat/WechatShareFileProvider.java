package tv.huan.mobile.xiaoyou.cast.wechat;

import androidx.core.content.FileProvider;

/**
 * 配置微信分享附件的 FileProvider
 */
public final class WechatShareFileProvider extends FileProvider {
}
