/*
 * Lets the user pick photos from the device's image library in a three-column grid and returns the
 * chosen file paths to the caller. onCreate builds the grid and starts a background task that
 * queries the media store, newest first, and publishes each row as a LoadedImage. On the UI thread
 * each published image is appended to the adapter, so the grid fills bit by bit while the
 * title-bar spinner runs. A tap toggles an image's selection flag, which getView shows as a red or
 * gray background. OK returns the selected paths under PATHS_STR_ARR, and Cancel returns
 * RESULT_CANCELED.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class LoadImagesViaGridActivity extends Activity 
	implements OnItemClickListener {

	/**
	 * Intent extra key under which OK returns the selected paths as a String ArrayList; the extra
	 * is absent when nothing was selected.
	 */
	public static final String PATHS_STR_ARR = "PATHS";
	
	private ImageAdapter mImageAdapter;
	private GridView mGridView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		
		// The indeterminate progress feature must be requested before setContentView; the spinner
		// is switched on at the end of onCreate and off in onPostExecute.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_load_images_grid);
		
		mGridView = (GridView) findViewById(R.id.gridView);
		
		//cancel button -----------------------------------------------

		final Button cancelButton = (Button) findViewById(R.id.gridViewBTCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		//ok button -----------------------------------------------

		final Button okButton = (Button) findViewById(R.id.gridViewBTOK);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> resultPaths = getResultPaths();
				
				// getResultPaths gives null rather than an empty list when nothing is selected, so
				// null is checked first; either way the result code is RESULT_OK, and the caller
				// tells "nothing chosen" by the missing extra.
				if (resultPaths != null && resultPaths.size() > 0) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra(PATHS_STR_ARR, resultPaths);
					setResult(RESULT_OK, returnIntent);
				}
				else {
					setResult(RESULT_OK);
				}

				finish();
			}
		});

		mGridView.setNumColumns(3);
		mGridView.setClipToPadding(false);
		mGridView.setOnItemClickListener(this);
		mImageAdapter = new ImageAdapter();
		mGridView.setAdapter(mImageAdapter);
		
		setProgressBarIndeterminateVisibility(true);

		loadImages();
	}
	
	/**
	 * Walks the adapter in display order, so paths come back newest first, as loaded; returns null
	 * instead of an empty list when no image is selected.
	 */
	private ArrayList<String> getResultPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		
		for (int i=0; i<mImageAdapter.getCount(); ++i) {
			LoadedImage image = (LoadedImage) mImageAdapter.getItem(i);
			
			if (image.isSelected()) {
				paths.add(image.getPath());
			}
		}
		
		if (paths.size() > 0) {
			return paths;
		}
		else {
			return null;
		}
	}

	private void loadImages() {
		new LoadImagesFromSDCard().execute();
	}

	/**
	 * Runs on the UI thread via onProgressUpdate; the adapter is refreshed after each image so the
	 * grid grows as rows arrive.
	 */
	private void addImage(LoadedImage... value) {
		for (LoadedImage image : value) {
			mImageAdapter.addPhoto(image);
			mImageAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Flips the flag on the LoadedImage held by the adapter; notifyDataSetChanged then redraws
		// the grid so getView repaints the background.
		LoadedImage loadedImage = (LoadedImage) mImageAdapter.getItem(position);
		
		if (!loadedImage.isSelected()) {
			loadedImage.setSelected(true);
		}
		else {
			loadedImage.setSelected(false);
		}
		
		mImageAdapter.notifyDataSetChanged();
	}
	
	/**
	 * One media-store row: its id, its file path and whether the user has selected it; selection
	 * starts false.
	 */
	private class LoadedImage {
		private long    mId = 0;
		private String  mPath = "";
		private boolean mSelected = false;
		
		LoadedImage(long id, String path) {
			setId(id);
			setPath(path);
		}
		
		public boolean isSelected() {
			return mSelected;
		}

		public String getPath() {
			return mPath;
		}
		
		public void setPath(String path) {
			mPath = path;
		}

		public void setSelected(boolean selected) {
			mSelected = selected;
		}

		public long getId() {
			return mId;
		}

		public void setId(long id) {
			this.mId = id;
		}	
	}

	/**
	 * Backs the grid with the loaded images in the order they were published; item ids are just
	 * positions.
	 */
	class ImageAdapter extends BaseAdapter {

		public ImageAdapter() {
		}

		private ArrayList<LoadedImage> photos = new ArrayList<LoadedImage>();
		private ImageLoader imageLoader = ImageLoader.getInstance();

		public void addPhoto(LoadedImage photo) {
			photos.add(photo);
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LoadedImage photo = photos.get(position);
			ImageView v;
			
			// Reuses the recycled view when the grid supplies one; every call sets both image and
			// background, so a reused view never keeps a previous item's highlight.
			if (convertView == null) {
				v = (ImageView) getLayoutInflater().inflate(
						R.layout.image_photo_in_grid, null);
			} else {
				v = (ImageView) convertView;
			}

			imageLoader.displayImage("file://" + photo.getPath(), v);
			
			if (photo.isSelected()) {
				v.setBackgroundColor(Color.RED);
			}
			else {
				v.setBackgroundColor(Color.GRAY);
			}
			
			return v;
		}
		
	}
	
	/**
	 * Runs the query off the UI thread; each row is handed to the UI thread through
	 * publishProgress rather than collected into a list first.
	 */
	class LoadImagesFromSDCard extends AsyncTask<Object, LoadedImage, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// Columns we want: image id and file path
			String[] projection = { MediaStore.Images.Media._ID, // 0
					MediaStore.Images.Media.DATA // 1
			};

			// Sorts by the date-taken column descending, so the first published image is the most
			// recent photo.
			String orderBy = "datetaken desc";
			
			// Query all images on external storage. The cursor is this task's own, not managed by
			// the activity, so leaving the screen cannot close it under the loop; it is closed here.
			Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, // Which columns to return
					null, // Return all rows
					null, orderBy);

			int columnIndexID = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int columnIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			// Add all the images to the gallery..
			// Add most recent images first
			while (cursor.moveToNext()) {
				long id = cursor.getLong(columnIndexID);
				String path = cursor.getString(columnIndex);
				
				LoadedImage loadedImage = new LoadedImage(id, path);
				publishProgress(loadedImage);
			}
			cursor.close();

			return null;
		}

		@Override
		public void onProgressUpdate(LoadedImage... value) {
			addImage(value);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Hides the spinner once every row has been published.
			setProgressBarIndeterminateVisibility(false);
		}
	}
}
