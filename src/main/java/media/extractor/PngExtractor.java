package media.extractor;

import g1.c0_2;
import g1.d_2;
import g1.u_2;
import g1.z_2;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.util.List;

import y1.l0_2;
import y1.o0_2;
import y1.q_2;
import y1.r_2;
import y1.s_2;
import y1.t_2;

/**
 * Each interface call forwards unchanged to the delegate configured for "image/png". Release is
 * empty because this class owns nothing beyond the delegate, which every other call shares.
 */
public final class PngExtractor implements r_2 {
    public final o0_2 delegate = new o0_2(35152, 2, "image/png");

    @Override
    public void a(long position, long time) {
        this.delegate.a(position, time);
    }

    @Override
    public r_2 b() {
        return q_2.b(this);
    }

    @Override
    public boolean c(s_2 input) throws g1.a_2.a_3, c0_2.a_2, d_2.a_2, g1.s_2.a_2, u_2, z_2.a_2, EOFException,
            InterruptedIOException {
        return this.delegate.c(input);
    }

    @Override
    public void g(t_2 output) {
        this.delegate.g(output);
    }

    @Override
    public int h(s_2 input, l0_2 position) throws g1.a_2.a_3, c0_2.a_2, d_2.a_2, g1.s_2.a_2, u_2, z_2.a_2, EOFException,
            InterruptedIOException {
        return this.delegate.h(input, position);
    }

    @Override
    public List j() {
        return q_2.a(this);
    }

    @Override
    public void release() {
    }
}
