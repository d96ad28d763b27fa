/*
 * Shows a dialog-style screen with the text it receives in the "info" intent extra, and closes it
 * when the close button is tapped.
 */
package com.ixnonix.android.transportmapbangkok;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 *  This displays map packs info in a dialog.
 * */
public class InfoDialog extends Activity implements View.OnClickListener{

	String info;	
	Context context;

	/**
	 * @method      : onCreate()
	 */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_dialog_layout);
		// The starting intent must carry extras; getExtras() returns null when there are none.
		info = this.getIntent().getExtras().getString("info");
		context = this;
		findViewById(R.id.close).setOnClickListener(this);
		TextView infoview = (TextView)findViewById(R.id.infoview);
		infoview.setText(info);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.close) {
			finish();
		}
	}
}
