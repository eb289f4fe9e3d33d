// Replacement for the simplecropimage CropImage activity: with no screen, crops the image at IMAGE_PATH (a centred square when circleCrop is given, else the whole image) and hands the crop back as its callers read it.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Result: extra IMAGE_PATH (the source file, left as it is), float extras x1, y1, x2, y2 (the
 * crop rectangle in the source's pixels, for the upload), and the cropped picture as a JPEG in
 * external storage's test.jpg, which the callers open and delete. Cancelled when the image
 * cannot be read or written.
 */
public class CropImage extends Activity {
	public static final String IMAGE_PATH = "image-path";
	public static final String SCALE = "scale";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra(IMAGE_PATH);
		Bitmap source = path != null ? BitmapFactory.decodeFile(path) : null;
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		int x1 = 0;
		int y1 = 0;
		// The crop is fixed; the aspectX, aspectY, outputX, outputY and SCALE extras the library
		// activity reads are ignored here.
		if (getIntent().hasExtra("circleCrop")) {
			int side = Math.min(width, height);
			x1 = (width - side) / 2;
			y1 = (height - side) / 2;
			width = side;
			height = side;
		}
		Bitmap cropped = Bitmap.createBitmap(source, x1, y1, width, height);
		File out = new File(Environment.getExternalStorageDirectory(), "test.jpg");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent data = new Intent();
		data.putExtra(IMAGE_PATH, path);
		data.putExtra("x1", (float) x1);
		data.putExtra("y1", (float) y1);
		data.putExtra("x2", (float) (x1 + width));
		data.putExtra("y2", (float) (y1 + height));
		setResult(RESULT_OK, data);
		finish();
	}
}
