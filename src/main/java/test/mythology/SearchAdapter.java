/*
 * Backs a search list, showing each Product's name and category, with a case-insensitive substring
 * filter on the name. The original and displayed lists start as the same list object. Filtering
 * always scans the original list and publishes either that list or a new list of matches as the
 * displayed one. getCount and getView read only the displayed list.
 */
package test.mythology;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class SearchAdapter extends BaseAdapter implements Filterable {
    /**
     * Holds the caller's list itself, not a copy, so the caller's later changes show up here.
     */
    private ArrayList<Product> mOriginalValues; // Original Values
    private ArrayList<Product> mDisplayedValues;
    LayoutInflater inflater;
    Context context;
    Activity activity;

    public SearchAdapter(Context context, ArrayList<Product> listProduct,  Activity activity) {
        this.mOriginalValues = listProduct;
        this.mDisplayedValues = listProduct;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return mDisplayedValues.size();
    }

    /**
     * Returns the position, not the Product at that position.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

		// A new row inflates the layout and caches its views in a ViewHolder tag; a recycled row
		// reuses that holder.
		if (convertView == null){
			holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_search_new, null);
            holder.llContainer = convertView.findViewById(R.id.llContainer);
            holder.tvName = convertView.findViewById(R.id.tvName);
            holder.tvCategory = convertView.findViewById(R.id.tvCategory);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

        holder.tvName.setText(mDisplayedValues.get(position).name);
        // Appending "" makes setText receive text. An int passed alone would be treated as a
        // string resource id.
        holder.tvCategory.setText(mDisplayedValues.get(position).category + "");
        holder.llContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return convertView;
    }

    @Override
    public Filter getFilter() {
		return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mDisplayedValues = (ArrayList<Product>) results.values; // has
                // the filtered values
                notifyDataSetChanged(); // notifies the data with new filtered
                // values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults(); // Holds the
                // results of a
                // filtering
                // operation in
                // values
                ArrayList<Product> FilteredArrList = new ArrayList<Product>();

                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<Product>(mDisplayedValues); // saves
                    // the
                    // original
                    // data
                    // in
                    // mOriginalValues
                }

                // A null or empty query returns the original list object itself, not a copy.
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } else {
                    // Both sides are lowercased, so the query "eu" matches the name "Zeus".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        String data = mOriginalValues.get(i).name;
                        if (data.toLowerCase().contains(constraint.toString())) {
                            // Each match is copied into a new Product with the same id_story, name
                            // and category.
                            FilteredArrList.add(new Product(mOriginalValues.get(i).id_story, mOriginalValues.get(i).name,
                                   mOriginalValues.get(i).category));
                        }
                    }
                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
    }

    /**
     * Caches a row's views, so getView does not search the view tree again when a row is reused.
     */
    private class ViewHolder{
        TextView tvName;
        TextView tvCategory;
        LinearLayout llContainer;
    }
}
