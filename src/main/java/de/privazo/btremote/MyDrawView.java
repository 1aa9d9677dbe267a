package de.privazo.btremote;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import de.privazo.btremote.Widget.Area;

/**
 * Draws the Area tree read from a layout file, and lays it out again on every size change.
 */
public class MyDrawView extends View {

    final static String TAG = "BtR";
    Area rootview;

    /** constructor for the DrawView
     *
     * @param fpath filename for the topmost view
     */
	public MyDrawView( Context context, String fpath ) throws Exception {
		super( context );
		// Parse errors propagate, and onCreate then finishes the activity.
		rootview = Area.newRootViewFromFile( fpath );
	}

	@Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
		Log.d(TAG, String.format("MyDrawView.onSizeChanged(%d,%d,%d,%d)", w, h, oldw, oldh) );
		super.onSizeChanged( w, h, oldw, oldh );

		// subtract padding sizes
		int l = getPaddingLeft();
		int r = getPaddingRight();
		int t = getPaddingTop();
		int b = getPaddingBottom();

        /** do a complete layout estimation for all needed areas
        */
		rootview.calcLayoutSizes();
        /** do the second layout pass to assign X/Y coordinates
        */
		rootview.setGeometry( 0, 0, w-l-r, h-t-b ); // set coordinates of area.
	}

	@Override
    protected void onDraw( Canvas canvas ) {
		Log.d(TAG, "MyDrawView.onDraw");
		super.onDraw( canvas );
        /** draw the root area
        */
		rootview.draw( canvas );
	}

}
