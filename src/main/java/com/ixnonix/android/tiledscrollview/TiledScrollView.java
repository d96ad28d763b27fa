package com.ixnonix.android.tiledscrollview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixnonix.android.transportmapbangkok.AppSettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows one page of a map as a grid of JPEG tiles named bitmap_<col>_<row>.jpg in the page's
 * folder. Only the tiles in view are held; they are decoded off the UI thread and the others are
 * freed. A drag pans, a double tap zooms in (2x) and the next one back, rotatePage turns the page
 * a quarter turn.
 */
public class TiledScrollView extends View {

	/**
	 * Zoom used after the first double tap; normal zoom is 1.
	 */
	private static final float ZOOM_IN = 2f;

	/**
	 * One background thread decodes the tiles for every view.
	 */
	private static final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
		// A daemon thread, so a pending decode never keeps the process alive on exit.
		Thread t = new Thread(r, "TiledScrollView tiles");
		t.setDaemon(true);
		return t;
	});

	/**
	 * True at normal zoom, so the next OnDoubleTap zooms in; the screens set it true on a page
	 * change, which returns to normal zoom.
	 */
	public boolean doubleTap = true;

	private final int tileWidth;
	private final int tileHeight;
	private int pageWidth = 0;
	private int pageHeight = 0;
	private String path;
	/**
	 * False while the screen swaps the page (setpageChangingFlag(false)); nothing is loaded or
	 * drawn then.
	 */
	private boolean pageReady = true;

	private float zoom = 1f;
	/**
	 * Quarter turns clockwise, 0 to 3.
	 */
	private int rotation = 0;
	/**
	 * Offset of the view's top left inside the zoomed, rotated page, in screen pixels.
	 */
	private float panX = 0;
	private float panY = 0;

	/**
	 * Loaded tiles, touched only on the UI thread.
	 */
	private final Map<Tile, Bitmap> tiles = new HashMap<Tile, Bitmap>();
	/**
	 * Tiles asked of the loader and not back yet.
	 */
	private final Set<Tile> loading = ConcurrentHashMap.newKeySet();
	/**
	 * Raised whenever the loaded tiles are thrown away, so results for the old page are dropped.
	 */
	private volatile int generation = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Matrix matrix = new Matrix();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final GestureDetector gestureDetector;
	private OnTapListener onTapListener;

	public TiledScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Properties properties = AppSettings.getProperties(context);
		// The settings must hold tile_width and tile_height as integers, or parseInt throws
		// NumberFormatException and the view cannot be built.
		tileWidth = Integer.parseInt(properties.getProperty("tile_width"));
		tileHeight = Integer.parseInt(properties.getProperty("tile_height"));
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is what lets the detector go on to report scrolls and
				// taps for this gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The detector gives the previous position minus the current one, so adding it
				// moves the view's window against the finger and the page follows it.
				panX += distanceX;
				panY += distanceY;
				update();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (onTapListener != null)
					onTapListener.OnSingleTap();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (onTapListener != null)
					onTapListener.OnDoubleTap();
				return true;
			}
		});
	}

	public void setOnTapListener(OnTapListener listener) {
		onTapListener = listener;
	}

	/**
	 * The folder holding the page's tiles, ending in "/".
	 */
	public void setPageChangePath(String path) {
		// The same path keeps the loaded tiles; a null path always frees them.
		if (path != null && path.equals(this.path))
			return;
		this.path = path;
		freeTiles();
	}

	/**
	 * false marks a page change under way, true its end.
	 */
	public void setpageChangingFlag(boolean ready) {
		pageReady = ready;
		update();
	}

	/**
	 * Frees every loaded tile and takes the new page size in pixels.
	 */
	public void cleanupOldTiles(int height, int width) {
		freeTiles();
		pageHeight = height;
		pageWidth = width;
		update();
	}

	/**
	 * Shows the new page, of the given size in pixels, from its top left, unturned, at normal
	 * zoom.
	 */
	public void pageChange(int height, int width) {
		freeTiles();
		pageHeight = height;
		pageWidth = width;
		zoom = 1f;
		doubleTap = true;
		rotation = 0;
		panX = 0;
		panY = 0;
		update();
	}

	public boolean isTilesLoading() {
		return !loading.isEmpty();
	}

	/**
	 * Zooms in about the middle of the view, or back to normal when already zoomed in.
	 */
	public void OnDoubleTap() {
		// Taken from the current matrix, before the zoom changes, so the same page point stays in
		// the middle.
		float[] center = pageAtViewCenter();
		zoom = doubleTap ? ZOOM_IN : 1f;
		doubleTap = !doubleTap;
		centerOn(center);
	}

	/**
	 * Turns the page a quarter turn clockwise, keeping the middle of the view in place.
	 */
	public void rotatePage() {
		float[] center = pageAtViewCenter();
		rotation = (rotation + 1) % 4;
		centerOn(center);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!pageReady || path == null)
			return;
		canvas.save();
		canvas.concat(matrix);
		RectF dst = new RectF();
		for (Map.Entry<Tile, Bitmap> entry : tiles.entrySet()) {
			Tile tile = entry.getKey();
			Bitmap bitmap = entry.getValue();
			// Tiles are placed in unturned page pixels; the matrix turns, zooms and pans them. The
			// bitmap's own size is used, so a short edge tile is not stretched to a full tile.
			float left = tile.x * tileWidth;
			float top = tile.y * tileHeight;
			dst.set(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
			canvas.drawBitmap(bitmap, null, dst, paint);
		}
		canvas.restore();
	}

	/**
	 * Page point (x, y) under the middle of the view.
	 */
	private float[] pageAtViewCenter() {
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		float[] point = { getWidth() / 2f, getHeight() / 2f };
		inverse.mapPoints(point);
		return point;
	}

	/**
	 * Pans so that the page point lies in the middle of the view, as far as the page allows.
	 */
	private void centerOn(float[] pagePoint) {
		// Pan is zeroed first so the mapped point is its place in the whole zoomed page; update
		// then clamps the pan, which is why the centering stops at the page edge.
		panX = 0;
		panY = 0;
		buildMatrix();
		float[] point = pagePoint.clone();
		matrix.mapPoints(point);
		panX = point[0] - getWidth() / 2f;
		panY = point[1] - getHeight() / 2f;
		update();
	}

	/**
	 * Page to screen: rotate, move the rotated page back to the origin, zoom, pan.
	 */
	private RectF buildMatrix() {
		RectF bounds = new RectF(0, 0, pageWidth, pageHeight);
		matrix.setRotate(90 * rotation);
		matrix.mapRect(bounds);
		// Turning about the origin moves the page into negative space: a 600 x 800 page turned
		// once spans x -800 to 0, so it is shifted 800 to the right.
		matrix.postTranslate(-bounds.left, -bounds.top);
		matrix.postScale(zoom, zoom);
		matrix.postTranslate(-panX, -panY);
		return bounds;
	}

	/**
	 * Keeps the pan within the page, frees the tiles out of view, asks for the missing ones in
	 * view and redraws.
	 */
	private void update() {
		// First pass only gives the turned page size; the pan is clamped and the matrix rebuilt
		// with it. A 600-pixel-wide page at zoom 2 in a 480-pixel view allows panX 0 to 720.
		RectF bounds = buildMatrix();
		float maxX = Math.max(0, bounds.width() * zoom - getWidth());
		float maxY = Math.max(0, bounds.height() * zoom - getHeight());
		panX = Math.max(0, Math.min(panX, maxX));
		panY = Math.max(0, Math.min(panY, maxY));
		buildMatrix();
		if (pageReady && path != null && getWidth() > 0 && getHeight() > 0
				&& pageWidth > 0 && pageHeight > 0) {
			Matrix inverse = new Matrix();
			matrix.invert(inverse);
			RectF visible = new RectF(0, 0, getWidth(), getHeight());
			inverse.mapRect(visible);
			// The view mapped back into page pixels gives the tile range. With 256-pixel tiles, a
			// right edge at 512 gives ceil(2) - 1 = 1, so tile 2, which starts at 512, is not
			// asked for.
			int firstCol = Math.max(0, (int) Math.floor(visible.left / tileWidth));
			int firstRow = Math.max(0, (int) Math.floor(visible.top / tileHeight));
			// The page's last column: a 600-pixel page gives 599 / 256 = 2, so columns 0 to 2.
			int lastCol = Math.min((pageWidth - 1) / tileWidth, (int) Math.ceil(visible.right / tileWidth) - 1);
			int lastRow = Math.min((pageHeight - 1) / tileHeight, (int) Math.ceil(visible.bottom / tileHeight) - 1);

			for (Iterator<Map.Entry<Tile, Bitmap>> it = tiles.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Tile, Bitmap> entry = it.next();
				if (!inRange(entry.getKey(), firstCol, firstRow, lastCol, lastRow)) {
					// Recycled before removal, so out-of-view tiles free their memory at once.
					entry.getValue().recycle();
					it.remove();
				}
			}
			// A tile dropped here is skipped by the loader if still queued, and recycled if its
			// decode is already done.
			loading.removeIf(tile -> !inRange(tile, firstCol, firstRow, lastCol, lastRow));

			for (int row = firstRow; row <= lastRow; row++) {
				for (int col = firstCol; col <= lastCol; col++) {
					Tile tile = new Tile(col, row);
					// add returns false when the tile is already asked for, so a tile is never
					// queued twice.
					if (!tiles.containsKey(tile) && loading.add(tile))
						load(tile, path + "bitmap_" + col + "_" + row + ".jpg");
				}
			}
		}
		invalidate();
	}

	private static boolean inRange(Tile tile, int firstCol, int firstRow, int lastCol, int lastRow) {
		return tile.x >= firstCol && tile.x <= lastCol && tile.y >= firstRow && tile.y <= lastRow;
	}

	/**
	 * Decodes the tile file on the loader thread and hands it to the UI thread. A missing file
	 * gives no bitmap and the tile stays empty.
	 */
	private void load(final Tile tile, final String file) {
		// Taken when the load is asked for; a later freeTiles makes the result stale.
		final int gen = generation;
		loader.execute(() -> {
			// Checked before decoding so a stale or out-of-view tile costs no decode.
			if (gen != generation || !loading.contains(tile))
				return;
			Bitmap decoded = null;
			// A missing file throws FileNotFoundException, an IOException; undecodable data makes
			// decodeStream return null.
			try (FileInputStream in = new FileInputStream(file)) {
				decoded = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				// no tile file: the tile stays empty
			}
			final Bitmap bitmap = decoded;
			handler.post(() -> {
				// Worked out before the null check so a failed decode still leaves the loading
				// set.
				boolean wanted = gen == generation && loading.remove(tile) && pageReady;
				if (bitmap == null)
					return;
				if (!wanted) {
					bitmap.recycle();
					return;
				}
				tile.bitmapWidth = bitmap.getWidth();
				tile.bitmapHeight = bitmap.getHeight();
				// A tile loaded twice recycles the earlier bitmap.
				Bitmap old = tiles.put(tile, bitmap);
				if (old != null)
					old.recycle();
				invalidate();
			});
		});
	}

	/**
	 * Recycles every loaded tile and drops the pending loads.
	 */
	private void freeTiles() {
		// Raised first, so decodes already running see the change and drop their result.
		generation++;
		loading.clear();
		for (Bitmap bitmap : tiles.values())
			bitmap.recycle();
		tiles.clear();
		invalidate();
	}
}
