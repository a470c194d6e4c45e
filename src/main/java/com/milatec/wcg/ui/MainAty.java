/*
 * Hosts the main screen as a TabActivity with four activity-backed tabs, switched by four bottom
 * radio buttons. onCreate wires the buttons first and then builds the tabs. Each button's checked
 * event selects the tab whose tag matches it, so the tags used in setupIntent and onCheckedChanged
 * must stay identical.
 */
package com.milatec.wcg.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

public class MainAty extends TabActivity implements
	CompoundButton.OnCheckedChangeListener{
	private TabHost tabHost;
	private RadioGroup bottomRg;
	private RadioButton rbOne,rbTwo,rbThree,rbFour;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_main);
		SetupViews();
		setupIntent();
	}

	/**
	 * 获取TabHost中的每个选项
	 * @param tabName
	 * 				选项的标签
	 * @param drawableId
	 * 				选项的图标
	 * @param intent
	 * 				选项内容
	 */
	private TabHost.TabSpec buildTabSpec(String tabName, int drawableId , Intent intent){
		// The indicator carries only the drawable with an empty label; the tab's content is the
		// activity the intent starts.
		TabHost.TabSpec tabSpec=tabHost.newTabSpec(tabName);
		Drawable d=getResources().getDrawable(drawableId);
		return tabSpec.setIndicator("", d).setContent(intent);
	}

	/**
	 * 底部导航初始化
	 */
	private void SetupViews() {
		rbOne=(RadioButton) findViewById(R.id.rbOne);
		rbTwo=(RadioButton) findViewById(R.id.rbTwo);
		rbThree=(RadioButton) findViewById(R.id.rbThree);
		rbFour=(RadioButton) findViewById(R.id.rbFour);
		rbOne.setOnCheckedChangeListener(this);
		rbTwo.setOnCheckedChangeListener(this);
		rbThree.setOnCheckedChangeListener(this);
		rbFour.setOnCheckedChangeListener(this);
	}

	/**
	 * 将4个Fragment加入Tab
	 */
	private void setupIntent() {
		// tabHost is assigned here rather than in SetupViews, so tab switching works only once
		// onCreate has made both calls.
		this.tabHost=getTabHost();
		//4个Fragment相关页面
		Intent ProIntent = new Intent(this,ProFragmentAty.class);
		Intent FoIntent = new Intent(this,UserFavoriteAty.class);
		Intent ShIntent = new Intent(this,ShopFragmentAty.class);
		Intent UserIntent = new Intent(this,UserFragmentAty.class);
		//给Tabhost中添加每个选项
		this.tabHost.addTab(buildTabSpec("product", R.drawable.selector_tab_main_index, ProIntent));
		this.tabHost.addTab(buildTabSpec("collect", R.drawable.selector_tab_main_collect, FoIntent));
		this.tabHost.addTab(buildTabSpec("shopping", R.drawable.selector_tab_main_shopping, ShIntent));
		this.tabHost.addTab(buildTabSpec("MyWcg", R.drawable.selector_tab_main_private, UserIntent));
	}

	/**
	 * 切换不同的页面
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking one radio button in a group unchecks the previous one, which fires this
		// listener with false; only the newly checked button selects a tab.
		if(isChecked){
			switch (buttonView.getId()) {
				case R.id.rbOne:
					this.tabHost.setCurrentTabByTag("product");
					break;
				case R.id.rbTwo:
					this.tabHost.setCurrentTabByTag("collect");
					break;
				case R.id.rbThree:
					this.tabHost.setCurrentTabByTag("shopping");
					break;
				case R.id.rbFour:
					this.tabHost.setCurrentTabByTag("MyWcg");
					break;

				default:
					break;
			}
		}
	}
}
