// Stand-in for the Agora Chat SDK's io.agora.chat.ChatOptions (not served).
package io.agora.chat;

public class ChatOptions {
    private String appKey;
    private boolean autoLogin = true;
    private boolean useAgoraChatDomain;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * Stored only: nothing reads autoLogin or the domain flag.
     */
    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setUseAgoraChatDomain(boolean useAgoraChatDomain) {
        this.useAgoraChatDomain = useAgoraChatDomain;
    }
}
