package constraints

import constraints.ConstraintListener
import state.ConstraintState
import trackers.ConstraintTracker
import model.FrameSink
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * 约束控制器基类，封装单个约束的判定逻辑。
 * isEligible: 是否可调度；collectConstraints: 约束状态 Flow。
 */
abstract class ConstraintController<T>(
    private val tracker: ConstraintTracker<T>,
) {
    /** 判定该 workSpec 是否适用本约束且当前约束值满足条件。 */
    fun isEligible(workSpec: FrameSink): Boolean = appliesTo(workSpec) && isMet(tracker.currentValue())
    fun collectConstraints(): Flow<ConstraintState> = callbackFlow {
        val callback = object : ConstraintListener<T> {
            override fun onConstraintChanged(value: T) {
                // A value where isMet is true is emitted as Unconstrained, and any other as
                // Constrained with constraintCode. trySend drops an update instead of suspending when
                // the buffer is full.
                trySend(if (isMet(value)) ConstraintState.Unconstrained else ConstraintState.Constrained(constraintCode))
            }
        }
        tracker.addListener(callback)
        // This keeps the flow open until the collector cancels, then unregisters only this
        // collector's listener.
        awaitClose { tracker.removeListener(callback) }
    }

    /** 约束原因代码，随 Constrained 状态下发。 */
    protected abstract val constraintCode: Int
    /** 是否参与当前 workSpec 的约束评估。 */
    protected abstract fun appliesTo(workSpec: FrameSink): Boolean
    /** 对当前约束值做布尔判定。 */
    protected abstract fun isMet(value: T): Boolean
}
