/*
 * Shows the text passed in the launching intent's EXTRA_TEXT in a single view, and turns the
 * action bar's home button into an up arrow that acts like pressing back.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;

public class HomeAtActionBarActivity extends Activity
{
	public void onCreate(Bundle bundle)
    {
		super.onCreate(bundle);
		setContentView(R.layout.location_info);
		((TextView) findViewById(R.id.locationDetails)).setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
		displayHomeAsUpIfSupported();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) { 
	        case android.R.id.home:
	            // The home icon is handled here and reported as consumed; other items fall through
	            // to the default handling.
	            return onNavigateUpSelected();
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	private void displayHomeAsUpIfSupported()
    {
        // getActionBar exists only from API level 11, so older devices skip the up arrow.
        if (Build.VERSION.SDK_INT >= 11)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    private boolean onNavigateUpSelected()
    {
    	onBackPressed();
        return true;
    }
}
