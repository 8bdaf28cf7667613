// Stand-in for the Agora Chat SDK's io.agora.chat.ImageMessageBody (not served).
package io.agora.chat;

public class ImageMessageBody extends MessageBody {
    private String remoteUrl;
    private String thumbnailUrl;

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
