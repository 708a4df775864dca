/*
 * Pairs a flag telling whether a change to the stored transaction was applied with the resulting
 * transaction. The transaction is not null-checked, so a result may carry none.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class ApkUpdateTransactionMutationResult {
    public final boolean applied;
    public final ApkUpdateTransaction transaction;

    public ApkUpdateTransactionMutationResult(boolean applied, ApkUpdateTransaction apkUpdateTransaction) {
        this.applied = applied;
        this.transaction = apkUpdateTransaction;
    }

    public final boolean getApplied() {
        return this.applied;
    }

    public final ApkUpdateTransaction getTransaction() {
        return this.transaction;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ApkUpdateTransactionMutationResult)) {
            return false;
        }
        ApkUpdateTransactionMutationResult apkUpdateTransactionMutationResult = (ApkUpdateTransactionMutationResult) other;
        // Results are equal only when both the flag and the transactions match, with two null
        // transactions counting as equal.
        return this.applied == apkUpdateTransactionMutationResult.applied && Intrinsics.areEqual(this.transaction, apkUpdateTransactionMutationResult.transaction);
    }

    @Override
    public int hashCode() {
        int hashCode = Boolean.hashCode(this.applied) * 31;
        ApkUpdateTransaction apkUpdateTransaction = this.transaction;
        // A null transaction adds 0 to the hash.
        return hashCode + (apkUpdateTransaction == null ? 0 : apkUpdateTransaction.hashCode());
    }

    @Override
    public String toString() {
        return "ApkUpdateTransactionMutationResult(applied=" + this.applied + ", transaction=" + this.transaction + ")";
    }
}
