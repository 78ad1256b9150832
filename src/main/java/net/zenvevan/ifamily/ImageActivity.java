/*
 * Shows one message photo by id, taken from a local file whose path comes from
 * MyUtil.createMsgPhotoFileName. If that file is missing, it fetches base64 data through
 * "get_image", writes it to the same path and displays it, so later visits read the file. Touch
 * input drives a small state machine, so one finger pans and two fingers pinch-zoom. Each move
 * rebuilds the display matrix from a snapshot taken when the gesture started.
 */
package net.zenvevan.ifamily;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageActivity extends AppCompatActivity implements View.OnTouchListener
{

	public static String TAG = "ImageViewer";

	private ImageView imageView;
	/**
	 * The matrix applied to the image; savedMatrix is its snapshot at gesture start, and every
	 * move recomputes from that snapshot so changes do not pile up per event.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Gesture state: DRAG after one finger goes down, ZOOM after a second finger lands far enough
	 * away, NONE after any finger lifts.
	 */
	int mode = NONE;

	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	private ScaleGestureDetector scaleGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState!=null) {
			Log.d (getLocalClassName(), "restarted, exiting");
			MyUtil.restartApp(this);
			return;
		}
		setContentView (R.layout.activity_image);
		imageView = findViewById (R.id.myImage);

		imageView.setScaleType (ImageView.ScaleType.FIT_CENTER);

		imageView.setOnTouchListener (this);

		int id = getIntent().getIntExtra("id", 0);
		String filePath = MyUtil.createMsgPhotoFileName (id);
		File file = new File (filePath);
		if (file.exists()) {
			Log.d(TAG, "file size="+file.length());
			showImage (filePath);
		} else {
			PairList params = new PairList ("message", "get_image");
			params.add ("id", ""+id);
			JsonResponseHandler.sendHTTPRequest (this, params, null, new JsonResponseHandler()
			{
				@Override
				public void handleSuccess (JSONObject response)
						throws JSONException
				{
					byte[] bytes = Base64.decode(
							response.getString("data"),0);

					String fileName = MyUtil.createMsgPhotoFileName (id);
					try (FileOutputStream fos = new FileOutputStream (fileName))
					{
						fos.write (bytes);
						fos.flush();

						showImage (fileName);
					}
					catch (IOException e)
					{
						Log.d (TAG, "can't write image file<"+fileName+">");
						// Removing the partly written file keeps the exists check from treating it
						// as a cached image, so the next visit downloads it again.
						new File (fileName).delete();
					}

				}
			});
		}
	}

	private void showImage (String filePath) {
		Bitmap bm = BitmapFactory.decodeFile(filePath);

		// Images wider than tall by more than 50 pixels are turned 90 degrees: 1000x600 is
		// rotated, but 620x600 is not.
		if (bm!=null && bm.getWidth()>bm.getHeight()+50) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		}

		// decodeFile gives null for an unreadable file, and then the view is left unchanged.
		if (bm!=null) {
			imageView.setImageBitmap (bm);
		}
	}

	@Override
	public boolean onTouch (View v, MotionEvent event)
	{
        ImageView view = (ImageView)v;
		// FIT_CENTER is only the initial layout; setImageMatrix below takes effect only in MATRIX
		// mode.
		view.setScaleType (ImageView.ScaleType.MATRIX);

		// Masking removes the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// match for whichever finger moved.
		switch (event.getAction()&MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				Log.d(TAG, "mode=DRAG" );
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one of two fingers ends the gesture instead of switching back to drag,
				// so the remaining finger does nothing until a new touch.
				mode = NONE;
				Log.d(TAG, "mode=NONE" );
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				Log.d(TAG, "oldDist=" + oldDist);
				// Fingers closer than 5 pixels are ignored to avoid dividing by a near-zero
				// distance when scaling.
				if (oldDist > 5f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
					Log.d(TAG, "mode=ZOOM" );
				}
				break;
			case MotionEvent.ACTION_UP:
				mode = NONE;
				Log.d(TAG, "mode=NONE" );
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					matrix.set(savedMatrix);
					// only move while the view's left edge is within this offset
					if (view.getLeft()>=-392){
						matrix.postTranslate(event.getX() - start.x,
								event.getY() - start.y);
					}
				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					Log.d(TAG, "newDist=" + newDist);
					if (newDist > 5f) {
						matrix.set(savedMatrix);
						// For example, oldDist 100 and newDist 150 give 1.5, which enlarges by
						// half around the midpoint recorded at the second touch.
						float scale = (newDist / oldDist); // scale > 1 zooms in, scale < 1 zooms out
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}
				break;
		}

		view.setImageMatrix(matrix); //display the transformation on screen

		// Returning true consumes the event, so later move and up events for the gesture keep
		// arriving here.
		return true;
	}

	/**
	 * Distance between the first two pointers, so it needs two fingers down; (0,0) and (30,40)
	 * give 50.
	 */
	private float spacing(MotionEvent event) {
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Stores the average of the first two pointer positions in the given point, which serves as
	 * the pivot for zoom scaling.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}
