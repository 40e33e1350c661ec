/*
 * Builds a two-level expandable list out of nested table layouts: each node is a CATEGORY or
 * SUBCATEGORY, holds a town item and a list of child nodes, and categories show a "+" or "-"
 * toggle text. Callers create a node, call init, link nodes with addChild and attach one listener
 * with setDelegates; set_isExpanded then shows or hides the direct children and collapses them in
 * turn. Selection goes through the static lastSelected, shared by every instance, so selecting a
 * node deselects the one chosen before it, and set_isSelectedLoc also swaps row backgrounds by
 * view id.
 */
package com.telralor.tga.shared.extenders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telralor.tga.shared.R;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsTownItem;

import java.util.ArrayList;

public class exTableLayout extends TableLayout{

	/**
	 * Most recently selected node across all instances; it is replaced on each new selection but
	 * not cleared when a node is deselected.
	 */
	public static exTableLayout lastSelected;
	private Context _context;
	private static final String _colImage="+";
	private static final String _exImage="-";
	/**
	 * Direct child nodes that this node shows or hides; it starts empty and is filled by addChild.
	 */
	private ArrayList<exTableLayout> _children = new ArrayList<exTableLayout>();
	/**
	 * Found by tag in init for categories only, so it stays null for other levels, and the null
	 * checks below depend on that.
	 */
	private TextView _cmdExpandCollapse;
	private exTableLayout _parent;
	private ImageView _imgCat;
	private enumType _level;
	private boolean _isExpanded = false;
	private boolean _isSelected = false;
	private boolean _isSelectedLoc = false;
	private TextView _txtInfo;
	private clsTownItem _business;
	
	public clsTownItem get_business() {
		return _business;
	}
	public void set_business(clsTownItem _business) {
		this._business = _business;
	}

	public exTableLayout get_parent() {
		return _parent;
	}
	public void set_parent(exTableLayout _parent) {
		this._parent = _parent;
	}
	public exTableLayout(Context context) {
		super(context);
		_context=context;
		// A ViewGroup skips its own drawing by default; clearing that flag lets the invalidate
		// calls on selection cause a redraw of this layout.
		this.setWillNotDraw(false);
		
	}
	
	public exTableLayout(Context context, AttributeSet attrs) {
		super (context, attrs);
		_context=context;
		this.setWillNotDraw(false);
	}
	
	public ArrayList<exTableLayout> get_children() {
		return _children;
	}
	public void set_children(ArrayList<exTableLayout> _children) {
		this._children = _children;
	}
	public enumType get_level() {
		return _level;
	}
	public void set_level(enumType _level) {
		this._level = _level;
	}
	public boolean get_isExpanded() {
		return _isExpanded;
	}
	public void set_isExpanded(boolean value) {
		_isExpanded = value;
		handleExpandedState(value);
	}
	
	public boolean get_isSelected() {
		return _isSelected;
	}
	public void set_isSelected(boolean value) {
		_isSelected = value;
		handleSelectedState(value);
	}
	public boolean get_isSelectedLoc() {
		return _isSelectedLoc;
	}
	public void set_isSelectedLoc(boolean value) {
		_isSelectedLoc = value;
		handleSelectedStateLoc(value);
	}
	public enum enumType {
		CATEGORY, SUBCATEGORY
	}

	/**
	 * Must run after the layout's child views exist, because it looks up the views tagged imgExCol
	 * and txtInfo; for a category it then retags them with this node, so a click listener can get
	 * the node back from the clicked view.
	 */
	public void init(enumType level, clsTownItem business, exTableLayout parent, String title)
	{
		if (level == enumType.CATEGORY)
		{	
			this.setPadding(0, 4, 0, 0);
			this._cmdExpandCollapse = ((TextView)findViewWithTag("imgExCol"));
			this._cmdExpandCollapse.setTag(this);
			
		}
		_level = level;
		_business = business;
		_parent = parent ; 
		
		if (level == enumType.CATEGORY)
		{
			this._txtInfo = (TextView)findViewWithTag("txtInfo");
			this._txtInfo.setTag(this);
			this._txtInfo.setText(title);
		}

	}
	
	public void getBusinessForLoc(clsTownItem business)
	{
		_business = business;
		
	}
	
	
	/**
	 * The same listener goes on the toggle and on the whole layout; a null listener leaves both as
	 * they were.
	 */
	public void setDelegates(OnClickListener  exColDelegate)
	{
		if (exColDelegate != null)
		{
			if (this._cmdExpandCollapse != null)
			{
				this._cmdExpandCollapse.setOnClickListener(exColDelegate);
			}
			this.setOnClickListener(exColDelegate);
		}
	}
	
