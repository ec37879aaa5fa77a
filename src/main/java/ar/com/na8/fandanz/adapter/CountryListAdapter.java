/*
 * Backs a list view with Country objects, inflating an item_search row for each and showing the
 * country's name in it. The constructor fetches the LayoutInflater from the given context once.
 * getView inflates a row only when no recycled one is offered, and caches its views in a Cell
 * stored as the row's tag.
 */
package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.model.Country;

import java.util.List;

/**
 * Adapter para la lista de países.
 *
 */
public class CountryListAdapter extends BaseAdapter {
	

	private Context context;
	
	List<Country> countries;
	
	
	
	LayoutInflater inflater;
	
	public CountryListAdapter(Context context, List<Country> countries) {
		this.context = context;
		this.countries = countries;
		// Fetched once here so getView does not look up the inflater service for every row it
		// builds.
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	@Override
	public int getCount() {
		return countries.size();
	}
	
	@Override
	public Object getItem(int position) {
		return countries.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position,  View convertView, ViewGroup parent) {
		
		// base holder
		final Cell cell;
		
		Country country = countries.get(position);

		
		if((convertView == null)) {
			cell = new Cell();
			convertView = inflater.inflate(R.layout.item_search, null);
			cell.textView = (TextView)convertView.findViewById(R.id.txtDesc);	
			cell.imageView = (ImageView)convertView.findViewById(R.id.imgPais);
			convertView.setTag(cell);
			
		} else {
			// A recycled row already carries its Cell, so no findViewById lookups are repeated.
			cell = (Cell) convertView.getTag();
		}
		
		
		cell.textView.setText(country.getName());
		
		return convertView;
	}
	
	static class Cell {
		public TextView textView;
		public ImageView imageView;
		
	}

}
