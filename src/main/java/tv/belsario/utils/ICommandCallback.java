package tv.belsario.utils;

/**
 * Result of an asynchronous command: exactly one of the two is called.
 */
public interface ICommandCallback<T> {
    void onSuccess(T result);

    void onFailure(BelsarioError error);
}
