/*
 * Declares the service's action names and two remote calls, one fetching client configuration and
 * one sending an event batch, both throwing ApiException.
 */
package welrenex;

public interface ApiService {
    public enum ApiAction {
        PING,
        GET_CLIENT_CONFIG,
        GET_POST_CONFIG,
        CREATE_ACCOUNT,
        LOG_EVENT,
        LOG_ERROR,
        GET_ALL_COUNTRIES,
        GET_ALL_CULTURES,
        GET_OWNED_PROF,
        SAVE_MAN_ASS,
        SET_PRIM_PIC,
        VALIDATE_CREDS
    }
    public ClientConfig getClientConfig(ClientConfigRequest entry) throws ApiException;
    public ApiResponse logEvents(EventBatch req) throws ApiException;
}
