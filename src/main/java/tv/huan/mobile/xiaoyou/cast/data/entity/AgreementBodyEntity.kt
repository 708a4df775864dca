/*
 * Agreement prompt: title, message, linked agreements, and a local-cache flag.
 */
package tv.huan.mobile.xiaoyou.cast.data.entity

data class AgreementBodyEntity(
    val title: String,
    val message: String,
    val agreementUrlList: List<AgreementEntity>,
    /** 标记本条数据是否来自本地缓存 */
    var fromCache: Boolean = false
)
