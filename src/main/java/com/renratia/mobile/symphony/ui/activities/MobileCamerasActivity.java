/*
 * Lists cameras provided by a MobileCamerasController and passes a tapped camera to
 * onCameraSelected. The controller fills the list through setArrayAdapter and shows or hides a
 * blocking progress dialog, whose only way out is a cancel button that stops the load. The list
 * view is cached in onCreate, so setArrayAdapter only works after onCreate has run.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.ui.controllers.impl.MobileCamerasController;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

public class MobileCamerasActivity extends SymphonyActivityBase<MobileCamerasController>
{
	/**
	 * Looks the list up again on each call; it is the same view that m_listView caches.
	 */
	public ListView getListView(){
		return (ListView)findViewById(R.id.mobile_camera_list);
	}

	private ListView m_listView;
	/**
	 * Null means no dialog is held, so showLoadingCamerasDialog builds a new one only in that
	 * case.
	 */
	private ProgressDialog m_loadingCamerasBox = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {			
            super.onCreate(savedInstanceState);
            setContentView(R.layout.mobile_camera_listview);
            setController(new MobileCamerasController(this));
            
            m_listView = (ListView)findViewById(R.id.mobile_camera_list);
    	    m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	    {
			      public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			      {
			    	  // The adapter's item at the tapped position is cast to ICamera, so the
			    	  // adapter must hold only ICamera items.
			    	  getController().onCameraSelected((ICamera) parent.getItemAtPosition(position));
			      }
			});
    }
	
	public void showLoadingCamerasDialog()
	{
		if(m_loadingCamerasBox == null)
		{
			m_loadingCamerasBox = new ProgressDialog(this);
			
			m_loadingCamerasBox.setTitle(R.string.pleaseWait);
			m_loadingCamerasBox.setMessage(this.getResources().getString(R.string.loadingCameras));
			// With back and outside touches disabled, the cancel button is the only way the user
			// can close the dialog.
			m_loadingCamerasBox.setCancelable(false);
			m_loadingCamerasBox.setCanceledOnTouchOutside(false);
			m_loadingCamerasBox.setButton(DialogInterface.BUTTON_NEGATIVE, this.getResources().getString(R.string.cancel),
	                new DialogInterface.OnClickListener() 
	                {
						public void onClick(DialogInterface dialog, int which) 
						{
							// This dismisses the dialog but leaves m_loadingCamerasBox set, so
							// later show calls do nothing until hideLoadingCamerasDialog clears
							// it.
							dialog.dismiss();
							getController().cancelLoadingCameras();
						}
	                });
			
			try
			{
				m_loadingCamerasBox.show();
			} 
			catch (WindowManager.BadTokenException e) 
			{
				// BadTokenException means the activity's window could not host the dialog; it is
				// logged and the field stays set.
				Log.e("Symphony", "MobileCamerasActivity::showLoadingCamerasDialog() - Bad window handle to show dialog -->" + e.getMessage());
			}
		}
	}
	
	public void hideLoadingCamerasDialog()
	{
		if(m_loadingCamerasBox != null)
		{
			try{
				m_loadingCamerasBox.dismiss();
			}
			catch(IllegalArgumentException e){
				Log.e("Symphony", "MobileCamerasActivity::hideLoadingCamerasDialog() - Exception closing loading cameras progress box: " + e.toString());
			}
			
			// Cleared even when dismiss threw, so the next show creates a fresh dialog.
			m_loadingCamerasBox = null;
		}
	}
	
	/**
	 * This method must only be called from the UI thread for this activity
	 */
	public void setArrayAdapter(ArrayAdapter<ICamera> arrayAdapter)
	{
		    m_listView.setAdapter(arrayAdapter);
	}
	
}
