/*
 * Shows one product's details in an AlertDialog hosted by this activity: name, photo, price, VAT,
 * EAN and description. The product is loaded from the database by the id in the launching Intent.
 * When the change-price extra is true, the dialog also shows a price field, prefilled with the
 * passed modified price or the base price. Its Save button runs save(), which calls validate() to
 * parse the field into mModifiedPrice and returns the price with RESULT_OK. If no product is
 * found, dataError logs the failure and shows an alert that ends the activity.
 */
package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Product;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

public class ProductInfoDialogActivity extends Activity {

	public static String EXTRA_PROD_ID = "prod_id";
	public static String EXTRA_CHANGE_PRICE = "change_price";
	public static String EXTRA_MODIFIED_PRICE = "modified_price";
	
	private DBAdapter mDb;
	private NumberFormat numberFormat;
	
	private int mProdId;
	private Product mProd;
	
	private Resources mRes;
	private Localization mLoc;
	
	private View mPriceEditGroup;
	private EditText mPriceET;
	private AlertDialog mDialog;
	
	private boolean mChangePrice = false;
	/**
	 * Holds the price shown in the edit field and, once validate() accepts the input, the value
	 * returned by save(); it is null until onCreate reads the intent.
	 */
	private Float mModifiedPrice = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.registerExceptionHandler(this);
		
		mDb = App.getInstance().getDb();
		mRes = getResources();
		
		// US locale keeps the decimal separator a dot and grouping is off, so the prefilled price
		// parses back with Float.parseFloat. Output has at most two fraction digits: 3.14159 shows
		// as "3.14", and 1250 as "1250".
		numberFormat = NumberFormat.getInstance(Locale.US);
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setGroupingUsed(false);

		// A missing extra gives id 0, and the database lookup below decides whether the dialog can
		// be built.
		mProdId = getIntent().getIntExtra(EXTRA_PROD_ID, 0);
		
		mProd = mDb.getProductForDialog(mProdId);
		
		// With no product, onCreate stops here, so mDialog stays null and no views are built.
		if (mProd == null) {
			dataError("Produkt nie znaleziony");
			return;
		}
		
		if (getIntent().hasExtra(EXTRA_CHANGE_PRICE)) {
			mChangePrice = getIntent().getBooleanExtra(EXTRA_CHANGE_PRICE, false);
		}
		
		// Without this extra, the price editor starts from the product's base price.
		mModifiedPrice = getIntent().getFloatExtra(EXTRA_MODIFIED_PRICE, mProd.base_price);
		
		Rect displayRectangle = new Rect();
		Window window = getWindow();
		// The visible display frame sizes the dialog: a 1080 x 1920 frame gives a minimum width of
		// 972 px and, when an image name is set, a minimum height of 1344 px.
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view =  inflater.inflate(
				R.layout.activity_product_info_dialog,
				(ViewGroup) findViewById(R.id.productInfoDialogLayout));
		view.setBackgroundColor(getResources().getColor(R.color.color_list_background));
		view.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
		
		// free space for image
		if (mProd.img != null && mProd.img.length() > 0) {
			view.setMinimumHeight((int)(displayRectangle.height() * 0.7f));
		}

    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setView(view)
			.setTitle(mProd.name);

