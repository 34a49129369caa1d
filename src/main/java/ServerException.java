/**
 * Unchecked exception whose message names the failed query or configuration check.
 */
public class ServerException extends IllegalArgumentException {

    public ServerException() {
        super();
    }

    public ServerException(String errorMessage) {
        super(errorMessage);
    }

}