	public void addChild(exTableLayout value)
	{
		this._children.add(value);
	}
	/**
	 * Reapplies the theme text colour and the toggle sign; it uses _txtInfo, which init sets only
	 * for categories.
	 */
	public void updateStuff()
	{
		int textColour = 0;

		
		// The shared background setting is a numeric string: "4" gives white text, any number
		// outside 1 to 6 gives black, and a non-numeric string makes parseInt throw.
		int bg = Integer.parseInt(clsShared.Background);
		switch (bg) {
		case 1:
			textColour = Color.BLACK;
			break;
		case 2:
			textColour = Color.LTGRAY;
			break;
		case 3:
			textColour = Color.LTGRAY;
			break;
		case 4:
			textColour = Color.WHITE;
			break;
		case 5:
			textColour = Color.BLACK;
			break;
		case 6:
			textColour = Color.WHITE;
			break;
		default:
			textColour = Color.BLACK;
		}
		
		if (this.get_level() == exTableLayout.enumType.CATEGORY)
		{
			if (this.get_isExpanded()){
				this._cmdExpandCollapse.setText(_exImage);}
			else
				this._cmdExpandCollapse.setText(_colImage);
			}
		
		this._txtInfo.setTextColor(textColour);
	}
	

	/**
	 * Expanding writes "-" and collapses each child before making it visible, so grandchildren
	 * start hidden; collapsing writes "+" and hides and collapses each child, but only when this
	 * node has the toggle view.
	 */
	private void handleExpandedState(boolean value) {
		
		if (value == true)
		{
			
			if (this._cmdExpandCollapse != null)
			{	
				this._cmdExpandCollapse.setText(_exImage);
				
			}
			for (exTableLayout type : _children) {
				type.set_isExpanded(false);		
				type.setVisibility(VISIBLE);						
			 }
				
				
		 }
		else
		{
			
				if (this._cmdExpandCollapse != null)
				{
					this._cmdExpandCollapse.setText(_colImage);
					for (exTableLayout type : _children) {
						type.setVisibility(GONE);
						
						type.set_isExpanded(false);
					 }
				}
			
		}
	}
	private void handleSelectedState(boolean value) {
		if (value == true)
		{
			
			// The previous node is deselected through the same setter with false, which only
			// invalidates it and leaves lastSelected for the line below to replace.
			if (lastSelected != null && !lastSelected.equals(this))
			{
				
				lastSelected.set_isSelected(false);
					
			}
			lastSelected = this;	
		}
		this.invalidate();	// force redraw
			
	}
	/**
	 * Besides the selection swap, paints the row with id itemRow inside a node with a drawable
	 * chosen by the node's view id, where ids 1 to 4 pick the top, bottom, middle and
	 * top-and-bottom variants; any other id, or passing false, changes no background.
	 */
	private void handleSelectedStateLoc(boolean value) {
		if (value == true)
		{
			
			if (lastSelected != null && !lastSelected.equals(this))
			{
				
				// The previous node is deselected through set_isSelected, which does not touch
				// backgrounds, so its plain drawable is restored here; a previous node with id 3,
				// for example, gets the plain middle row drawable back.
				lastSelected.set_isSelected(false);
				int ID = lastSelected.getId();
				if (ID==1){
					Drawable d = this.getResources().getDrawable(R.drawable.toprow_item);
					TableRow tablerow=(TableRow) lastSelected.findViewById(R.id.itemRow);
		            tablerow.setBackgroundDrawable(d);
				}
				if (ID==2){
					Drawable d = this.getResources().getDrawable(R.drawable.bottomrow_item);
					TableRow tablerow=(TableRow) lastSelected.findViewById(R.id.itemRow);
		            tablerow.setBackgroundDrawable(d);
				}
				if (ID==3){
					Drawable d = this.getResources().getDrawable(R.drawable.middlerow_item);
					TableRow tablerow=(TableRow) lastSelected.findViewById(R.id.itemRow);
		            tablerow.setBackgroundDrawable(d);
				}
				if (ID==4){
					Drawable d = this.getResources().getDrawable(R.drawable.topandbottomrow_item);
					TableRow tablerow=(TableRow) lastSelected.findViewById(R.id.itemRow);
		            tablerow.setBackgroundDrawable(d);
				}		

			}
			// From here lastSelected is this node, so the id and row below are this node's own and
			// get the selected drawables.
			lastSelected = this;	
		
			int ID = lastSelected.getId();
			if (ID==1){
				Drawable d = this.getResources().getDrawable(R.drawable.toprowselected_item);
				TableRow tablerow=(TableRow) lastSelected.findViewById(R.id.itemRow);
	            tablerow.setBackgroundDrawable(d);
			}
			if (ID==2){
				Drawable d = this.getResources().getDrawable(R.drawable.bottomrowselected_item);
				TableRow tablerow=(TableRow) lastSelected.findViewById(R.id.itemRow);
	            tablerow.setBackgroundDrawable(d);
			}
			if (ID==3){
				Drawable d = this.getResources().getDrawable(R.drawable.middlerowselected_item);
				TableRow tablerow=(TableRow) lastSelected.findViewById(R.id.itemRow);
	            tablerow.setBackgroundDrawable(d);
			}
			if (ID==4){
				Drawable d = this.getResources().getDrawable(R.drawable.topandbottomrowselected_item);
				TableRow tablerow=(TableRow) lastSelected.findViewById(R.id.itemRow);
	            tablerow.setBackgroundDrawable(d);
			}
		}
			
	}	

}
