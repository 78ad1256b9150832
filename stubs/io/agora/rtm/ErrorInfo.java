package io.agora.rtm;

/**
 * Stand-in for Agora's ErrorInfo (messaging service not served by any registry): why an RTM call
 * failed.
 */
public class ErrorInfo {
    private final int mErrorCode;
    private final String mErrorDescription;

    public ErrorInfo(int errorCode, String errorDescription) {
        mErrorCode = errorCode;
        mErrorDescription = errorDescription;
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }

    @Override
    public String toString() {
        return "ErrorInfo{errorCode=" + mErrorCode + ", errorDescription='" + mErrorDescription + "'}";
    }
}
