/*
 * Holds one message's text, audio file name and length, thumbnail and session id, all set once by
 * the constructor and read through getters, with no setters.
 */
package net.zenvevan.ifamily.data;

/**
 * 消息文字和语音消息
 */
public class Message {

    private int id;
    private String time;
    private String text;
    private String audioFileName;
    private int audioFileLength;
    private boolean isOut;
    private String thumbNail;
    private int sessionId;

    public String getThumbNail() {
        return thumbNail;
    }


    /**
     * Parameter order differs from field order: sessionId comes second and isOut third, so
     * positional callers must follow this list rather than the declarations above.
     */
    public Message(int id, int sessionId, boolean isOut, String time, String text, String audioFileName, int audioFileLength, String thumbNail) {
        this.id = id;
        this.time = time;
        this.text = text;
        this.audioFileName = audioFileName;
        this.audioFileLength = audioFileLength;
        this.isOut = isOut;
        this.thumbNail = thumbNail;
        this.sessionId = sessionId;
    }

    public boolean isOut() {
        return isOut;
    }


    public int getId() {
        return id;
    }

    public int getSessionId() {
        return sessionId;
    }

    public String getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public String getAudioFileName() {
        return audioFileName;
    }

    public int getAudioFileLength() {
        return audioFileLength;
    }
}
