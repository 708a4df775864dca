/*
 * Response wrapper carrying a status code, message and agreement body.
 */
package tv.huan.mobile.xiaoyou.cast.data.entity

data class BaseEntity(val code: Int, val message: String, val result: AgreementBodyEntity)
