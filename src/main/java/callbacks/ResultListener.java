package callbacks;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * The success listener of a Task under the name the app's callbacks use.
 */
public interface ResultListener extends OnSuccessListener<Object> {
    void onResult(Object result);

    @Override
    default void onSuccess(Object result) { onResult(result); }
}
