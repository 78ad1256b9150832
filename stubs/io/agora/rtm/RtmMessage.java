package io.agora.rtm;

/**
 * Stand-in for Agora's RtmMessage (messaging service not served by any registry): a text message,
 * made by RtmClient.createMessage.
 */
public class RtmMessage {
    private String mText;

    RtmMessage() {
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
