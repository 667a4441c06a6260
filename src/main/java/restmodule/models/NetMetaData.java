package restmodule.models;

/**
 * Identifies a request made through the Net facade: which request (requestId) and which screen
 * asked for it (hashCode), so the answer reaches that screen only.
 */
public class NetMetaData {

    private int requestId;
    private int hashCode;

    public NetMetaData(int requestId, int hashCode) {
        this.requestId = requestId;
        this.hashCode = hashCode;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getHashCode() {
        return hashCode;
    }
}
