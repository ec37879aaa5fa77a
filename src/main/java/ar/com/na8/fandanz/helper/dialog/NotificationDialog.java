/*
 * Builds a themed alert dialog for notifications from strings, image sources and a tag, all set
 * through setters before the dialog is shown. onAttach takes the host activity as the click
 * listener, and onCreate restores the saved strings. onCreateDialog inflates the layout, applies
 * the asset fonts and fills in the title and content, then uses tagId to decide whether the second
 * button shows and whether the first image is narrowed. Each image comes from a URL loaded through
 * Picasso with a circular transform, else from a bitmap, else it is hidden. The five strings are
 * written in onSaveInstanceState so that a recreated dialog rebuilds the same text.
 */
package ar.com.na8.fandanz.helper.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.Locale;

public class NotificationDialog extends DialogFragment {

    /**
     * A null title makes onCreateDialog show the default text and switch tagId to push.
     */
    private String title = null;
    private String ruta1;
    private String ruta2;
    private String content;
    /**
     * Null labels keep whatever text the layout gives the buttons.
     */
    private String btnPositiveLabel = null;
    private String btnNegativeLabel = null;
    private Bitmap bitmap1;
    private Bitmap bitmap2;
    /**
     * Set through setTag and compared by exact string in onCreateDialog to pick the button and
     * image layout.
     */
    private String tagId;


    /**
     * These are loaded in onCreateDialog before overrideFonts runs; until then they are null.
     */
    protected Typeface FONT_REGULAR;
    protected Typeface FONT_LIGHT;
    protected Typeface FONT_BOLD;
    protected float density=1;

    /* The activity that creates an instance of this dialog fragment must
   * implement this interface in order to receive event callbacks.
   * Each method passes the DialogFragment in case the host needs to query it. */
    public interface NotificationDialogListener {
        /**
         * Called from the first button's click with this fragment.
         */
        public void onDialogPositiveClick(DialogFragment dialog);
        /**
         * Called from the second button, which is only wired when tagId is not in the hide list.
         */
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    NotificationDialogListener mListener;


    /**
     * Writes under the same keys that onCreate reads, so a dialog rebuilt by the system keeps its
     * text, image URLs and tag.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstance ) {
        super.onSaveInstanceState(savedInstance);
        savedInstance.putString("title", this.title);
        savedInstance.putString("ruta1", this.ruta1);
        savedInstance.putString("ruta2", this.ruta2);
        savedInstance.putString("content", this.content);
        savedInstance.putString("tagId", this.tagId);

    }

    /**
     * Restores the fields onSaveInstanceState wrote, before onCreateDialog reads them. A first
     * creation has no saved state and keeps the values the setters gave.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            return;
        this.title = savedInstanceState.getString("title");
        this.ruta1 = savedInstanceState.getString("ruta1");
        this.ruta2 = savedInstanceState.getString("ruta2");
        this.content = savedInstanceState.getString("content");
        this.tagId = savedInstanceState.getString("tagId");

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because it becomes the builder's content view; the transparent
        // colour means the view paints no background of its own.
        View v= getActivity().getLayoutInflater().inflate(R.layout.notification_dialog, null);
        v.setBackgroundColor(Color.TRANSPARENT);
        builder.setView(v);

        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        density = dm.density;

        // The fonts are created before overrideFonts walks the view tree, since it assigns these
        // fields; reordering would apply null typefaces.
        FONT_REGULAR = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Brandon_med.otf");
        FONT_LIGHT = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Brandon_light.otf");
        FONT_BOLD = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Brandon_bld.otf");



        overrideFonts(getActivity(),v);


        // The dialog is created before the views are filled, but it holds this same inflated view,
        // so the later edits still appear in it.
        Dialog dgl =  builder.create();


        /*
            TITLE
         */
        TextView tv = (TextView)v.findViewById(R.id.tv_title);
        tv.setTypeface(FONT_REGULAR);
        // With a title set, content is also read and uppercased in the default locale. Without
        // one, fixed default text shows and tagId becomes push, which hides the second button
        // below.
        if ( this.title!=null ) {
            tv.setText(this.title.toUpperCase(Locale.getDefault()));

            // CONTENT
            TextView tv2 = (TextView)v.findViewById(R.id.tv_content);
            tv2.setText(this.content.toUpperCase(Locale.getDefault()));
        }

        // Valores por defecto
        else {
            tv.setText("FANDANZ");
            TextView tv2 = (TextView)v.findViewById(R.id.tv_content);
            tv2.setText("KEEP PLAYING");
            this.tagId = "push";

        }

