package com.lorlavio.sfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Document;
import com.lorlavio.sfa.datadefs.DocumentLine;
import com.lorlavio.sfa.datadefs.Product;
import com.lorlavio.sfa.datadefs.Rabat;
import com.lorlavio.ui.SearchPanel;
import com.lorlavio.util.discount.DiscountSelector;
import com.lorlavio.util.discount.MultipleDiscountTypesException;
import com.yarmobile.ui.NumberPicker;
import com.yarmobile.ui.OnNumberChangeListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Widok wyboru produktów do dokumentu.
 * 
 * Forma komunikacji
 * a) uruchomienie
 * intent.putExtra(DocumentLinesActivity.EXTRA_DOCUMENT_NUMBER, docNo);
 *                 .EXTRA_DOCUMENT_TYPE,                        receipt);
 *                 .EXTRA_DISCOUNT_PERCENT,                     discountPercent);
 *                 .EXTRA_DISABLE_SAVE,                         mDisableEditAndSave);
 *                 .EXTRA_IT_IS_EDIT,                           mItIsEdit);
 * b) wyjście
 * setResult(Activity.RESULT_OK, intent.putExtra("discount_rate", percent));
 */
public class DocumentLinesActivity extends Activity
{
  // parametry komunikacji Intent
  public final static String EXTRA_DOCUMENT_NUMBER = "document_number";
  public final static String EXTRA_DOCUMENT_TYPE = "document_type";
  public final static String EXTRA_DISCOUNT_PERCENT = "discount_percent";
  public final static String EXTRA_DISABLE_SAVE = "disable_save"; // nie umożliwia zmian i zapisu
  public final static String EXTRA_IT_IS_EDIT = "it_is_edit"; // komunikacja pomiędzy aktywnościami

  // requesty dla intentów z okien dialogowych
  public final static int REQUEST_PRODUCT_INFO_DIALOG = 1;
  public final static int REQUEST_DISCOUNT_DIALOG = 2;
  
  private int mDocumentType = 0; // typ dokumentu
  private int mDocNo = 0; // nr dokumentu
  private ArrayList<DocumentLine> mDocLinesArrayList = null;
  private BigDecimal mTotalNet = null;  // BigDecimal(0)
  private BigDecimal mTotalGross = null; // BigDecimal(0)
  private BigDecimal mDiscountPercentBigDec = null; // rabat w %  w postaci BigDecimal np. 0.4 dla 40%
  private int mDiscountPercent = 0; // rabat w %
  private BigDecimal mTotalTax = null; // BigDecimal(0)
  private BigDecimal mTotalBase = null; // netto lub brutto w zależności od mDocumentType
  private Rabat mCurrentDiscount; // jeśli r_type == Rabat.TYPE_MANUAL to % edytowalny, jeśli TYPE_AUTO to rabat stały
  private boolean mQuantitiesChecked = false; // formularz sprawdzony przez użytkownika

  // widoki w ekranie
  private TextView mDocumentLinesTVTotalNet;
  private TextView mDocumentLinesTVTotalTax;
  private TextView mDocumentLinesTVTotalGross;
  private TextView mDocumentLinesTVDiscount;
  private ListView mList;
  private Resources mRes;
  
  private MainAdapter mAdapter;

  private boolean mDisableEditAndSave; // true gdy nie możliwy zapis linii dokumentu
  private boolean mItIsEdit; // tryb edycji dokumentu, wczytuje dane bezpośrednio z bazy
  // jeśli zaznaczony to przy wyjściu jest zadane pytanie o porzucenie niezapisanych zmian
  // W tym oknie brak dodawania/usuwania produktów z dokumentu.
  private boolean mChanges;
  private DBAdapter mDb; // global DB adapter  
  private DiscountSelector mDiscounts;

  private ArrayList<Integer> mVisibleItems;
  
