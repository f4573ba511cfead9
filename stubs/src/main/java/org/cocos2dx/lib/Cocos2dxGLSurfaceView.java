// Stand-in for the cocos2d-x engine's GL surface (org.cocos2dx.lib.Cocos2dxGLSurfaceView):
// a plain GLSurfaceView with no renderer; it only holds the game's place in the layout.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(final Context context) {
        super(context);
    }
}
