/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project): it only
 * makes the GL view the content view, as the engine does before the native game starts.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new Cocos2dxGLSurfaceView(this));
	}
}
