/*
 * A plain GLSurfaceView built from a context, plus a Renderer interface that adds nothing to
 * GLSurfaceView's.
 */
package com.dalralor;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class CustomGLSurfaceView extends GLSurfaceView {
	public interface Renderer extends GLSurfaceView.Renderer {
	}

	public CustomGLSurfaceView(Context context) {
		super(context);
	}
}
