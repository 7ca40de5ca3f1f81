package app.norvonia.core.inapp.util;

/**
 * Exception thrown when something went wrong with in-app purchase
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        // No underlying cause is recorded.
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    /**
     * Takes the message from r, so r must not be null; the cause may be null.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult of the failed operation. */
    public IabResult getResult() {
        return mResult;
    }
}