		// Back or an outside touch finishes the activity with the default canceled result, so the
		// host activity does not stay open behind a closed dialog.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
                @Override
                public void onCancel(DialogInterface dialog) {
                	ProductInfoDialogActivity.this.finish();
                }
		});
		
		if (mChangePrice == true) {
			// This empty listener only makes the dialog create the Save button. The real handler
			// is set in onShow, because the stock handler would dismiss the dialog even when
			// validation fails.
			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
		        
				@Override
		        public void onClick(DialogInterface dialog, int which) { }
		    });
		
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		        
				@Override
		        public void onClick(DialogInterface dialog, int which) {
		        	ProductInfoDialogActivity.this.finish();
		        }
		    });
		}
		
        mDialog = builder.create();
        
        if (mChangePrice) {
        	// The positive button can be fetched only once the dialog is shown, so its click
        	// handler is replaced here; save() then closes the dialog itself, and only when
        	// validate() passes.
        	mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface dialog) {
					
					Button button = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							save();
						}
					});
				}
			});
        }
        
        mPriceEditGroup = view.findViewById(R.id.prodInfoTVPriceEditGroup);
        mPriceET = (EditText) view.findViewById(R.id.prodInfoETPrice);
        
        // product photo
		String photoPath = App.getAppProdImgFolder()+ "/" + mProd.img;
        File photo = new File(photoPath);
        // When the file is absent, the image view keeps the visibility set in the layout.
        if (photo.exists()) {
        	ImageView productPhotoIV = (ImageView) view.findViewById(R.id.imgProduct); 
        	productPhotoIV.setImageBitmap(BitmapFactory.decodeFile(photo.getAbsolutePath()));
        	productPhotoIV.setVisibility(View.VISIBLE);
        }
        
        // product details
        if (mProd.base_price != 0)
        {
        	// A zero base price hides both the price and VAT rows. Otherwise 1250.5 shows as
        	// "1250.5" and a VAT of 23 as "23%".
        	TextView tv = (TextView) view.findViewById(R.id.prodInfoTVPrice);
        	tv.setText(numberFormat.format(mProd.base_price));
        	
        	tv = (TextView) view.findViewById(R.id.prodInfoTVVat);
        	tv.setText(String.format("%d", mProd.vat) + "%");
        }
        else
        {
        	view.findViewById(R.id.prodInfoTVPriceGroup).setVisibility(View.GONE);
        	view.findViewById(R.id.prodInfoTVVatGroup).setVisibility(View.GONE);
        }
        
        if (mChangePrice == true) {
        	
        	// In price-change mode the editor uses the same formatting as the read-only price, so
        	// 19.999 is prefilled as "20". The read-only label then switches to the base-price
        	// string.
        	mPriceEditGroup.setVisibility(View.VISIBLE);
        	mPriceEditGroup.clearFocus();
        	mPriceET.setText(numberFormat.format(mModifiedPrice));
        	
        	TextView tv = (TextView) view.findViewById(R.id.prodInfoTVPriceLabel);
        	tv.setText(R.string.price_base);
        }

        if (mProd.ean != null && mProd.ean.length() > 0) {
        	TextView tv = (TextView) view.findViewById(R.id.prodInfoTVEan);
        	tv.setText(mProd.ean);
        } else {
        	view.findViewById(R.id.prodInfoTVEanGroup).setVisibility(View.GONE);
        }
        
        if (mProd.description != null && mProd.description.length() > 0) {
        	TextView tv = (TextView) view.findViewById(R.id.prodInfoTVDescription);
        	tv.setText(mProd.description);
        	tv.setVisibility(View.VISIBLE);
        }
        
        mDialog.show();
	}
	
	/**
	 * Checks the edited price only in price-change mode and otherwise returns true. The parsed
	 * value is stored in mModifiedPrice even when rejected. "12.5" passes, while "-1" and "" fail,
	 * the empty text by NumberFormatException. A failure turns the edit group's background to the
	 * error color until a later valid attempt resets it.
	 */
	private boolean validate() {

		boolean result = true;
		boolean priceOk = false;
		
		if (mChangePrice == true) {
			
			// check price
			try {
				mModifiedPrice = Float.parseFloat(mPriceET.getText().toString());
				
				if (mModifiedPrice < 0) {
					priceOk = false;
				} else {
					priceOk = true;
				}
			} catch (NumberFormatException e) {
				priceOk = false;
			}
			
			if (!priceOk) {
				mPriceEditGroup.setBackgroundColor(getResources().getColor(R.color.color_error_background));
				result = false;
			} else {
				mPriceEditGroup.setBackgroundColor(getResources().getColor(R.color.color_list_background));
			}
		}
		
		return result;
	}
	
	/**
	 * Runs only from the Save button. When validation fails it returns and leaves the dialog open
	 * for correction. Otherwise it returns the parsed price and the product id with RESULT_OK,
	 * then dismisses the dialog and finishes.
	 */
	private void save() {
		
		if (!validate()) {
			return;
		}
        
        Intent intent = new Intent();
        intent.putExtra(EXTRA_MODIFIED_PRICE, mModifiedPrice);
        intent.putExtra(EXTRA_PROD_ID, mProdId);
        
        setResult(RESULT_OK, intent);
        
        mDialog.dismiss();
        finish();
	}
	
	/**
	 * Logs the message through the database adapter and shows a non-cancelable alert whose OK
	 * button is the only way out; it closes any product dialog and finishes the activity.
	 */
	private void dataError(String msg) {
		
		mDb.logErr("Dialog informacji o lokalizacji: " + msg);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ProductInfoDialogActivity.this);
		
		AlertDialog alertDialog = builder.setCancelable(false)
			.setMessage(mRes.getString(R.string.data_error_contact_admin))
			.setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// the product dialog is not created yet when data loading fails
					if (mDialog != null) {
						mDialog.dismiss();
					}
					ProductInfoDialogActivity.this.finish();
				}
			})
		.create();
		
		alertDialog.show();
	}
	
}
