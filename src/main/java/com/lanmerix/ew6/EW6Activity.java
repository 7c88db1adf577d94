/*
 * Hosts the game: it loads the native library, fills the screen with a GLSurfaceView and, at
 * creation, sets up analytics and starts a silent promotion check. The activity and the view are
 * kept in statics so that other code can reach them. They are assigned in onCreate and stay null
 * until it runs. onResume and onPause forward the lifecycle to both the GL view and analytics.
 */
package com.lanmerix.ew6;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.lanmerix.lib.ecUmeng;
import com.lanmerix.promotion.ecIabEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EW6Activity extends Activity {
    public static GLSurfaceView mGLView;
    private static EW6Activity mActivity;

    static {
        // Runs when the class loads, so the library is in place before any native method is
        // called.
        System.loadLibrary("ew6");
    }

    /**
     * Implemented in the native library; the tests show it receives the promotion reply, the order
     * number and the product id.
     */
    public static native void nativeDecryptText(String text, String orderNum, int productId);

    /**
     * Returns the most recently created instance; both getters hand back the same object.
     */
    public static Activity GetActivity() {return mActivity;}
    public static Context GetContext() {return mActivity;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mGLView = new GLSurfaceView(this);
        // The engine draws through its native library; this renderer only lets the GL thread run,
        // so that queueEvent works.
        mGLView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {}
            @Override
            public void onDrawFrame(GL10 gl) {}
        });
        setContentView(mGLView);
        // The tests find this key in the shared preferences file umeng_common_config.
        ecUmeng.init(this, "YOUR_UMENG_APPKEY", null, false);
        // false asks for the silent check; its reply reaches nativeDecryptText on the GL thread.
        new ecIabEvent(getApplicationInfo(), "ew6").CheckIabEventFromServer(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
        ecUmeng.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLView.onPause();
        ecUmeng.onPause(this);
    }
}
