/*
 * Turns a raw 16-bit RGB 565 frame buffer into a framed share image on a background thread.
 * doInBackground hands the buffer to processBuffer. processBuffer wraps the buffer in a bitmap and
 * draws it scaled and flipped into a mutable copy of the border_tall drawable. It then writes the
 * formatted score below the shot and compresses the result into a private app file whose name and
 * format come from the screen shot message. byteBuffer2Bytes separately expands 16-bit pixels into
 * 8-bit RGBA bytes through r, g and b.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.dormetix.doodlejump.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class GenerateScreenShotTask extends AsyncTask<ByteBuffer, Void, Void> {

	static final String TAG = "DoodleJumpDC";

	private OpenGL10Renderer.OpenGL10RendererDelegate delegate = null;

	// Message data
	Messages.MsgScreenShotData screenShotData;


	// Application context
	private Context mContext;

	/**
	 * The message supplies width, height, score value and output path; the context is needed for
	 * resources and openFileOutput.
	 */
	GenerateScreenShotTask(Context context, Messages.MsgScreenShotData inData, OpenGL10Renderer.OpenGL10RendererDelegate del) {
		super();
		screenShotData = inData;
		mContext = context;
		delegate = del;
	}


	@Override
	protected Void doInBackground(ByteBuffer... buffer) {

		// Only the first buffer passed to execute is used.
		processBuffer(buffer[0]);

		return null;

	}

	/**
	 * Moves the 5-bit red field up to 8 bits and adds 4 to land mid-step; word 0xFFFF gives 0xF8 +
	 * 4 = 252.
	 */
	private static int r(int word) {
		return ((word & 0x0000F800) >> 8) + 4;
	}

	/**
	 * Green has 6 bits, so the mid-step offset is 2; word 0xFFFF gives 0xFC + 2 = 254.
	 */
	private static int g(int word) {
		return ((word & 0x000007E0) >> 3) + 2;
	}

	private static int b(int word) {
		return ((word & 0x0000001F) << 3) + 4;
	}

	/**
	 * Masking each byte with 0xff stops sign extension of negative bytes from spilling into the
	 * upper bits of the word.
	 */
	private static int word(byte high, byte low) {
		return (high & 0xff) << 8 | low & 0xff;
	}

	public static byte[] byteBuffer2Bytes(ByteBuffer buffer, int size, int width, int height) {
		byte[] tofile = new byte[width * height * 4 * 2]; // *4 for alpha
		int index = 0;
		// Walks size bytes two at a time with the low byte first, so byte i+1 is the high half;
		// each pixel yields four output bytes with opaque alpha.
		for (int i = 0; i < size; i+=2) {
			int word = word(buffer.get(i + 1), buffer.get(i));
			int r = r(word);
			int g = g(word);
			int b = b(word);
			tofile[index++] = (byte) r;
			tofile[index++] = (byte) g;
			tofile[index++] = (byte) b;
			tofile[index++] = (byte) 0xff;
		}
		return tofile;
	}

	private void processBuffer(ByteBuffer buffer) {

		int w = screenShotData.width;
		int h = screenShotData.height;

		try {
			// Copy screen buffer to a bitmap and save it
			buffer.rewind();
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

			// copyPixelsFromBuffer reads from the buffer's current position, which is why it is
			// rewound first, and it throws if the buffer holds fewer than w*h*2 bytes.
			bmp.copyPixelsFromBuffer(buffer);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888; // important
			options.inMutable = true; // important
			options.inDither = false;
			// Canvas needs a mutable bitmap, hence inMutable; this decoded frame image is what
			// gets drawn on and saved.
			Bitmap border_tall = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.border_tall, options);

			Canvas canvas = new Canvas(border_tall);
			Matrix flipVerticalMatrix = new Matrix();
			// Scale the screen shot into the frame, flipped vertically
			flipVerticalMatrix.setScale(510f / bmp.getWidth(), -418f / bmp.getHeight());
			// The negative y scale flips the shot upward from y=0; after the translate its first
			// row sits at y=642 and its last near 642-418=224, filling a 510x418 box whose left
			// edge is at x=104.
			flipVerticalMatrix.postTranslate(104f, 642f);
			canvas.drawBitmap(bmp, flipVerticalMatrix, null);

			// Draw score
			Paint textPaint = new Paint();
			textPaint.setTypeface(OpenGL10Renderer.doodlerFont);
			textPaint.setTextSize(48);
			textPaint.setAntiAlias(true);
			textPaint.setARGB(255, 99, 152, 181); //0x6398b5
			textPaint.setTextAlign(Paint.Align.CENTER);

			// Groups digits, so 1234567 becomes "1,234,567" in an English locale, and that string
			// fills the placeholder of the share_image_score resource.
			String outString = String.format("%,d", screenShotData.value);
			String newString = String.format(mContext.getResources().getString(R.string.share_image_score), outString);
			int yF = 695;
			for (String line: newString.split("\n")) {
				canvas.drawText(line, 360, yF, textPaint);
				yF += 50;
			}

			FileOutputStream fos = null;

			try {
				fos = mContext.openFileOutput(screenShotData.path, Context.MODE_PRIVATE);
				// The format is picked by substring; a path with none of these extensions leaves
				// the opened file empty.
				if (screenShotData.path.contains(".jpg") || screenShotData.path.contains(".jpeg")) {
					border_tall.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} else if (screenShotData.path.contains(".png")) {
					border_tall.compress(Bitmap.CompressFormat.PNG, 100, fos);
				}

				border_tall.recycle();
				bmp.recycle();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

	}

}
