/*
 * A LinearLayout that inflates a clickable title and shows or hides another view, named by the
 * contentViewId attribute, by switching it between VISIBLE and GONE. The constructors that take
 * attributes read the id name and the title. onFinishInflate then resolves that name to a view and
 * collapses it while expanded is false. The view's selected state records whether it is open, and
 * each click on the title toggles between expand and collapse.
 */
package com.zenrano.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrano.imsapp.R;

@SuppressLint("NewApi")
public class ExpandibleController extends LinearLayout {

	private TextView titleView;
	private View contentView;
	private ProgressBar progressBar;
	private String title;
	private boolean expanded = false;
	
	/**
	 * isSelected is the open flag, since expand and collapse set it.
	 */
	OnClickListener clickListener = new OnClickListener() {
		
		public void onClick(View v) {
			if (isSelected()) {
				collapse();
			}else {
				expand();
			}
		}
	};
	
	/**
	 * This constructor reads no attributes, so contentViewId stays null.
	 */
	public ExpandibleController(Context context) {
		super(context);
		initViews();
	}
	
	public ExpandibleController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
		// In the layout editor no attributes are read, and onFinishInflate skips the lookup as
		// well.
		if(!isInEditMode()){
			TypedArray ar = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandibleController);
			contentViewId = ar.getString(R.styleable.ExpandibleController_contentViewId);
			title = ar.getString(R.styleable.ExpandibleController_expandTitle);
			setTitle(title);
			ar.recycle();
		}
	}
	
	public ExpandibleController(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
		if(!isInEditMode()){
			TypedArray ar = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandibleController);
			contentViewId = ar.getString(R.styleable.ExpandibleController_contentViewId);
			title = ar.getString(R.styleable.ExpandibleController_expandTitle);
			setTitle(title);
			ar.recycle();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if(!isInEditMode()){
			// The content view is looked up by the id name given in the layout attributes
			int id = getContext().getResources().getIdentifier(contentViewId, "id", getContext().getPackageName());
			contentView = findViewById(id);
			progressBar = (ProgressBar)findViewById(R.id.unsyncProgressBar);
			if(!expanded){
				collapse();
			}
		}
	}

	/**
	 * Holds the id name as text, not a numeric id. Only the constructors that take attributes set
	 * it.
	 */
	String contentViewId;
	
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views as children, so findViewById can
		// find title_txvw.
		inflater.inflate(R.layout.expandible_layout, this);
		titleView = (TextView)findViewById(R.id.title_txvw);
		titleView.setOnClickListener(clickListener);
	}

	public void setTitle(String title) {
		this.title = title;
		titleView.setText(title);
	}
	
	/**
	 * Relies on contentView having been set in onFinishInflate.
	 */
	public void expand(){
		setSelected(true);
		contentView.setVisibility(View.VISIBLE);
		
	}
	
	public void collapse(){
		setSelected(false);
		contentView.setVisibility(View.GONE);
	}
	
	public String getContentViewID(){
		return contentViewId;
	}
	
	
}
