// Stand-in for the Agora Chat SDK's io.agora.ValueCallBack (not served); called members only.
package io.agora;

public interface ValueCallBack<T> {
    void onSuccess(T value);

    void onError(int code, String error);
}
