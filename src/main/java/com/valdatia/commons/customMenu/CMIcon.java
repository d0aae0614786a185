package com.valdatia.commons.customMenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.ViewIds;

/**Menuelement mit Icon auf der Linken Seite.*/
public abstract class CMIcon extends Preference{

	/**Icon, welches angezeigt werden soll (wenn kein null)*/
	private Drawable icon;
	
	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public CMIcon(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle Style
	 */
	public CMIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0);
		// Subclasses inherit this layout. If the layout lacks the icon view, the icon is skipped
		// without error.
		setLayoutResource(LayoutIds.custom_menu_icon);
		TypedArray attr = context.obtainStyledAttributes(attrs, StyleableIds.customMenu);
		// The icon attribute is optional; null leaves the layout's image as it is.
		icon = attr.getDrawable(0);
		attr.recycle();
	}
	
	/** {@inheritDoc} */
	@Override
	public void onBindView(View view){
		super.onBindView(view);
		ImageView iconView = (ImageView)view.findViewById(ViewIds.icon);
		// Icon setzen, falls vorhanden
		if(iconView!=null && icon!=null){
			iconView.setImageDrawable(icon);
		}
		notifyChanged();
	}
	
}
