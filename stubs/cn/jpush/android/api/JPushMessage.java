package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for JPush's JPushMessage (push service not served by any registry): the answer to an
 * alias or tag operation, with the caller's sequence number.
 */
public class JPushMessage {
    private final int mSequence;
    private final int mErrorCode;
    private final String mAlias;
    private final Set<String> mTags;

    public JPushMessage(int sequence, int errorCode, String alias, Set<String> tags) {
        mSequence = sequence;
        mErrorCode = errorCode;
        mAlias = alias;
        mTags = tags;
    }

    public int getSequence() {
        return mSequence;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getAlias() {
        return mAlias;
    }

    @Override
    public String toString() {
        return "JPushMessage{sequence=" + mSequence + ", errorCode=" + mErrorCode + ", alias=" + mAlias
                + ", tags=" + mTags + "}";
    }
}
