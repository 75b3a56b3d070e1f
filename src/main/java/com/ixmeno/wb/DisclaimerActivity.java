/*
 * Shows the disclaimer with an agree checkbox and an OK button. When launched with "bActivated"
 * true, the checkbox is shown checked and locked and OK only closes the screen. Otherwise OK stays
 * disabled until the box is ticked, and pressing it records MainService.DISCLAIMER_VERSION in
 * SimpleData, starts WBActivity and closes this screen.
 */
package com.ixmeno.wb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixmeno.wb.application.IxmenoApplication;
import com.ixmeno.wb.service.MainService;
import com.ixmeno.wb.utils.SimpleData;
import com.ixmeno.wb.utils.StringUtils;
import com.ixmeno.wb.wb.WBActivity;

/**
 * Экран с декларацией.
 *
 */
public class DisclaimerActivity extends Activity
{	
	/**
	 * Read from the "bActivated" extra; false when the extra is absent.
	 */
	private boolean bAlreadyActivated = false;			// флаг уже принятой декларации
	private Button btnOk;								// кнопка "OK"
	private CheckBox cbAgree;							// чекбокс "Соглашаюсь"
	private SimpleData oSimpledata;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.disclaimer_activity);
		
		StringUtils.setAppFont(this);
		
		oSimpledata = ((IxmenoApplication) getApplication()).getSimpleData();
		
		//получение кнопок и чекбокса
		cbAgree = (CheckBox) findViewById(R.id.cbAgree);
		btnOk = (Button) findViewById(R.id.btnOk);
		//если декларация уже была принята
		bAlreadyActivated = getIntent().getBooleanExtra("bActivated", false);
		// An accepted disclaimer keeps OK enabled and locks the checkbox, so the ticked state
		// cannot be undone here.
		if (bAlreadyActivated)
		{
			cbAgree.setChecked(true);
			cbAgree.setEnabled(false);
		}
		else
		{
			// OK starts disabled, and doCheckChanged keeps its enabled state equal to the checkbox
			// state.
			btnOk.setEnabled(false);
		}
		//обработчик нажатия кнопки "ок"
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				doOk();
			}
		});
		
		//обработчик нажатия чекбокса
		cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				doCheckChanged();
			}
		});
	}
	
	@Override
	public void onBackPressed() 
	{
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Обрабочик нажатия чекбокса
	 */
	private void doCheckChanged()
	{
		if (cbAgree.isChecked()) btnOk.setEnabled(true);
		else btnOk.setEnabled(false);
	}
	
	/**
	 * Обрабочик нажатия кнопки "OK"
	 */
	private void doOk()
	{
		if (bAlreadyActivated)
		{
			finish();
		}
		else
		{
			//запоминаем согласие с декларацией
			if (cbAgree.isChecked()) 
			{
				// Storing the version number records which disclaimer version was accepted, not
				// just that one was.
				oSimpledata.setDisclaimer(MainService.DISCLAIMER_VERSION);
		    	//запускаем WBActivity
				Intent intent = new Intent(this, WBActivity.class);
				startActivity(intent);
			}
			// Closes in both cases, after starting WBActivity when consent was given.
			finish();
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

}
