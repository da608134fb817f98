package jp.obririx.android.common.iab.util;

/**
 * The outcome of an in-app billing operation: a billing response code (0 is success) or one of
 * IabHelper's own negative codes, and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
