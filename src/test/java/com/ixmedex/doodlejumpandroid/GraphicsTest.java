/*
 * Calls the renderer's surface and frame methods as the GL thread would, with a GL10 from Gpu. It
 * then checks what the message handlers produced: texture ids, the raw screenshot buffer, and PNG
 * or JPEG files in the files directory. The files are checked by sampling pixels against colours
 * taken from resource images.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dormetix.doodlejump.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;

import standin.Gpu;

/** Plays the GL thread with the GPU stand-in, as a device does, and checks the pictures written. */
public class GraphicsTest extends AppTest {
	/** The stand-in's clear colour, as RGB 565 expands to 8 bits a channel. */
	private static final int SKY = 0xff4292d6;
	/**
	 * JUnit makes a new test object for each test, so each test has its own GL.
	 */
	private final GL10 gl = Gpu.newGL10();

	@Test
	public void scoremarkerTextureNeedsGlContext() {
		Messages.MsgGenerateScoremarkerTextureData data = new Messages.MsgGenerateScoremarkerTextureData();
		data.local_names = new String[] { "alice", "a name over eight" };
		data.recent_names = new String[] { "bob" };
		data.width = 128;
		data.height = 256;
		data.texture_multiplier = 2;
		data.status = data.texture_id = 7;
		NotificationCenter.receiveMessageFromNative(21, data, 0, 0);
		// Without a GL context the handler answers with status 0 and texture 0, overwriting both
		// 7s.
		assertEquals(0, data.status);
		assertEquals(0, data.texture_id);

		activity.renderer.onSurfaceCreated(gl, null);
		NotificationCenter.receiveMessageFromNative(21, data, 0, 0);
		assertEquals(1, data.status);
		// After onSurfaceCreated the texture is made and gets id 1.
		assertEquals(1, data.texture_id);
	}

	@Test
	public void frameReadsScreenShot() {
		capture();
		ByteBuffer buf = activity.renderer.screenShotBuffer;
		// 64 × 48 pixels at two bytes each gives 6144 bytes, and the position is left at the end.
		assertEquals(64 * 48 * 2, buf.position());
		// the sky blue in RGB 565, low byte first
		assertEquals(0x9a, buf.get(0) & 0xff);
		// Checks the first pixel's low byte and the last pixel's high byte.
		assertEquals(0x44, buf.get(64 * 48 * 2 - 1));
	}

	@Test
	public void sharesScoreOverScreenShot() throws Exception {
		capture();
		int frame = resource(R.drawable.border_tall).getPixel(0, 0);
		for (String name : new String[] { "shot.png", "shot.jpg" }) {
			Messages.MsgScreenShotData data = shot();
			data.value = 12345;
			data.path = name;
			NotificationCenter.receiveMessageFromNative(59, data, 0, 0);
			idle();
			// The share picture is 720 × 800 in either format; the file name's extension picks the
			// encoding.
			Bitmap b = written(name, name.endsWith("png") ? "image/png" : "image/jpeg", 720, 800);
			assertColor(frame, b.getPixel(20, 20));
			// (20, 20) lies in the frame and (359, 433) in the screenshot area.
			assertColor(SKY, b.getPixel(359, 433));
			assertTrue(textIn(b, 650, 760, frame));
		}
	}

	@Test
	public void levelUpPictureWithAndWithoutIcon() throws Exception {
		int frame = resource(R.drawable.border).getPixel(0, 0);
		int icon = resource(R.drawable.level_up_icon_batman_new52).getPixel(125, 125);
		for (int level = 1; level <= 2; level++) {
			Messages.MsgLevelUpImageData data = new Messages.MsgLevelUpImageData();
			data.level = level;
			data.path = "level" + level + ".png";
			NotificationCenter.receiveMessageFromNative(61, data, 0, 0);
			idle();
			Bitmap b = written(data.path, "image/png", 720, 720);
			assertColor(frame, b.getPixel(20, 20));
			// Level 2 has an icon at the centre; level 1 shows only the frame there.
			assertColor(level == 2 ? icon : frame, b.getPixel(359, 433));
			assertTrue(textIn(b, 220, 290, frame));
		}
	}

	private Messages.MsgScreenShotData shot() {
		Messages.MsgScreenShotData data = new Messages.MsgScreenShotData();
		data.width = 64;
		data.height = 48;
		return data;
	}

	/** 60 asks for the screen; the next frame reads it. */
	private void capture() {
		activity.renderer.onSurfaceCreated(gl, null);
		Messages.MsgScreenShotData data = shot();
		data.path = "screen.png";
		NotificationCenter.receiveMessageFromNative(60, data, 0, 0);
		idle();
		// This frame reads the requested screen into screenShotBuffer.
		activity.renderer.onDrawFrame(gl);
	}

	private Bitmap resource(int id) {
		return BitmapFactory.decodeResource(activity.getResources(), id);
	}

	private Bitmap written(String name, String mime, int w, int h) throws Exception {
		BitmapFactory.Options o = new BitmapFactory.Options();
		byte[] bytes = Files.readAllBytes(new File(activity.getFilesDir(), name).toPath());
		Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
		// outMimeType tells which encoder wrote the file, so a JPEG named .png would fail here.
		assertEquals(mime, o.outMimeType);
		assertEquals(w, b.getWidth());
		assertEquals(h, b.getHeight());
		return b;
	}

	private static boolean textIn(Bitmap b, int y0, int y1, int frame) {
		// True as soon as any pixel in rows y0 to y1-1 differs from the frame colour.
		for (int y = y0; y < y1; y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (!near(frame, b.getPixel(x, y))) return true;
		return false;
	}

	private static void assertColor(int expected, int actual) {
		assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), near(expected, actual));
	}

	/** Within a few steps a channel, as JPEG keeps flat colours. */
	private static boolean near(int a, int b) {
		// Compares all four 8-bit channels, alpha included. 0xff4292d6 and 0xff4494d2 differ by 4,
		// 2, 2 and 0 and count as near; a difference of 7 in any channel does not.
		for (int s = 0; s < 32; s += 8)
			if (Math.abs((a >> s & 0xff) - (b >> s & 0xff)) > 6) return false;
		return true;
	}
}
