package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.na8.fandanz.DanceActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.model.Entidad;
import ar.com.na8.fandanz.model.Partner;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class PartnersListAdapter extends BaseListAdapter<Entidad> implements
		Filterable {

	private ArrayList<Entidad> items;

	private Context context;

	/**
	 * Full unfiltered list. The filter always starts from it, so an empty constraint brings every
	 * row back.
	 */
	private ArrayList<Entidad> todos;

	/**
	 * Id of the current user, compared with each partnership's creator to decide which party a row
	 * shows.
	 */
	private int userId = 0;

	private boolean showButtons = true;
	
	private boolean showDelete = false;
	
	/**
	 * Every element must be a Partner, because getView and the filter cast each Entidad to
	 * Partner.
	 */
	public PartnersListAdapter(Context context, int textViewResourceId,
			ArrayList<Entidad> items, int auserId) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.todos = items;
		this.context = context;
		this.userId = auserId;
	}
	
	public void setShowButtons(boolean sb){
		this.showButtons =  sb;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are recycled. The layout is inflated and its fonts overridden only when there is no
		// convertView; otherwise the holder kept in the view's tag supplies the child views.
		ViewHolder viewHolder = null;
		View v = convertView;

		Entidad o = items.get(position);

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.lstitem_partners, null);
			overrideFonts(context,v);
			
			viewHolder = new ViewHolder();
			viewHolder.txtUser = (TextView) v.findViewById(R.id.lst_partname);
			viewHolder.txtFecha = (TextView) v.findViewById(R.id.lst_fecha);
			viewHolder.txtSong = (TextView) v.findViewById(R.id.lst_song);
			viewHolder.imageView1 = (ImageView) v.findViewById(R.id.lst_user_image);
			viewHolder.imgFace = (ImageView) v.findViewById(R.id.imgrival);
			viewHolder.btnDelete = (Button)v.findViewById(R.id.btndellist);

			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		
		// Alternating backgrounds apply only inside DanceActivity: position 4 gets bg_album_simple
		// and position 5 gets the _bk variant.
		if (context instanceof DanceActivity) {
			if (position % 2 == 0) {
				v.setBackgroundResource(R.color.bg_album_simple);
			} else {
				v.setBackgroundResource(R.color.bg_album_simple_bk);
			}
		}

		if (o != null) {

			Partner partner = (Partner)o;

			// Show the other party: the rival when the current user created the partnership
			User user = partner.getCreador();
			// meDesafian stays true when someone else created the partnership. It turns false when
			// the current user is the creator, and then the rival is shown.
			boolean meDesafian=true;
			if(user.getIduser()==userId){
				user = partner.getRival();
				meDesafian=false;
			}
			
			String ruta = user.getAvatar();
			
			Picasso.with(context)
	        .load(ruta)
	        .resize(50, 50)
	        .transform(new CircleTransform())
	        .into(viewHolder.imageView1);

			// The name is upper-cased with the device locale, then passed to truncate with a limit
			// of 20.
			viewHolder.txtUser.setText(truncate(user.getName().toUpperCase(Locale.getDefault()),20));
			viewHolder.txtFecha.setText(partner.getFechaFormateada());
			viewHolder.txtFecha.setTypeface(FONT_LIGHT);
			viewHolder.txtSong.setText(partner.getSongTitle().toUpperCase(Locale.getDefault()));

			// Only status 102 on a partnership the current user created shows imgFace, with the
			// launcher icon. Statuses 101, 103, 104 and the other 102 case hide it. Any other
			// status leaves imgFace as the recycled view last set it.
			int status = partner.getStatus();
			switch (status) {
			case 101:
				
				if(meDesafian){
					viewHolder.imgFace.setVisibility(View.GONE);
				}
				else{
					viewHolder.imgFace.setVisibility(View.GONE);
				}

				break;
			case 102:
			
				if(meDesafian){
					viewHolder.imgFace.setVisibility(View.GONE);
				}
				else{
					Bitmap bmp4 = BitmapFactory.decodeResource(parent.getResources(),R.drawable.ic_launcher);
					viewHolder.imgFace.setImageBitmap(bmp4);
					viewHolder.imgFace.setVisibility(View.VISIBLE);
					
				}

				break;
			case 103:
				
				if(meDesafian){
					viewHolder.imgFace.setVisibility(View.GONE);
				}
				else{
					viewHolder.imgFace.setVisibility(View.GONE);
				}

				break;
			case 104:
				if(meDesafian){
					viewHolder.imgFace.setVisibility(View.GONE);
				}
				else{
					viewHolder.imgFace.setVisibility(View.GONE);
				}

				break;

			}

			// The partner is stored as the button's tag so the click listener can tell which row
			// was pressed.
			if(showDelete){
				viewHolder.btnDelete.setVisibility(View.VISIBLE);
				viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (context instanceof DanceActivity) {
							DanceActivity da = (DanceActivity) context;
							Partner f = (Partner)v.getTag();
						}
					}

				});
				viewHolder.btnDelete.setTag(partner);				
			}else{
				viewHolder.btnDelete.setVisibility(View.GONE);
			}
		}

		return v;
	}
	
	 /**
	  * Caches a row's child views; one instance lives in each row view's tag.
	  */
	 static class ViewHolder {

		protected TextView txtFecha;
		protected TextView txtSong;
		protected TextView txtUser;
		protected ImageView imageView1;
		protected ImageView imgFace;
		protected Button btnDelete;
	  }

	/**
	 * Counts the displayed list, so after filtering it reports only the matching rows.
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ArrayList<Entidad> getItems() {
		return items;
	}

	public Filter getFilter() {

		Filter filtroPersona = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<Entidad> sourceList = todos;

				if (constraint != null && constraint.length() != 0) {
					ArrayList<Entidad> filteredList = new ArrayList<Entidad>();
					for (Entidad s : sourceList) {
						Partner d = (Partner)s;
						// Matching is a case-insensitive substring test on the name the row
						// shows: the rival's when the current user created the partnership.
						String txt = (d.getCreador().getIduser()==userId ? d.getRival() : d.getCreador()).getName();									
						if (txt.toLowerCase(Locale.getDefault()).contains(
								(constraint.toString()).toLowerCase(Locale.getDefault()))) {
							filteredList.add(s);
						}
					}
					results.values = filteredList;
					results.count = filteredList.size();
				} else {
					results.values = sourceList;
					results.count = sourceList.size();
				}

				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// An empty result first invalidates the data set. The list is then swapped and
				// observers are notified on the UI thread.
				if (results.count == 0)
					notifyDataSetInvalidated();
				items = (ArrayList<Entidad>) results.values;
				notifyDataSetChanged();

			}

		};
		return filtroPersona;
	}

}