        // BOTON 1
        Button btn1 = (Button)v.findViewById(R.id.notification_btn_1);
        // mListener was set in onAttach, which runs before the dialog is created.
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    mListener.onDialogPositiveClick(NotificationDialog.this);

            }
        });
        if ( this.btnPositiveLabel!=null ) {
            btn1.setText(""+this.btnPositiveLabel);
        }


        Button btn2 = (Button)v.findViewById(R.id.notification_btn_2);
        // Tags in this list show a single button; any other tag wires the second button to the
        // negative callback and applies its label.
        if ( this.tagId.equals("push") || this.tagId.equals("suggestions")  || this.tagId.equals("nofav") || this.tagId.equals("errorFb") || this.tagId.equals("no_sensor_on_device") || this.tagId.equals("acelerometer_failed_init")  || this.tagId.equals("noInternet") ||
                this.tagId.equals("alert") || this.tagId.equals("error") || this.tagId.equals("expertHelp") || this.tagId.equals("sincro") || this.tagId.equals("badgeDone") || this.tagId.equals("accesos") ||
                this.tagId.equals("partner_mandatory_gift") )
        {
            btn2.setVisibility(View.GONE);
        }
        else {

            // BOTON 2
            btn2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mListener.onDialogNegativeClick(NotificationDialog.this);
                }
            });
            if (this.btnNegativeLabel != null) {
                btn2.setText("" + this.btnNegativeLabel);
            }
        }

        // IMAGE 1
        ImageView imgv = (ImageView)v.findViewById(R.id.notification_img1);

        // ImageView Margin

        if ( this.tagId.equals("badge")
                || this.tagId.equals("expertHelp")
                || this.tagId.equals("sincro")
                || this.tagId.equals("download")
                || this.tagId.equals("alert")
                || this.tagId.equals("addFriends")
                || this.tagId.equals("accesos")
                || this.tagId.equals("nofav")
                )
        {
            // For these tags the first image is fixed at 48dp wide, for example 96px at density 2,
            // instead of the layout width.
            float width_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
            imgv.getLayoutParams().width = (int)width_px;
        }

        // A URL in ruta1 wins over bitmap1; Picasso loads it asynchronously and crops it to a
        // circle. With neither, the view is set to GONE so it takes no space.
        if ( ruta1!=null )
        {
            imgv.setVisibility(View.VISIBLE);
            Picasso.with(getActivity())
                    .load(ruta1)
                    .transform(new CircleTransform()).into(imgv);

        }
        // bitmap
        else
        if ( bitmap1 !=null ) {
            imgv.setImageBitmap(bitmap1);
        }
        // ninguna
        else {
            imgv.setVisibility(View.GONE);
        }

        // ImageView 2
        ImageView imgv2 = (ImageView)v.findViewById(R.id.notification_img2);

        // The second image follows the same order: URL, then bitmap, then hidden.
        if ( ruta2!=null )
        {
            imgv2.setVisibility(View.VISIBLE);
            Picasso.with(getActivity())
                    .load(ruta2)
                    .transform(new CircleTransform()).into(imgv2);
        }
        // bitmap
        else
        if ( bitmap2 !=null ) {
            imgv2.setImageBitmap(bitmap2);
        }
        // ninguna
        else {
            imgv2.setVisibility(View.GONE);
        }
        return dgl;
    }


    // Override the Fragment.onAttach() method to instantiate the NotificationDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NotificationDialogListener so we can send events to the host
            mListener = (NotificationDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NotificationDialogListener");
        }
    }



    /**
     * The setters only store values; these take effect when onCreateDialog runs, so call them
     * before the dialog is shown.
     */
    public void setTitle(String title) {
        this.title = title;
    }
    public void setContent(String content) {
        this.content = content;
    }
    /**
     * Stores tagId, which is separate from the fragment tag that show() takes; getTagId reads it
     * back.
     */
    public void setTag(String tag) {
        this.tagId = tag;
    }

    public String getTagId() {
        return tagId;
    }

    public void setBtnPositiveLabel(String btnPositiveLabel) {
        this.btnPositiveLabel = btnPositiveLabel;
    }

    public void setBtnNegativeLabel(String btnNegativeLabel) {
        this.btnNegativeLabel = btnNegativeLabel;
    }

    public void setBitmap1(Bitmap bitmap1) { this.bitmap1 = bitmap1; }
    public void setBitmap2(Bitmap bitmap2) {this.bitmap2 = bitmap2;}

    public void setRuta1(String ruta1) { this.ruta1 = ruta1;}

    public void setRuta2(String ruta2) {this.ruta2 = ruta2;}




    /**
	 * Function effectively "overriding"/rewrapping the standard fonts.
	 *
	 * @param context context associated to font
	 * @param v view to apply font
	 */
	protected void overrideFonts(final Context context, final View v) {
		// Recurses through every ViewGroup. Buttons are also TextViews, so they are excluded from
		// the text branch and always get the bold face.
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				int cc = vg.getChildCount();
				for (int i = 0; i < cc; i++) {
					View child = vg.getChildAt(i);
					overrideFonts(context, child);
				}
			} else if (v instanceof TextView && !(v instanceof Button)) {
				TextView te = (TextView) v;

                Resources r =  getResources();
                // getTextSize is in pixels and is passed through the same dip conversion as the
                // 22dp limit. At density 2 the limit is 44, and a 30px text becomes 60, so it gets
                // the light face; a 20px text becomes 40 and keeps the regular one.
                float size = te.getTextSize();
                float limit_px = TypedValue.applyDimension
                        (TypedValue.COMPLEX_UNIT_DIP, 22, r.getDisplayMetrics());
                float size_px = TypedValue.applyDimension
                        (TypedValue.COMPLEX_UNIT_DIP, size, r.getDisplayMetrics());

                if ( size_px>limit_px )
                {
                    te.setTypeface(FONT_LIGHT);
                }
                else {
                    te.setTypeface(FONT_REGULAR);
                }
			} else if (v instanceof Button) {
				((Button) v).setTypeface(FONT_BOLD);
			}

		} catch (Exception e) {
			// An exception is printed and swallowed in the call where it happens, so siblings
			// handled by the parent's loop are still styled.
			e.printStackTrace();
		}
	}



}
