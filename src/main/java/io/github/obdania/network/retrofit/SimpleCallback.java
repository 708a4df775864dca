package io.github.obdania.network.retrofit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class SimpleCallback<T> implements Callback<T> {

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFailure(t);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // onSuccess runs only when the response is successful with a body. Anything else is wrapped
        // in an HttpException and sent to onFailure.
        if (response.isSuccessful() && response.body() != null) {
            onSuccess(response.body());
        } else {
            onFailure(call, new HttpException(response));
        }
    }

    public void onSuccess(T body) {

    }

    public void onFailure(Throwable t) {
        t.printStackTrace();
    }
}
