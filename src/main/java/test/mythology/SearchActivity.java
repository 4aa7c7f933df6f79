/*
 * Builds a search screen over every ListStories row whose Flag is above -1. Each row becomes a
 * Product, with its MenuId turned into a category name through Other. The list goes to
 * SearchAdapter, and the adapter's filter runs again on every change to the search field. onResume
 * closes Other's spinner before the screen returns.
 */
package test.mythology;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Search screen: lists every story that the other screens show (Flag > -1) with its category name
 * and filters them by the typed text.
 */
public class SearchActivity extends AppCompatActivity {
    private SearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Other other = new Other(this, this);
        // The rows are read once, here in onCreate, so a flag changed on another screen shows only
        // when this screen is created again.
        SQLiteDatabase db = other.InitDataBase();
        ArrayList<Product> products = new ArrayList<>();
        // Columns by position, as on the other screens: 0 id, 1 text, 2 MenuId.
        Cursor cursor = db.rawQuery("SELECT * FROM ListStories WHERE Flag > -1;", null);
        // On an empty result moveToFirst returns false, so the do-while never reads a row that
        // isn't there and the list stays empty.
        if (cursor.moveToFirst()) {
            do {
                products.add(new Product(cursor.getInt(0), cursor.getString(1), other.getMenuNameById(cursor.getInt(2))));
            } while (cursor.moveToNext());
        }
        cursor.close();

        adapter = new SearchAdapter(this, products, this);
        ((ListView) findViewById(R.id.search_list)).setAdapter(adapter);
        ((EditText) findViewById(R.id.search_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change passes the whole current text, not the typed part. Filter.filter
                // does its filtering off the main thread, so the list updates after this call
                // returns.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onResume() {
        Other.CloseDSpinner();
        super.onResume();
    }
}
