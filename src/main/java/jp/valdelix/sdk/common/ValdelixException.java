package jp.valdelix.sdk.common;

public class ValdelixException extends Exception {

    private final ValdelixErrors.ErrorCode _errorCode;

    public ValdelixException(ValdelixErrors.ErrorCode errorCode) {
        super(errorCode.getMessage());
        _errorCode = errorCode;
    }

    public ValdelixException(String message) {
        super(message);
        _errorCode = null;
    }

    // null when the exception was made from a message alone
    public ValdelixErrors.ErrorCode getErrorCode() {
        return _errorCode;
    }
}
