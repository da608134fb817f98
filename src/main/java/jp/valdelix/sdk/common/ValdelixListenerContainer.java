package jp.valdelix.sdk.common;

/**
 * One request's listener, in whichever style it was given, with the request code. Each event
 * goes to that listener, and to none when none was given.
 */
public class ValdelixListenerContainer {

    private final String _adRequestCode;
    private ValdelixWebViewListener _webViewListener;
    private ValdelixWebViewListener2 _webViewListener2;
    private boolean _canceled = false;

    public ValdelixListenerContainer(String adRequestCode, ValdelixConsts.AdModel adModel, String adLocation,
            ValdelixWebViewListener listener) {
        _adRequestCode = adRequestCode;
        _webViewListener = listener;
    }

    public ValdelixListenerContainer(String adRequestCode, ValdelixConsts.AdModel adModel, String adLocation,
            ValdelixWebViewListener2 listener) {
        _adRequestCode = adRequestCode;
        _webViewListener2 = listener;
    }

    public String getadRequestCode() {
        return _adRequestCode;
    }

    // null when the listener is of the first style
    public ValdelixWebViewListener2 getwebViewListener2() {
        return _webViewListener2;
    }

    public boolean isCanceled() {
        return _canceled;
    }

    public void OnOpened() {
        if (_webViewListener != null) {
            _webViewListener.OnOpened();
        }
        if (_webViewListener2 != null) {
            _webViewListener2.onOpened(this);
        }
    }

    public void OnLoaded() {
        if (_webViewListener2 != null) {
            _webViewListener2.onLoaded(this);
        }
    }

    // The code and description come from a ValdelixException's ErrorCode; any other error is
    // unexpected.
    public void OnFailedOpen(Throwable error) {
        ValdelixErrors.ErrorCode code = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR;
        String description = error != null ? error.getMessage() : code.getMessage();
        if (error instanceof ValdelixException && ((ValdelixException) error).getErrorCode() != null) {
            code = ((ValdelixException) error).getErrorCode();
        }
        OnFailedOpen(code.getValue(), description, error);
    }

    // A failure after the open (a video that stops playing). The first style has no such event,
    // so it hears that the ad closed with the error.
    public void OnFailed(Throwable error) {
        ValdelixErrors.ErrorCode code = error instanceof ValdelixException && ((ValdelixException) error).getErrorCode() != null
                ? ((ValdelixException) error).getErrorCode() : ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR;
        if (_webViewListener != null) {
            _webViewListener.OnClosedWithError(code.getValue(), code.getMessage());
        }
        if (_webViewListener2 != null) {
            _webViewListener2.onFailed(this, code.getValue(), code.getMessage(), error);
        }
    }

    // A video ad starts or stops using sound: only the third style hears it.
    public void OnSoundUseStarted() {
        if (_webViewListener2 instanceof ValdelixWebViewListener3) {
            ((ValdelixWebViewListener3) _webViewListener2).onSoundUseStarted(this);
        }
    }

    public void OnSoundUseFinished() {
        if (_webViewListener2 instanceof ValdelixWebViewListener3) {
            ((ValdelixWebViewListener3) _webViewListener2).onSoundUseFinished(this);
        }
    }

    public void OnFailedOpen(int errorCode, String description, Throwable error) {
        if (_webViewListener != null) {
            _webViewListener.OnFailedOpen(error);
        }
        if (_webViewListener2 != null) {
            _webViewListener2.onFailedOpen(this, errorCode, description, error);
        }
    }

    public void OnClosed() {
        if (_webViewListener != null) {
            _webViewListener.OnClosed();
        }
        if (_webViewListener2 != null) {
            _webViewListener2.onClosed(this);
        }
    }

    public void OnClosedWithError(int errorCode, String description) {
        if (_webViewListener != null) {
            _webViewListener.OnClosedWithError(errorCode, description);
        }
        if (_webViewListener2 != null) {
            _webViewListener2.onClosedWithError(this, errorCode, description);
        }
    }
}
