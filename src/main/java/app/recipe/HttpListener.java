package app.recipe;

/**
 * type is the request's command code, or 0 when it could not be read
 */
public interface HttpListener
{
    //notifica el resultado de un post
    void onHttpCompleted(int type, String response);
    //notifica el inicio de un post
    void onHttpInProgress(int type);
    //notifica un error al intentar un post
    void onHttpError(int type);
};
