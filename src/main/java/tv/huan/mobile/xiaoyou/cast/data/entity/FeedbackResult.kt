/*
 * Wraps the single feedbackId string from a feedback response.
 */
package tv.huan.mobile.xiaoyou.cast.data.entity

data class FeedbackResult(val feedbackId: String)
