/*
 * Pairs an agreement's display name with its URL.
 */
package tv.huan.mobile.xiaoyou.cast.data.entity

data class AgreementEntity(val name: String, val url: String)
