package announcementnet;

/**
 * Result handler for the announcement requests: a value on success, or a code and a message.
 */
public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(String code, String message);
}
