package com.ixmeno.wb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ixmeno.wb.application.IxmenoApplication;
import com.ixmeno.wb.apps.AppsActivity;
import com.ixmeno.wb.service.MainService;
import com.ixmeno.wb.wb.WBActivity;
import com.ixmeno.wb.wb.WBTopicActivity;

import java.util.List;

/**
 * Поисковая строка с кнопками поиска и ввода голосом. Привязывается к активности.
 *
 */
public class Search
{
	protected EditText etSearch;			// поисковая строка
	
	private ImageButton butSearch;			// кнопка поиска
	private ImageButton butVoice;			// кнопка поиска голосом
	private GrandActivity oActivity;		// текущая активность

	private String sText = "";	// текущий введенный текст (для сохранения состояния)
	/**
	 * False when the layout has no R.id.etSearch. The buttons then stay null and text is kept only
	 * in sText.
	 */
	private boolean bSearchPresent = false;	// флаг наличия поисковой строки в активности
	
	/**
	 * Конструктор
	 * @param oMActivity привязываемая активность
	 */
	public Search(GrandActivity oMActivity)
	{
		oActivity = oMActivity;
		
		etSearch = (EditText) oActivity.findViewById(R.id.etSearch);
		if (etSearch == null)
		{
			bSearchPresent = false; 
		}
		else
		{
			fillHint(); //подставляем подсказку в зависимости от активности
			
			etSearch.setTypeface(IxmenoApplication.oFont);
			
			etSearch.setOnKeyListener(new View.OnKeyListener() 
			{	
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) 
				{
					boolean res = false;
					
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					{	// нажатие Enter поглощаем, поиск запускается при отпускании
						res = true;
					}
					else
					if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					{	// сдублируем поиск тапаньем в кнопку лупы
						// butSearch is assigned further down in this constructor. It is set by the
						// time a key event can arrive.
						butSearch.performClick();
						res = true;
					}
					return res;
				}
			});
			
			//получаем кнопку поиска и вешаем на нее поиск текущего текста
			butSearch = (ImageButton) oActivity.findViewById(R.id.btnSearch);
			butSearch.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Surrounding spaces are trimmed before searching. This local sText shadows
					// the field.
					String sText = etSearch.getText().toString().trim();
					search(sText);
				}
			});		
			
			//получаем кнопку голосового поиска и проверяем наличие активити распознавания речи
			butVoice = (ImageButton) oActivity.findViewById(R.id.btnVoice);
			PackageManager pm = oActivity.getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			// The voice button is wired only if some installed activity handles speech
			// recognition. Otherwise it is hidden and disabled.
			if (activities.size() != 0) 
			{//если активити распознавания речи присутствует, делаем кнопку голосового поиска кликабельной
			    butVoice.setOnClickListener(new View.OnClickListener() 
			    {
			    	@Override
					public void onClick(View v) 
					{
			    		if (oActivity.getConnected() == MainService.CONNECTION_NOT_CONNECTED)
						{
							oActivity.onNotConnectedEvent();
						}
			    		else
			    		{
	    					hideKeyboard();
							Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
							intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
							intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);				
							// Only one result is asked for. It returns to the activity's
							// onActivityResult with request code 121234.
							oActivity.startActivityForResult(intent, 121234);	
			    		}
					}
				});				
			}
			else
			{//делаем неактивной кнопку голосового поиска
				butVoice.setEnabled(false);
				butVoice.setVisibility(View.GONE);				
				//меняем фон для поисковой строки
				etSearch.setBackgroundResource(R.drawable.mc_search_input);
			}

			String sSearch = oActivity.getIntent().getStringExtra("sSearch");
			// Prefills the field from the "sSearch" extra. A missing or empty extra leaves the
			// field as it is.
			if (TextUtils.isEmpty(sSearch) == false)
			{
				etSearch.setText(sSearch);
			}
			
			bSearchPresent = true;
		}
	}
	
	/**
	 * Поставить фокус на кнопку поиска
	 */
	public void setFocus()
	{
		if (butSearch != null)
		{
			butSearch.requestFocus();
		}
	}
	
	/**
	 * Поставить фокус на поисковую строку
	 */
	public void setFocusOnEdit()
	{
		if (etSearch != null)
		{
			etSearch.requestFocus();
			showKeyboard();
		}
	}
	
	/**
	 * Поиск по переданной строке
	 * @param sText строка поиска
	 */
	public void search(String sText)
	{
		if (oActivity.getConnected() == MainService.CONNECTION_NOT_CONNECTED)
		{
			oActivity.onNotConnectedEvent();
		}
		else
		{
			hideKeyboard();
			oActivity.onSearchClick(sText);
		}
	}
	
	/**
	 * Установить текст в поисковой строке
	 * @param sText текст для вставки
	 */
	public void setText(String sText)
	{		
		// The text is stored even when the field exists, so getText has a fallback and works on
		// layouts without a search line.
		this.sText = sText;
		if (bSearchPresent)
		{
			etSearch.setText(sText);
		}
	}
	
	/**
	 * Получить текст из поисковой строки
	 * @return текст из поисковой строки
	 */
	public String getText()
	{
		String s;
		if (bSearchPresent)
		{
			s = etSearch.getText().toString();
			if (s == null) s = sText;
		}
		else
		{
			s = sText;
		}
		return s;
	}
	
	/**
	 * Спрятать клавиатуру
	 */
	public void hideKeyboard()
	{
		// Without a search line there is no field whose window token could be used.
		if (this.bSearchPresent == false) return;
		InputMethodManager inputManager = (InputMethodManager) 
                oActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
	}

	/**
	 * Показать клавиатуру
	 */
	public void showKeyboard() 
	{
		if (this.bSearchPresent == false) return;
		InputMethodManager inputManager = (InputMethodManager) 
                oActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.toggleSoftInputFromWindow(etSearch.getWindowToken(), 0, 0);
	}
	
	/**
	 * заполнение текста подсказки в зависимости от активности
	 */
	private void fillHint()
	{
		// The match is on the exact class, so subclasses of these activities get an empty hint.
		if (oActivity.getClass().equals(AppsActivity.class))
		{
			etSearch.setHint(R.string.hint_search_apps);
		}
		else
		if (oActivity.getClass().equals(WBActivity.class))
		{
			etSearch.setHint(R.string.hint_search_wb);
		}
		else
		if (oActivity.getClass().equals(WBTopicActivity.class))
		{
			etSearch.setHint(R.string.hint_search_wb);
		}
		else
		{
			etSearch.setHint("");
		}
	}
}
