// Stand-in for the Agora Chat SDK's io.agora.CallBack (not served); called members only.
package io.agora;

public interface CallBack {
    void onSuccess();

    void onError(int code, String error);

    default void onProgress(int progress, String status) {}
}
