/*
 * Wrapper, not itself a View, that builds its content in initView and exposes it through getView,
 * with methods to start and stop authorization.
 */
package utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class AuthFunctionView {

    /**
     * Every constructor ignores its attributes and calls initView before subclass field
     * initializers run, so initView must not rely on those fields.
     */
    public AuthFunctionView(Context context) {
        initView(context);
    }
    public AuthFunctionView(Context context, AttributeSet attrs) {
        initView(context);
    }
    public AuthFunctionView(Context context, AttributeSet attrs, int defStyleAttr) {
        initView(context);
    }

    protected abstract void initView(Context context);

    /**
     * Get the main view object of this custom view
     *
     * @return the main view
     */
    public abstract View getView();

    public abstract void startAuthorizeFunction();
    public abstract void stopAuthorizeFunction();
}
