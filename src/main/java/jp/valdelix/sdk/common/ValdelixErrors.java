/*
 * Lists the SDK's error codes. ValdelixException takes its message from the code, and
 * ValdelixListenerContainer passes the number and message on to listeners.
 */
package jp.valdelix.sdk.common;

public class ValdelixErrors {

    // The value is the errorCode handed to the listeners, the message their description.
    public enum ErrorCode {
        /**
         * The numbers are grouped by thousand: 1xxx for setup and parameters, 2xxx for network and
         * login, 3xxx for ad content, 4xxx for tracking and reward, and 5xxx for applications.
         * ValdelixListenerContainer reports any error without a code of its own as 9999.
         */
        VALDELIX_SDK_VERSION_NOT_SUPPORTED(1001, "This Android version is not supported."),
        VALDELIX_NEED_TO_INITIALIZE(1002, "The SDK needs to be initialized."),
        VALDELIX_PARAMETER_ERROR(1003, "A parameter is invalid."),
        VALDELIX_NETWORK_ERROR(2001, "A network error occurred."),
        VALDELIX_AUTH_LOGIN_ERROR(2002, "Login failed."),
        VALDELIX_NO_AD_CONTENT(3001, "There is no ad to display."),
        VALDELIX_FREQUENCY_ZERO(3002, "The ad display frequency is zero."),
        VALDELIX_ADNATIVE_JSON_ERROR(3003, "The native ad data is invalid."),
        VALDELIX_AD_TRACKING_LIMITED(4001, "Ad tracking is limited."),
        VALDELIX_REWARD_CAN_NOT_USED(4002, "Reward can not be used."),
        VALDELIX_APPLICATION_NOT_FOUND(5001, "The application was not found."),
        VALDELIX_APPLICATION_INSTALL_ERROR(5002, "The application install could not be recorded."),
        VALDELIX_UNEXPECTED_ERROR(9999, "An unexpected error occurred.");

        private final int _value;
        private final String _message;

        ErrorCode(int value, String message) {
            _value = value;
            _message = message;
        }

        public int getValue() {
            return _value;
        }

        public String getMessage() {
            return _message;
        }
    }
}