  // detekcja zmian
  private View.OnClickListener mClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v)
    {
      mChanges = true;
    }
  };
  
  /** wyszukiwarka produktów */
  private SearchPanel.SearchPanelListener searchListener = new SearchPanel.SearchPanelListener() {
    @Override
    public void onSearch(String query)
    {
      final ArrayList<Integer> items = new ArrayList<Integer>();
      Cursor cursor = null;
      
      if(mItIsEdit)
      {
        // In edit mode the search is limited to this document's lines. Otherwise all lines of the
        // project are searched.
        cursor = mDb.getDocumentLinesFiltered(mDocumentType, mDocNo, App.getSelectedProjectId(), query);
      }
      else
      {
        cursor = mDb.getDocumentLinesFiltered(null, null, App.getSelectedProjectId(), query);
      }
      
      final int idIndex = cursor.getColumnIndex("_id");
      while(cursor.moveToNext())
      {
        items.add(cursor.getInt(idIndex));
      }
      cursor.close();
      
      // The list holds product ids, not positions. The adapter maps them to lines by productId.
      mVisibleItems = items;
      mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onClear()
    {
      // filtry wyłączone
      mVisibleItems = null;
      mAdapter.notifyDataSetChanged();
    }
  };
  
  private View.OnLongClickListener onHeaderLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v)
    {
      // The tag holds the product id that getView sets on the name, tax and price views.
      final int prodId = (Integer)v.getTag();
      final DocumentLine line = getLineByProduct(prodId); 
      boolean changePrices = App.getSelectedProject().options.changeSellPrices;
      boolean qtyAvailable = mDb.getProductAvailableQty(App.getSelectedProjectId(), prodId) > 0;
      // Changing the price needs an editable document, the project option and stock above zero.
      // Otherwise the info dialog opens without awaiting a result.
      boolean canChangeprice = (!mDisableEditAndSave) && changePrices && qtyAvailable;
      
      // informacja o produkcie, z możliwością zmiany ceny oczekiwany jest wynik
      Intent i = new Intent(DocumentLinesActivity.this, ProductInfoDialogActivity.class);
      i.putExtra(ProductInfoDialogActivity.EXTRA_PROD_ID, prodId);
      i.putExtra(ProductInfoDialogActivity.EXTRA_CHANGE_PRICE, canChangeprice);
      i.putExtra(ProductInfoDialogActivity.EXTRA_MODIFIED_PRICE, line.basePrice.floatValue());
      
      if(!canChangeprice)
      {
        startActivity(i);
      }
      else
      {
        startActivityForResult(i, REQUEST_PRODUCT_INFO_DIALOG);
      }
      // Returning false leaves the long click unconsumed.
      return false;
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    App.registerExceptionHandler(this);
    setContentView(R.layout.activity_document_lines);

    mRes = this.getResources();
    mDb = App.getInstance().getDb();
    
    // pasek nagłówkowy
    TextView tvScreenName = (TextView) findViewById(R.id.headerBarTVScreenName);
    // pełny tekst
    tvScreenName.setText(R.string.document_lines);

    // sprawdzenie parametrów uruchomienia
    // nr. dokumentu
    if(!getIntent().hasExtra(EXTRA_DOCUMENT_NUMBER))
    {
      dataError("brak parametru - nr dokumentu!!");
      return;
    }
    mDocNo = getIntent().getIntExtra(EXTRA_DOCUMENT_NUMBER, -1);
    // typ dokumentu
    if(!getIntent().hasExtra(EXTRA_DOCUMENT_TYPE))
    {
      dataError("brak parametru - document type!");
      return;
    }
    mDocumentType = getIntent().getIntExtra(EXTRA_DOCUMENT_TYPE, -1);
    // wyłączenie zapisu/edycji
    if(!getIntent().hasExtra(EXTRA_DISABLE_SAVE))
    {
      dataError("brak parametru - disable_save!");
      return;
    }
    mDisableEditAndSave = getIntent().getBooleanExtra(EXTRA_DISABLE_SAVE, true);
    // tryb edycji
    if(!getIntent().hasExtra(EXTRA_IT_IS_EDIT))
    {
      dataError("brak parametru - it_is_edit!");
      return;
    }
    mItIsEdit = getIntent().getBooleanExtra(EXTRA_IT_IS_EDIT, false);

    // sumy w nagłówku
    mDocumentLinesTVTotalNet = (TextView) findViewById(R.id.documentLinesTVTotalNet);
    mDocumentLinesTVTotalTax = (TextView) findViewById(R.id.documentLinesTVTotalTax);
    mDocumentLinesTVTotalGross = (TextView) findViewById(R.id.documentLinesTVTotalGross);
    mDocumentLinesTVDiscount = (TextView) findViewById(R.id.documentLinesTVDiscount);

    // panel wyszukiwania
    ((SearchPanel)findViewById(R.id.documentLinesFilter)).setSearchPanelListener(searchListener);

    // dane
    mDocLinesArrayList = new ArrayList<DocumentLine>();
    populateArrayList(); // todo gdy błąd otwieranie pustej listy
    
    // rabaty
    Rabat[] discounts = mDb.getDiscounts(App.getSelectedProjectId());
    try
    {
      // The constructor throws when the project mixes discount types.
      mDiscounts = new DiscountSelector(discounts);  // tylko jeden rodzaj rabatów
    }
    catch (MultipleDiscountTypesException e)
    {
      // nie można obsłużyć takiej konfiguracji rabatów
      displayDialog(R.string.warning_discounts_disabled);
      discounts = new Rabat[0]; // wyczyszczenie rabatów
      // Rebuilding from an empty array keeps mDiscounts non-null for recalculateDiscount.
      mDiscounts = new DiscountSelector(discounts);
    }
    // The percent passed in by the caller is applied first, then checked against the thresholds:
    // a fixed discount forces its own percent, an editable one caps it, and with no discount it
    // falls to 0. Each change recalculates the lines. The TYPE_MANUAL branch with the percent within
    // range keeps it and recalculates nothing.
    setCurrentDiscountPercent(getIntent().getIntExtra(EXTRA_DISCOUNT_PERCENT, 0));
    if(!recalculateDiscount() && mCurrentDiscount == null && mDiscountPercent != 0)
    {
      setCurrentDiscountPercent(0);
      recalculateLines(false);
    }

    // wyliczenie wartości ogólnych
    updateHeader();

    // tabela
    mList = (ListView) findViewById(R.id.documentLinesListView);
    mAdapter = new MainAdapter(mDocLinesArrayList);
    mList.setAdapter(mAdapter);

    // przycisk zapisz
    Button bt = (Button) findViewById(R.id.documentLinesBTSave);
    bt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        save();
      }
    });
    if(mDisableEditAndSave)
    {
      bt.setEnabled(false);
    }

    // przycisk anuluj
    bt = (Button) findViewById(R.id.documentLinesBTCancel);
    bt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        onBackPressed();
      }
    });

  }

  @Override
  public void onBackPressed()
  {
    // Only clicks on a quantity picker set this flag (see mClickListener). Price and discount
    // changes from the dialogs do not.
    if(mChanges)
    {
      final AlertDialog alert = new AlertDialog.Builder(DocumentLinesActivity.this).setMessage(R.string.unsaved_changes).setCancelable(true)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
              setResult(RESULT_CANCELED);
              DocumentLinesActivity.this.finish();
            }
          }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          }).create();
      alert.show();
    }
    else
    {
      setResult(RESULT_CANCELED);
      finish();
    }
  }
  
  // private methods
  
  /**
   * Inicjalizacja ArrayList z parametrami istniejacego dokumentu
   */
  private void populateArrayList()
  {
    mDocLinesArrayList.clear();
    mTotalNet = new BigDecimal(0);
    // Scale 2 makes an empty total display as 0.00.
    mTotalNet = mTotalNet.setScale(2, BigDecimal.ROUND_HALF_UP);
    mTotalTax = new BigDecimal(0);
    mTotalTax = mTotalTax.setScale(2, BigDecimal.ROUND_HALF_UP);
    mTotalGross = new BigDecimal(0);
    mTotalGross = mTotalGross.setScale(2, BigDecimal.ROUND_HALF_UP);
    Cursor cursor = null;
    if(mItIsEdit)
    {
      cursor = mDb.getDocumentLines(mDocumentType, mDocNo, App.getSelectedProjectId());
    }
    else
    {
      cursor = mDb.getDocumentLinesTemp(App.getSelectedProjectId());
    }
    if(cursor.getCount() > 0)
    {
      int iProductId = cursor.getColumnIndex("_id");
      int iName = cursor.getColumnIndex("name");
      int iBasePrice = cursor.getColumnIndex("base_pice");
      int iVat = cursor.getColumnIndex("vat_rate");
      int iUnitId = cursor.getColumnIndex("unit_id");
      int iUnitName = cursor.getColumnIndex("unit_name");
      int iQty = cursor.getColumnIndex("quantity");

      int iNettoDiscount = cursor.getColumnIndex("netto_discount");
      int iBruttoDiscount = cursor.getColumnIndex("brutto_discount");
      int iNettoBase = cursor.getColumnIndex("netto_base");
      int iBruttoBase = cursor.getColumnIndex("brutto_base");
      int iDocLineBasePrice = cursor.getColumnIndex("doc_line_base_price");
      int iDiscountPrice = cursor.getColumnIndex("discount_price");

      if(cursor.moveToFirst())
      {
        do
        {
          int prodId = cursor.getInt(iProductId);
          String prodName = cursor.getString(iName);
          BigDecimal basePrice = new BigDecimal(cursor.getString(iBasePrice)).setScale(2, BigDecimal.ROUND_HALF_UP);
          int taxRate = cursor.getInt(iVat);
          int unit = cursor.getInt(iUnitId);
          String unitName = cursor.getString(iUnitName);
          int qty = 0;

          BigDecimal nettoDiscount = null;
          BigDecimal nettoBase = null;
          BigDecimal bruttoDiscount = null;
          BigDecimal bruttoBase = null;
          BigDecimal docLineBasePrice = null; // cena linii bez rabatu
          BigDecimal discountPrice = null; // cena po zastosowaniu obecnego rabatu
          
          try
          {
            qty = cursor.getInt(iQty);
            if(qty > 0)
            {
              nettoDiscount = new BigDecimal(cursor.getString(iNettoDiscount));
              nettoDiscount = nettoDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);
              bruttoDiscount = new BigDecimal(cursor.getString(iBruttoDiscount));
              bruttoDiscount = bruttoDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);
              nettoBase = new BigDecimal(cursor.getString(iNettoBase));
              nettoBase = nettoBase.setScale(2, BigDecimal.ROUND_HALF_UP);
              bruttoBase = new BigDecimal(cursor.getString(iBruttoBase));
              bruttoBase = bruttoBase.setScale(2, BigDecimal.ROUND_HALF_UP);
              docLineBasePrice = new BigDecimal(cursor.getString(iDocLineBasePrice));
              docLineBasePrice = docLineBasePrice.setScale(2, BigDecimal.ROUND_HALF_UP);
              discountPrice = new BigDecimal(cursor.getString(iDiscountPrice));
              discountPrice = discountPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
            }

          }
          catch(Exception e)
          {
            // If any amount fails to parse, the whole line falls back to the unsaved state with
            // quantity 0.
            qty = 0;
            nettoDiscount = null;
            nettoBase = null;
            docLineBasePrice = null;
            bruttoDiscount = null;
            bruttoBase = null;
            discountPrice = null;
          }
          // ilość dostępna to taka jak obecnie mamy poza tym dokumentem
          int availableQty = 0;
          // wyliczenie dostępnej ilości dla dokumentu ALBO dla linii (potrzebna informacja o tym czy to tworzenie nowego dokumentu czy
          // edycja dokumentu zapisanego w bazie)
          if(mItIsEdit)
          {
            availableQty = mDb.getProductAvailableQty(App.getSelectedProjectId(), prodId);
          }
          else
          {
            availableQty = mDb.getProductAvailableQtyWithTemp(App.getSelectedProjectId(), prodId);
          }
          // A negative stock is logged and treated as 0. The picker then gets maximum qty, and
          // with qty 0 the line is disabled.
          if(availableQty < 0)
          {
            mDb.logErr("Linie dokumentu: ilość dostepna produktu " + prodId + " < 0! projekt" + App.getSelectedProjectId());
            availableQty = 0;
          }
          DocumentLine dl = null;
          // The full constructor is used only when all six stored amounts were read. Otherwise the
          // line starts from the product's base price as an unsaved line.
          if(nettoDiscount != null && bruttoDiscount != null && nettoBase != null && bruttoBase != null && docLineBasePrice != null
              && discountPrice != null)
          {
            dl = new DocumentLine(mDocumentType, // document type
                mDocNo, // document number
                prodId, // product id
                prodName, // nazwa produktu
                unit, // jednostka id
                unitName, // jednostka nazwa
                App.getSelectedProjectId(), // project nr
                qty, // zamawiana ilość
                availableQty + qty, // dostępna ilość, tj. obecna (bez bieżącego dokumentu) plus qty (na tym dokumencie)
                docLineBasePrice, // cena transakcyjna
                discountPrice, // cena po rabacie transakcyjnym
                nettoBase, // cena razy ilość, bez rabatu transakcyjnego
                nettoDiscount, // cena razy ilość z rabatem transakcyjnym i obecnie obowiązującym rabatem
                bruttoBase, // cena razy ilość, bez rabatu transakcyjnego
                bruttoDiscount, // cena razy ilość z rabatem transakcyjnym i obecnie obowiązującym rabatem
                taxRate // stawka vat
            );
            mTotalNet = mTotalNet.add(nettoDiscount);
            mTotalGross = mTotalGross.add(bruttoDiscount);
            // The tax total is derived as gross minus net after each line rather than summed per
            // line.
            mTotalTax = mTotalGross.subtract(mTotalNet);
          }
          else
          {
            // puste ceny i ilość - nie było zapisane
            dl = new DocumentLine(mDocumentType, // document type
                mDocNo, // document number
                prodId, // product id
                prodName, // nazwa produktu
                unit, // jednostka id
                unitName, // jednostka nazwa
                App.getSelectedProjectId(), // project nr
                qty, // zamawiana ilość
                availableQty + qty, // dostępna ilość, czyli obecna, bez bieżącego dokumentu
                basePrice, // cena transakcyjna
                taxRate // stawka vat
            );
          }

          mDocLinesArrayList.add(dl);
        }
        while(cursor.moveToNext());
      }
    }
    else
    {
      // brak linii do edycji, błąd
      cursor.close();
      // An empty document cannot be shown. The dialog finishes the activity, and the header texts
      // are left unset.
      noDataDialog();
      return;
    }
    cursor.close();
    mDocumentLinesTVTotalNet.setText(mTotalNet.toString());
    mDocumentLinesTVTotalTax.setText(mTotalTax.toString());
    mDocumentLinesTVTotalGross.setText(mTotalGross.toString());

  }

  /**
   * Procedura zapisu. Sprawdza przekroczenia magazynu oraz zgodność sum linii dokumentu z sumami w nagłówku,
   * przy niezgodności jednorazowo prosi o sprawdzenie ilości.
   */
  private void save()
  {
    // wyczyszczenie błędów formularza
    for(DocumentLine dl:mDocLinesArrayList)
    {
      // Error flags are reset so that only overruns found in this pass get highlighted.
      dl.error = false;
    }
    
    // czy linii dokumentu choć jedna z ilością
    boolean quantitiesOk = false;
    Iterator<DocumentLine> iterator = mDocLinesArrayList.iterator();

    while(iterator.hasNext())
    {
      // Saving needs at least one line with a positive quantity.
      if(iterator.next().qty > 0)
      {
        quantitiesOk = true;
        break;
      }
    }
    if(!quantitiesOk)
    {
      displayDialog(mRes.getString(R.string.enter_document_line_product));
      return;
    }
    // poprawność quantities - ilość nie może przekraczać ilości dostępnej
    boolean wrongQuantities = false;

    for(DocumentLine dl: mDocLinesArrayList)
    {
      if(dl.qty > dl.availableQty)
      {
        wrongQuantities = true;
        dl.error = true;
        // An overrun is clamped to the available quantity, its values are recalculated and it is
        // marked red. The user must press save again to accept the corrected value.
        dl.qty = dl.availableQty;
        mAdapter.refreshLine(dl);
      }
    }

    if(wrongQuantities)
    {
      displayDialog(mRes.getString(R.string.wrong_qties));
      // wymuszenie odrysowania tabeli
      mAdapter = new MainAdapter(mDocLinesArrayList);
      mList.setAdapter(mAdapter);
      return;
    }

    // czy sumy wartości na linii dokumentu (po rabatach itp) zgadzają się z wartościami w nagłówku?
    BigDecimal netSum = new BigDecimal(0);
    BigDecimal taxSum = new BigDecimal(0);
    BigDecimal grossSum = new BigDecimal(0);
    iterator = mDocLinesArrayList.iterator();
    while(iterator.hasNext())
    {
      DocumentLine dl = iterator.next();
      if(dl.qty > 0)
      {
        netSum = netSum.add(dl.nettoDiscount);
        taxSum = taxSum.add(dl.vatAmount);
        grossSum = grossSum.add(dl.bruttoDiscount);
      }
    }
    // The mismatch check blocks saving only once. After the first warning, pressing save again
    // skips it and writes the lines.
    if(!mQuantitiesChecked)
    {
      // compareTo ignores scale, so 1.0 and 1.00 are equal. The header totals come from
      // updateHeader, which sums the same line fields, so a mismatch means the lines were changed
      // without a header refresh.
      if(netSum.compareTo(mTotalNet) != 0 || taxSum.compareTo(mTotalTax) != 0 || grossSum.compareTo(mTotalGross) != 0)
      {
        displayDialog(mRes.getString(R.string.please_check_quantities));
        mQuantitiesChecked = true;
        return;
      }
    }

    try
    {
      // zwykły zapis
      if(mItIsEdit)
      {
        mDb.insertUpdateDocumentLines(mDocumentType, mDocNo, mDocLinesArrayList);
      }
      else
      {
        mDb.insertUpdateDocumentLinesTemp(mDocLinesArrayList);
      }
    }
    catch(Exception e)
    {
      // The empty string skips the log entry. The dialog still finishes the activity without
      // setting a result.
      dataError("");
      return;
    }

    // zapisanie wartości rabatu procentowego
    Intent i = new Intent();
    // The caller reads the applied percent under this key.
    i.putExtra("discount_rate", mDiscountPercent);
    setResult(RESULT_OK, i);
    finish();
  }

  private void dataError(String extraInfoForLogs)
  {
    if(extraInfoForLogs != null && extraInfoForLogs.length() > 0)
    {
      // zapis informacji do logów
      mDb.logErr("Okno linii dokumentu: " + extraInfoForLogs);
    }
    AlertDialog alert = new AlertDialog.Builder(this).setCancelable(false).setMessage(mRes.getString(R.string.data_error_contact_admin))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            DocumentLinesActivity.this.finish();
          }
        }).create();
    alert.show();
    return;
  }

  private void noDataDialog()
  {
    mDb.logErr("Okno linii dokumentu: brak linii");
    AlertDialog alert = new AlertDialog.Builder(this).setCancelable(false).setMessage(mRes.getString(R.string.no_data))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            DocumentLinesActivity.this.finish();
          }
        }).create();
    alert.show();
  }
  
  private void displayDialog(String msg)
  {
    AlertDialog alert = new AlertDialog.Builder(this).setCancelable(false).setMessage(msg)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        }).create();
    alert.show();
  }
  
  private void displayDialog(int idString)
  {
    displayDialog(mRes.getString(idString));
  }
  
  // ustawienie nowej wartości rabatu procentowego
  private void setCurrentDiscountPercent(int percent)
  {
    mDiscountPercent = percent;
    if(mDiscountPercent != 0)
    {
      // Float.toString gives the short decimal form, e.g. 15 becomes "0.15". This keeps the
      // BigDecimal free of the binary expansion of the float.
      mDiscountPercentBigDec = new BigDecimal(Float.toString((float)mDiscountPercent / 100f));
      mDiscountPercentBigDec = mDiscountPercentBigDec.setScale(2, BigDecimal.ROUND_HALF_UP);
    }
    else
    {
      // Zero leaves the discounted price equal to basePrice.
      mDiscountPercentBigDec = new BigDecimal(0);
    }
    
  }
  
  // ikona edycji % rabatu
  private void setDiscountEditIconVisible(boolean visible)
  {
    View vEdit = findViewById(R.id.discountIMGEdit);
    
    // The edit icon stays hidden whenever editing is disabled, whatever the discount type.
    if(!visible || mDisableEditAndSave)
    {
      vEdit.setVisibility(View.GONE);
    }
    else
    {
      vEdit.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Wyliczenie rabatu (progowego) - zwraca true gdy zmiana rabatu wymagała przeliczenia linii
   */
  private boolean recalculateDiscount()
  {
    mTotalBase = new BigDecimal(0);
    // Receipts test the thresholds against gross values, and all other types against net
    // values. Only lines with qty > 0 count.
    if(mDocumentType == Document.TYPE_RECEIPT)
    {
      for(DocumentLine dl:mDocLinesArrayList)
      {
        if(dl.qty > 0)
          mTotalBase = mTotalBase.add(dl.bruttoBase);
      }
    }
    else
    {
      for(DocumentLine dl:mDocLinesArrayList)
      {
        if(dl.qty > 0)
          mTotalBase = mTotalBase.add(dl.nettoBase);
      }
    }
    boolean ret = false;
    Rabat discount = mDiscounts.findDiscount(mTotalBase);
    // This is a reference comparison. Getting the same Rabat instance back counts as no change,
    // and then lines are not recalculated.
    if(discount != mCurrentDiscount)
    {
      // zmiana aktualnie obowiązującego rabatu
      ret = true;
      Rabat oldDiscount = mCurrentDiscount;
      mCurrentDiscount = discount;
      
      if(mCurrentDiscount == null)
      {
        if(oldDiscount != null)
        {
          // The warning appears only when an editable discount that had a nonzero percent expires,
          // because the header totals then change without user input.
          if(oldDiscount.r_type == Rabat.TYPE_MANUAL && mDiscountPercent > 0)
          {
            // zmiana wartości nagłówka spowodowana zmianą rabatu, wartości nie zgadzają się bo wynika to ze zmiany rabatu
            displayDialog(R.string.warning_discount_wrong_total);
          }
        }
        
        // rabat wygasł
        setDiscountEditIconVisible(false);
        setCurrentDiscountPercent(0);
      }
      else
      {
        if(mCurrentDiscount.r_type == Rabat.TYPE_AUTO)
        {
          // wymuszenie zmiany wartości rabatu
          setDiscountEditIconVisible(false);
          // A fixed (TYPE_AUTO) discount always forces its own percent. The int cast drops any
          // fraction, e.g. 12.5 becomes 12.
          setCurrentDiscountPercent((int)mCurrentDiscount.percent);
        }
        else if(mCurrentDiscount.r_type == Rabat.TYPE_MANUAL)
        {
          // ikona i edycja
          setDiscountEditIconVisible(true);
  
          // zabezpieczenie : nie wolno dodać wyżej ustalonego rabatu
          if(mDiscountPercent > (int)mCurrentDiscount.percent)
          {
            displayDialog(R.string.warning_discount_wrong_total);
            setCurrentDiscountPercent((int)mCurrentDiscount.percent);
          }
          else
          {
            // The editable discount stays within its limit, so the current percent still holds and
            // the lines need no recalculation.
            ret = false;
          }
        }
        else
        {
          ret = false;
        }
      }
    }
    
    if(ret)
      recalculateLines(false);
    
    return ret;
  }
  
  private void recalculateLines(boolean notifyDataSetChanged)
  {
    // Lines with qty 0 still get a discounted unit price, because the list shows it.
    BigDecimal one = DocumentLine.one;
    for (DocumentLine dl:mDocLinesArrayList)
    {
      // Example: percent 15 gives 0.15 and basePrice 10.00 gives (1 - 0.15) * 10.00 = 8.5000,
      // rounded to 8.50. With qty 3 the net value is 25.50. With dl.vat = 0.23 the gross value is
      // 31.365, rounded half up to 31.37.
      dl.discountPrice = one.subtract(mDiscountPercentBigDec).multiply(dl.basePrice);
      dl.discountPrice = dl.discountPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
      if(dl.qty > 0)
      {
        BigDecimal qty = new BigDecimal(dl.qty).setScale(2, BigDecimal.ROUND_HALF_UP);
        // netto
        dl.nettoDiscount = qty.multiply(dl.discountPrice);
        dl.nettoDiscount = dl.nettoDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);
        // brutto
        if(mDocumentType == Document.TYPE_RECEIPT)
        {
          // For receipts the gross value is computed from the gross unit price times
          // quantity. Rounding happens only at the end, so with a two-decimal discountPrice the
          // result equals net times (1 + vat).
          dl.bruttoDiscount = one.add(dl.vat).multiply(dl.discountPrice); // cena brutto
          dl.bruttoDiscount = qty.multiply(dl.bruttoDiscount); //iloczyn brutto * ilość
        }
        else
        {
          dl.bruttoDiscount = one.add(dl.vat).multiply(dl.nettoDiscount); // wartość brutto
        }
        dl.bruttoDiscount = dl.bruttoDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);
        // podatek
        dl.vatAmount = dl.bruttoDiscount.subtract(dl.nettoDiscount);
        dl.vatAmount = dl.vatAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
      }
    }
    if(notifyDataSetChanged)
      mAdapter.notifyDataSetChanged();
  }
  
  private void updateHeader()
  {
    // The totals are rebuilt from scratch, and only lines with qty > 0 count, which matches the
    // sums checked in save.
    mTotalNet = new BigDecimal(0);
    mTotalTax = new BigDecimal(0);
    mTotalGross = new BigDecimal(0);
    for (DocumentLine dl:mDocLinesArrayList)
    {
      if(dl.qty > 0)
      {
        mTotalNet = mTotalNet.add(dl.nettoDiscount);
        mTotalTax = mTotalTax.add(dl.vatAmount);
        mTotalGross = mTotalGross.add(dl.bruttoDiscount);
      }
    }
    mTotalNet = mTotalNet.setScale(2, BigDecimal.ROUND_HALF_UP);
    mTotalTax = mTotalTax.setScale(2, BigDecimal.ROUND_HALF_UP);
    mTotalGross = mTotalGross.setScale(2, BigDecimal.ROUND_HALF_UP);

    mDocumentLinesTVTotalNet.setText(mTotalNet.toString());
    mDocumentLinesTVTotalTax.setText(mTotalTax.toString());
    mDocumentLinesTVTotalGross.setText(mTotalGross.toString());
    // The discount label shows the integer percent.
    mDocumentLinesTVDiscount.setText(mDiscountPercent + "%");
  }
  
  public void onDiscountClick(View view)
  {
    // Only an editable (TYPE_MANUAL) discount opens the percent dialog, and only when the document
    // can be edited.
    if(mCurrentDiscount != null && mCurrentDiscount.r_type == Rabat.TYPE_MANUAL && !mDisableEditAndSave)
    {
      Intent i = new Intent(this, DiscountDialogActivity.class);
      i.putExtra(DiscountDialogActivity.EXTRA_DISCOUNT, mCurrentDiscount);
      i.putExtra(DiscountDialogActivity.EXTRA_PERCENT, mDiscountPercent);
      startActivityForResult(i, REQUEST_DISCOUNT_DIALOG);
    }
  }
  
  // wyszukanie linii dokumentu po id produktu
  private DocumentLine getLineByProduct(int prodId)
  {
    for(DocumentLine dl:mDocLinesArrayList)
    {
      if(dl.productId == prodId)
        return dl;
    }
    return null;
  }
  
  private void setProductBasePrice(int prodId, BigDecimal price)
  {
    for(DocumentLine dl:mDocLinesArrayList)
    {
      if(dl.productId == prodId)
      {
        dl.basePrice = price;
        mAdapter.refreshLine(dl);
        break;
      }
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // wyniki z okien dialogowych
    if (requestCode == REQUEST_PRODUCT_INFO_DIALOG) 
    {
      if(resultCode == RESULT_OK)
      {
        int prodId = data.getIntExtra(ProductInfoDialogActivity.EXTRA_PROD_ID, 0);
        // new BigDecimal(float) keeps the binary expansion, and setScale(2) rounds it back to
        // cents, e.g. 12.3f becomes 12.30.
        float basePrice = data.getFloatExtra(ProductInfoDialogActivity.EXTRA_MODIFIED_PRICE, 0f);
        // Setting the price triggers refreshLine, which also re-evaluates the discount threshold
        // and the header.
        setProductBasePrice(prodId, new BigDecimal(basePrice).setScale(2, BigDecimal.ROUND_HALF_UP));
      }
    }
    if (requestCode == REQUEST_DISCOUNT_DIALOG)
    {
      if(resultCode == RESULT_OK)
      {
        // The new percent is applied to every line. The threshold is not rechecked, because the
        // dialog received the current discount as its bound.
        setCurrentDiscountPercent(data.getIntExtra(DiscountDialogActivity.EXTRA_PERCENT, 0));
        recalculateLines(true);
        updateHeader();
      }
    }
  }
  
  /**
   * Adapter danych produktu
   */
  private class MainAdapter extends BaseAdapter implements OnNumberChangeListener
  {
    private ArrayList<DocumentLine> mItems;
    private LayoutInflater mInflater;
    private SparseIntArray prodId2pos = new SparseIntArray();

    public MainAdapter(ArrayList<DocumentLine> items)
    {
      mItems = items;
      int pos = 0;
      
      for(DocumentLine dl:mItems)
      {
        prodId2pos.put(dl.productId, pos++);
      }
      mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
      // With a filter active, the count is the number of matching product ids.
      return (mVisibleItems == null) ? mItems.size() : mVisibleItems.size();
    }

    @Override
    public DocumentLine getItem(int position)
    {
      if(mVisibleItems == null)
      {
        return mItems.get(position);
      }
      else
      {
        // A filtered position is translated to a product id and then to its line. If the id has no
        // matching line, the result is null.
        final int prodId = mVisibleItems.get(position);
        for(DocumentLine dl : mItems )
        {
          if(dl.productId == prodId)
          {
            return dl;
          }
        }
        
        return null;
      }
    }

    /** Zwraca idProduktu */
    @Override
    public long getItemId(int position)
    {
      // The item id is the product id both with and without the filter.
      return (mVisibleItems == null) ? getItem(position).productId : mVisibleItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ViewHolder holder = null;
      DocumentLine item = getItem(position);

      if(convertView == null)
      {
        holder = new ViewHolder();
        convertView = mInflater.inflate(R.layout.list_item_document, null);

        holder.productName = (TextView) convertView.findViewById(R.id.documentLineTVProductName);
        holder.tax = (TextView) convertView.findViewById(R.id.documentLineTVTax);
        holder.basePrice = (TextView) convertView.findViewById(R.id.documentLineTVPrice);
        holder.netValue = (TextView) convertView.findViewById(R.id.documentLineTVNetAmount);
        holder.taxValue = (TextView) convertView.findViewById(R.id.documentLineTVTaxAmount);
        holder.grossValue = (TextView) convertView.findViewById(R.id.documentLineTVGrossAmount);
        holder.unit = (TextView) convertView.findViewById(R.id.documentLineTVUnit);
        holder.qtyNP = (NumberPicker) convertView.findViewById(R.id.documentLineNPQuantity);
        holder.qtyNP.setOnNumberChangeListener(this);
        holder.qtyNP.setOnClickListener(mClickListener);
        convertView.setTag(holder);
        
        // nazwa produktu
        holder.productName.setLongClickable(true);
        holder.productName.setOnLongClickListener(onHeaderLongClickListener);
        holder.tax.setLongClickable(true);
        holder.tax.setOnLongClickListener(onHeaderLongClickListener);
        holder.basePrice.setLongClickable(true);
        holder.basePrice.setOnLongClickListener(onHeaderLongClickListener);
      }
      else
      {
        holder = (ViewHolder) convertView.getTag();
      }

      // Dane wiersza
      if(item.error)
      {
        // Lines marked by save as exceeding stock get the required background.
        convertView.setBackgroundColor(mRes.getColor(R.color.color_required_background));
      }
      else
      {
        convertView.setBackgroundColor(mRes.getColor(R.color.color_list_background));
      }
      holder.productName.setText(item.name);

      // szczegóły dotyczące produktu - informacja o EAN
      Product product = mDb.getProductForDialog(item.productId);
      // The EAN is appended only when the product has a non-empty one.
      if(product != null && product.ean != null && product.ean.length() > 0)
      {
        holder.productName.setText(item.name + " | " + product.ean);
      }
      holder.productName.setTag(item.productId);

      holder.tax.setText(item.vatRate + "%");
      holder.tax.setTag(item.productId);
      holder.basePrice.setText(item.discountPrice.toString());
      holder.basePrice.setTag(item.productId);
      holder.netValue.setText(item.nettoDiscount.toString());
      holder.taxValue.setText(item.vatAmount.toString());
      holder.grossValue.setText(item.bruttoDiscount.toString());
      holder.unit.setText(item.unitName);

      // quantity
      holder.qtyNP.setTag(position);
      // The picker cannot go above the available quantity, and it is disabled when that quantity
      // is 0 or editing is off.
      holder.qtyNP.setAbsoluteMaximum(item.availableQty);
      holder.qtyNP.setValue(item.qty);
      holder.qtyNP.requestEditTextFocus(false);

      if(mDisableEditAndSave || item.availableQty == 0)
      {
        holder.qtyNP.setEnabled(false);
      }
      else
      {
        holder.qtyNP.setEnabled(true);
      }
      return convertView;
    }

    @Override
    public void onNumberChanged(View picker, int position, int value)
    {
      //quantity got changed
      DocumentLine dl = getItem(position);
      dl.qty = value;
     
      refreshLine(dl);
    }
    
    // odświeżamy linię i wszystkie widoczne (nie potrzeba ustawiać basePrice)
    private void refreshLine(DocumentLine dl)
    {
      BigDecimal qty = new BigDecimal(dl.qty).setScale(2, BigDecimal.ROUND_HALF_UP);
      BigDecimal one = DocumentLine.one;
      
      // pozycja nie uwzględnia rabatu ale uwzględnia ilość i ewentualną cenę transakcyjną
      dl.nettoBase = qty.multiply(dl.basePrice);
      dl.nettoBase = dl.nettoBase.setScale(2, BigDecimal.ROUND_HALF_UP);
      if(mDocumentType == Document.TYPE_RECEIPT)
      {
        dl.bruttoBase = one.add(dl.vat).multiply(dl.basePrice); // cena brutto
        dl.bruttoBase = qty.multiply(dl.bruttoBase); //iloczyn brutto * ilość
      }
      else
      {
        dl.bruttoBase = one.add(dl.vat).multiply(dl.nettoBase); // wartość brutto
      }
      dl.bruttoBase = dl.bruttoBase.setScale(2, BigDecimal.ROUND_HALF_UP);

      // teraz cała reszta - linie + nagłówek + podgląd
      if(recalculateDiscount())
      {
        // recalculateDiscount po zmianie wartości rabatu wyliczy wszystkie linie
        updateVisibleLines();
      }
      else
      {
        // rabat jest identyczny
        dl.discountPrice = one.subtract(mDiscountPercentBigDec).multiply(dl.basePrice);
        dl.discountPrice = dl.discountPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
        
        dl.nettoDiscount = qty.multiply(dl.discountPrice);
        dl.nettoDiscount = dl.nettoDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);
        if(mDocumentType == Document.TYPE_RECEIPT)
        {
          dl.bruttoDiscount = one.add(dl.vat).multiply(dl.discountPrice); // cena brutto
          dl.bruttoDiscount = qty.multiply(dl.bruttoDiscount); // iloczyn brutto * ilość
        }
        else
        {
          dl.bruttoDiscount = one.add(dl.vat).multiply(dl.nettoDiscount); // wartość brutto
        }
        dl.bruttoDiscount = dl.bruttoDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);
        dl.vatAmount = dl.bruttoDiscount.subtract(dl.nettoDiscount);
        dl.vatAmount = dl.vatAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        // aktualizacja widocznych wierszy listy
        updateVisibleLines();
      }
      
      updateHeader();
    }
    
    private void updateVisibleLines()
    {
      // aktualizacja wartości w aktualnie widocznych wierszach listy
      final int first = mList.getFirstVisiblePosition() - mList.getHeaderViewsCount();
      
      int visible = mList.getChildCount();

      // Only rows on screen are updated here. Off-screen rows get the new values from getView when
      // they are bound.
      for(int i = 0; i < visible; i ++)
      {
        final DocumentLine line = getItem(first + i);
        final View v = mList.getChildAt(i);
        final ViewHolder view = (ViewHolder)v.getTag();
        
        view.basePrice.setText(line.discountPrice.toString());
        view.netValue.setText(line.nettoDiscount.toString());
        view.taxValue.setText(line.vatAmount.toString());
        view.grossValue.setText(line.bruttoDiscount.toString());
      }
    }

    private class ViewHolder
    {
      public TextView productName;
      public TextView tax;
      public TextView basePrice;
      public TextView netValue;
      public TextView taxValue;
      public TextView grossValue;
      public TextView unit;
      public NumberPicker qtyNP;
    }
  }


}
