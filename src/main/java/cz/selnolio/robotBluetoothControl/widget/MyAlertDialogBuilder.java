/*
 * Replaces the standard AlertDialog body with a custom layout that holds a title, a message, an
 * icon-font glyph and a container for extra views. The layout is set once as the builder's view
 * when the builder is constructed. The overridden setters then write directly into its TextViews
 * and containers, so changes made after show() still appear on the visible dialog. Before showing,
 * the title row is hidden when no title text is set.
 */
package cz.selnolio.robotBluetoothControl.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.selnolio.robotBluetoothControl.R;

/**
 * MyAlertDialogBuilder
 * Vytvori custom layout pre AlertDialog s moznostou zadat ikonu, vlastne View a farbu nadpisu.
 */
public class MyAlertDialogBuilder extends AlertDialog.Builder {
    /**
     * The root of the custom layout. It is the only view ever passed to super.setView, and the
     * other fields point into it.
     */
    private View mDialogView;
    private TextView mTitle;
    private TextView mMessage;
    private TextView icon;
    //------------------------
    public MyAlertDialogBuilder(Context context,int theme) {
        super( context,theme);
        setCustomLayout();
    }
    //------------------------
    public MyAlertDialogBuilder(Context context) {
        super( context);
        setCustomLayout();
    }
    //------------------------
    private void setCustomLayout() {

        mDialogView = View.inflate( getContext(), R.layout.custom_alert_dialog, null);
        // Because setView is overridden below, super is called directly so the custom layout
        // becomes the dialog's content.
        super.setView(mDialogView);

        mTitle = (TextView) mDialogView.findViewById( R.id.alertTitle);
        mMessage = (TextView) mDialogView.findViewById( R.id.message );
        icon = (TextView) mDialogView.findViewById( R.id.icon );

        // The icon is a text glyph in this font, not a drawable.
        icon.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/rbc_icons.ttf"));
    }
    //------------------------
    @Override
    public MyAlertDialogBuilder setIcon(int iconId) {
        // The id is a string resource whose text is drawn in the icon font. The icon stays hidden
        // until this is called.
        icon.setText( iconId );
        icon.setVisibility( View.VISIBLE );
        return this;
    }
    //------------------------
    @Override
    public MyAlertDialogBuilder setIcon(Drawable drawable) {
        // Drawable icons are ignored. Only glyphs set through setIcon(int) appear.
        return this;
    }
    //------------------------
    @Override
    public MyAlertDialogBuilder setTitle(CharSequence title) {
        mTitle.setText( title );
        return this;
    }
    //------------------------
    @Override
    public MyAlertDialogBuilder setTitle(int id) {
        // The resource is resolved here so the title always passes through the CharSequence
        // overload.
        return setTitle(getContext().getText(id));
    }
    //------------------------
    public MyAlertDialogBuilder setTitleColor(String color) {
        // Color.parseColor accepts strings such as "#FF0000" or "red" and throws
        // IllegalArgumentException on anything it cannot parse.
        mTitle.setTextColor( Color.parseColor( color ));
        return this;
    }
    //------------------------
    @Override
    public MyAlertDialogBuilder setMessage(int id) {
        mMessage.setText(id);
        mMessage.setVisibility( View.VISIBLE );
        return this;
    }
    //------------------------
    @Override
    public MyAlertDialogBuilder setMessage(CharSequence message) {
        mMessage.setText( message );
        // A null message clears the text but does not hide a message view that is already visible.
        if (message!=null)
            mMessage.setVisibility(View.VISIBLE);
        return this;
    }
    //------------------------
    @Override
    public MyAlertDialogBuilder setView(int layoutResId) {
        // The inflated layout is added to the custom panel rather than replacing the whole dialog
        // body.
        final View customView = View.inflate(getContext(), layoutResId, null);
        FrameLayout customPanel = (FrameLayout)mDialogView.findViewById( R.id.customPanel);
        customPanel.addView( customView );
        return this;
    }
    //------------------------
    @Override
    public MyAlertDialogBuilder setView(View view) {
        // Several calls stack their views in the same FrameLayout panel.
        FrameLayout customPanel = (FrameLayout)mDialogView.findViewById( R.id.customPanel);
        customPanel.addView( view );
        return this;
    }
    //------------------------
    public MyAlertDialogBuilder setTitleView(View view) {
        // Extra controls go into a separate container in the title row, which is hidden until
        // something is added.
        FrameLayout titelCustomControls=(FrameLayout)mDialogView.findViewById(R.id.titleCustomControls);
        titelCustomControls.addView(view);
        titelCustomControls.setVisibility(View.VISIBLE);
        return this;
    }
    //------------------------
    @Override
    public AlertDialog show() {
        // The title row is hidden when its text is null or equals "", so dialogs without a title
        // show no empty header.
        if( mTitle.getText() == null || mTitle.getText().equals( "" ) )
            mDialogView.findViewById( R.id.alertTitle ).setVisibility( View.GONE );
        else
            mDialogView.findViewById( R.id.alertTitle ).setVisibility( View.VISIBLE );
        return super.show();
    }
}
