/*
 * Holds one current id and an active flag, with every method synchronized on the instance. update
 * treats null or empty as clearing. release deactivates only the current id; after that, activeId
 * returns null while hasId stays true until update changes the id.
 */
package canvas2d;

public final class TokenGate {
	public String id;
	public boolean active;

	public final synchronized UpdateResult update(String token) {
		String normalized;
		normalized = (token == null || token.length() <= 0) ? null : token;
		if (kotlin.jvm.internal.Intrinsics.areEqual(normalized, id)) {
			return UpdateResult.UNCHANGED;
		}
		id = normalized;
		active = normalized != null;
		return normalized == null ? UpdateResult.RELEASE : UpdateResult.BLOCK;
	}

	public final synchronized String activeId() {
		String token = id;
		if (token == null || !active) {
			token = null;
		}
		return token;
	}

	public final synchronized void release(String id) {
		if (kotlin.jvm.internal.Intrinsics.areEqual(this.id, id)) {
			active = false;
		}
	}

	public final synchronized boolean hasId() {
		return id != null;
	}

	/**
	 * UNCHANGED: the same id again; RELEASE: the id was cleared; BLOCK: a new id is active.
	 */
	public enum UpdateResult {
		UNCHANGED, RELEASE, BLOCK
	}
}
