package io.github.obdania.network.retrofit;

import ob.a0_2;
import ob.d_2;
import ob.f_2;
import ob.p_2;

public class SimpleCallback<T> implements f_2<T> {

    @Override
    public void onFailure(d_2<T> call, Throwable t) {
        onFailure(t);
    }

    @Override
    public void onResponse(d_2<T> call, a0_2<T> response) {
        // onSuccess runs only when d() holds and a() is non-null. Anything else is wrapped in p_2
        // and sent to onFailure.
        if (response.d() && response.a() != null) {
            onSuccess(response.a());
        } else {
            onFailure(call, new p_2(response));
        }
    }

    public void onSuccess(T body) {

    }

    public void onFailure(Throwable t) {
        t.printStackTrace();
    }
}
