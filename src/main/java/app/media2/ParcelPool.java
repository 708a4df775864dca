/*
 * Keeps every Parcel it hands out and recycles them all together on close. Companion.use creates a
 * pool, passes it to the block and closes it in a finally, so parcels obtained inside the block
 * are recycled even when it throws and must not be used after it returns.
 */
package app.media2;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ParcelPool implements AutoCloseable {

    public static final Companion Companion = new Companion();

    private final List<Parcel> parcels = new ArrayList<>();

    public Parcel obtainParcel() {
        Parcel p = Parcel.obtain();
        parcels.add(p);

        return p;
    }

    @Override
    public void close() {
        for (Parcel p : parcels) {
            p.recycle();
        }

        parcels.clear();
    }

    public static final class Companion {

        public final <E> E use(Function1<? super ParcelPool, ? extends E> block) {
            ParcelPool p = new ParcelPool();
            try {
                return block.invoke(p);
            } finally {
                p.close();
            }
        }
    }
}
