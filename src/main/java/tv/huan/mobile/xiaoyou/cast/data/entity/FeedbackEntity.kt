/*
 * Feedback response wrapper holding a status code, message and FeedbackResult.
 */
package tv.huan.mobile.xiaoyou.cast.data.entity

data class FeedbackEntity(val code: Int, val message: String, val data: FeedbackResult)
