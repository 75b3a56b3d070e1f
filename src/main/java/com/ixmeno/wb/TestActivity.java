/*
 * An activity on top of GrandActivity that shows the test_activity layout and keeps a reference to
 * its body frame. Its state hooks and status updates pass straight to the superclass. Pressing
 * back finishes the activity.
 */
package com.ixmeno.wb;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ListView;

public class TestActivity extends GrandActivity
{
	
	//**********************************************************************************
	//основные поля
	//**********************************************************************************
	private EMainState	eState			= EMainState.NOSTATE;
	private long		nSearchPage		= -1;
	private String		sSearch			= "";

	private SimpleListAdapter oListAdapter;
	
	//**********************************************************************************
	//виджеты
	//**********************************************************************************
	private ListView			oList;
	private FrameLayout			oBodyFrame;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The content view is set before super.onCreate, so the layout's views already exist while
		// GrandActivity.onCreate runs.
		setContentView(R.layout.test_activity);
		super.onCreate(savedInstanceState);

    	oBodyFrame			= (FrameLayout)findViewById(R.id.flBody);
	}
	
	@Override
	protected void onGetState(Bundle oBundle) {
		super.onGetState(oBundle);
	}
	
	@Override
	protected void onSetState(Bundle oBundle) 
	{
		super.onSetState(oBundle);
	}
	
	@Override
	protected void onUpdateStatus(Intent oIntent) {
		super.onUpdateStatus(oIntent);
	}
	
	//**********************************************************************************
	//нажатие на кнопку back
	//**********************************************************************************
	@Override
	public void onBackPressed()
	{
		// finish() is called explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}
	
	
	//**********************************************************************************
	//состояния стартового экрана
	//**********************************************************************************
	public enum EMainState
	{
		READ,
		WAIT,
		NOSTATE
	}
	
}
