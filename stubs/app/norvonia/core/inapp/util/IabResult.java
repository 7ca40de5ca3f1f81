// Stand-in for the in-app billing helper's result of a billing service call (the billing service is not served).
package app.norvonia.core.inapp.util;

/**
 * The response code of a billing call with its message; 0 is success.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + mMessage + " (" + mResponse + ")"; }
}
